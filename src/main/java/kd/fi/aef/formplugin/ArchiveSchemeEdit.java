/*
 * Drives the edit form of an archive scheme whose archive type (finance, bill, report form or tax)
 * decides which entry-row columns show, which bill types may be picked and which selector dialogs
 * open. For new schemes afterCreateNewData fills the org fields. afterBindData restores derived
 * display text, reapplies visibility through setDynamicMetadata and disables fields whose bill
 * types already have archive records, which it queries by the scheme id. Button clicks on text
 * fields open dialogs, and closedCallBack writes each result back to the row index stored in the
 * page cache under "currentrow". The IS_FIRST page-cache flag marks the binding phase so
 * propertyChanged can keep values restored while loading.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.aef.common.util.FormMetaDataUtil;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.entity.Printsample;

/**
 * 归档策略
 */
public class ArchiveSchemeEdit extends AbstractBillPlugIn implements ClickListener, BeforeF7SelectListener {

    /**
     * Entity holding archive records for finance and bill schemes; getTypeByAcelre reads from it
     * the bill types recorded against this scheme's id, while report and tax records are read from
     * their own entities.
     */
    private static final String AEF_ACELRE = "aef_acelre";
    // 打印模板静态编码
    private static final String SAMPLEPRINTFORMID = "aef_printtemplatemultiple";
    // 分录
    private static final String ENTITY = "entryentity";
    // 归档类型
    private static final String ARCHIVETYPE = "archivetype";
    // 财务类
    private static final String FINANCE = "finance";
    // 单据类
    private static final String BILL = "bill";
    // 报表类
    private static final String REPORTFORM = "reportform";

    /**
     * Key of the electronic archive integration flag; when set, beforeF7Select narrows the bill
     * type to one preset number, and setVisible hides print template, aiarchive and attachment
     * integration for bill schemes.
     */
    private static final String IS_XBRL_PILOT = "isxbrlpilot";

    // 税务相关
    private static final String TAX = "tax";
    private static final String BILLTYPE ="billtype";
    /**
     * Bill type number handled as a declaration form: rows of data kind "tccit" are forced to it,
     * it needs no print template or archive date, and its row locks also depend on the row's
     * taxticcttype.
     */
    private static final String TCVAT_NSRXX = "tcvat_nsrxx";
    // 业务组字段标识
    private static final String GROUP = "group";

    //打印标识
    private static final String PRINTTEMPLATE_TAG = "printtemplate_tag";

    /**
     * Entry column showing the chosen print template names; its button opens the template
     * selector, and a change of the row's bill type clears it.
     */
    private static final String PRINTTEMPLATE_DISPLAY = "printtemplate_display";

    /**
     * Entry column holding a single print sample number; picking templates clears it, and
     * refreshPrintSampleName uses it in preference to the template list when both are filled.
     */
    private static final String PRINTSAMPLEID = "printsampleid";

    /**
     * Page cache key set to "true" in beforeBindData and to "false" at the end of afterBindData,
     * so propertyChanged can tell values restored during binding from user edits.
     */
    private static final String IS_FIRST = "isfirst";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The text fields below get button-click listeners so click() can open the matching
        // selector dialog; bill type and group get F7 listeners so beforeF7Select can filter their
        // lists, and "save" is routed to beforeClick.
        TextEdit printTemplateEdit = this.getView().getControl(PRINTTEMPLATE_DISPLAY);
        printTemplateEdit.addButtonClickListener(this);
        TextEdit arcRange = this.getControl("archiverange");
        arcRange.addButtonClickListener(this);
        BasedataEdit billtype = this.getControl("billtype");
        billtype.addBeforeF7SelectListener(this);
        TextEdit arcRangeReport = this.getControl("archiverangereport");
        arcRangeReport.addButtonClickListener(this);
        TextEdit datefieldtext = this.getControl("datefieldtext");
        datefieldtext.addButtonClickListener(this);
        TextEdit attachtab = this.getControl("attachtab");
        attachtab.addButtonClickListener(this);

        BasedataEdit group = this.getControl("group");
        group.addBeforeF7SelectListener(this);

        //添加保存事件
        this.addClickListeners(new String[]{"save"});
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // Marks the start of binding; afterBindData resets the flag once restored values are in
        // place.
        this.getPageCache().put(IS_FIRST, "true");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();

        // A new scheme has no create org yet; an existing one skips the org setup and has its
        // group field hidden instead.
        Object createOrg = model.getValue("createorg");
        if (null == createOrg) {
            // 获取当前组织
            long curLoginOrg;
            // The org comes from the "org" custom parameter first, then from the orgid_id field of
            // a parent aef_apphome view, and last from the request context; the same value fills
            // create, owning and using org.
            FormShowParameter parameter = getView().getFormShowParameter();
            Object org = parameter.getCustomParam("org");
            if (null != org) {
                curLoginOrg = Long.parseLong(org.toString());
            } else {
                IFormView parentView = this.getView().getParentView();
                if (null != parentView && "aef_apphome".equals(parentView.getEntityId())) {
                    curLoginOrg = (Long) this.getView().getParentView().getModel().getValue("orgid_id");

                } else {
                    curLoginOrg = RequestContext.get().getOrgId();
                }
            }
            model.setValue("createorg", curLoginOrg);
            model.setValue("org", curLoginOrg);
            model.setValue("useorg", curLoginOrg);
            // An existing control strategy is kept; otherwise the base data strategy of
            // aef_archivescheme under that org is used, with the literal "5" when that is empty as
            // well.
            String ctg = (String) model.getValue("ctrlstrategy");
            if (StringUtils.isEmpty(ctg)) {
                ctg = BaseDataServiceHelper.getBdCtrlStrgy("aef_archivescheme", String.valueOf(curLoginOrg));
                if (StringUtils.isEmpty(ctg)) {
                    ctg = "5";
                }
            }
            model.setValue("ctrlstrategy", ctg);
        } else {//非新增时，隐藏业务组字段
            this.getView().setVisible(false, new String[]{GROUP});
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        IFormView view = getView();
        // Rows are walked in collection order with a manual counter, so rowIndex must advance once
        // per row for the per-row enable calls to hit the right cell.
        String archivetype = (String) model.getValue(ARCHIVETYPE);
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTITY);
        // For finance schemes only gl_voucher rows may edit archiverange, and the five ledger and
        // journal report numbers cannot integrate attachments; propertyChanged applies the same
        // rules when a row's bill type changes.
        if (FINANCE.equals(archivetype)) {
            buildaiComboItems(FINANCE);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                String billtype = dynamicObject.getString("billtype.number");
                if ("gl_voucher".equals(billtype)) {
                    view.setEnable(true, rowIndex, new String[]{"archiverange"});
                } else {
                    view.setEnable(false, rowIndex, new String[]{"archiverange"});
                }
                if (Arrays.asList("gl_rpt_generalledger", "gl_rpt_subledger", "gl_rpt_subsidiaryledger", "cas_bankjournalformrpt",
                        "cas_cashjournalformrpt").contains(billtype)){
                    // 不支持设置附件集成页签
                    view.setEnable(false, rowIndex, new String[]{"isneedattachfile"});
                }else{
                    view.setEnable(true, rowIndex, new String[]{"isneedattachfile"});
                }
                rowIndex++;
            }
        }
        if (BILL.equals(archivetype)) {
            buildaiComboItems(BILL);
            int rowIndex = 0;
            String billType ;
            for (DynamicObject dynamicObject : entryEntity) {
                billType = dynamicObject.getString("billtype.number");
                // Only the property name of the base date is stored on the row, so setArchiveDate
                // turns it back into its display caption.
                setArchiveDate(billType, rowIndex);
                rowIndex++;
            }
        }

        if (TAX.equals(archivetype)) {
            int rowIndex = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                String billType = dynamicObject.getString("billtype.number");
                setArchiveDate(billType, rowIndex);

                // The tax columns are restored from the JSON that beforeClick wrote into
                // archiverangereport at save, for example
                // {"taxarchivedata":"tccit","taxticcttype":<id>}; this runs while IS_FIRST is
                // still "true", so the taxarchivedata handler keeps the saved bill type.
                String rangeReportJson = this.getModel().getValue("archiverangereport", rowIndex).toString();
                if (StringUtils.isNotBlank(rangeReportJson)) {
                    Map<String,Object> rangeMap = SerializationUtils.fromJsonString(rangeReportJson, Map.class);
                    this.getModel().setValue("taxarchivedata", rangeMap.get("taxarchivedata"), rowIndex);
                    this.getModel().setValue("taxticcttype", rangeMap.get("taxticcttype"), rowIndex);
                }
                rowIndex++;
            }
            buildaiComboItems(BILL);
        }
        // Visibility and required flags follow the archive type, then fields tied to existing
        // archive records are disabled and template names refreshed; IS_FIRST is reset last so
        // later changes count as user edits.
        setDynamicMetadata();
        setEnableByAcelre(archivetype);
        // 处理打印样套
        refreshPrintSampleName();
        this.getPageCache().put(IS_FIRST, "false");
    }

    /**
    * 已存在归档记录时禁用相关字段
    */
    private void setEnableByAcelre(String archivetype) {
        IDataModel model = getModel();
        Long id = (Long) model.getValue("id");
        // Only a saved scheme (positive id) can have archive records, so new schemes skip every
        // lock.
        if (null != id && id > 0) {
            IFormView view = getView();
            // Any recorded bill type locks the header fields; row cells are locked only on rows
            // whose bill type is in the recorded set, so rows with other bill types stay editable.
            if (FINANCE.equals(archivetype) || BILL.equals(archivetype)) {
                Set<String> typeSet = getTypeByAcelre();
                if (!typeSet.isEmpty()) {
                    view.setEnable(false, new String[]{"number"});
                    view.setEnable(false, new String[]{"name"});
                    view.setEnable(false, new String[]{"archivetype"});
                    // 创建后不允许修改业务组
                    view.setEnable(false, new String[]{GROUP});
                    // 创建后不允许修改电子档案集成
                    view.setEnable(false, new String[]{IS_XBRL_PILOT});
                    DynamicObjectCollection entryEntity = model.getEntryEntity(ENTITY);
                    for (int i = 0; i < entryEntity.size(); i++) {
                        DynamicObject dynamicObject = entryEntity.get(i);
                        if (typeSet.contains(dynamicObject.getString("billtype.number"))) {
                            //归档单据
                            view.setEnable(false, i, new String[]{"billtype"});
                            // 是否集成档案引擎
                            view.setEnable(false, i, new String[]{"isneedattachfile"});
                            // 基准日期
                            view.setEnable(false, i, new String[]{"datefieldtext"});
                            // 电子档案
                            view.setEnable(false, i, new String[]{"aiarchive"});
                            // 附件集成页签
                            view.setEnable(false, i, new String[]{"attachtab"});
                        }
                    }

                }
            }

            // Report records carry no bill type, so any record for the scheme locks the header and
            // the aiarchive cell of row 0 only.
            if (REPORTFORM.equals(archivetype)) {
                if (isExistRptAcelre()) {
                    view.setEnable(false, new String[]{"number"});
                    view.setEnable(false, new String[]{"name"});
                    view.setEnable(false, new String[]{"archivetype"});
                    // 创建后不允许修改业务组
                    view.setEnable(false, new String[]{GROUP});
                    //第一行禁用
                    view.setEnable(false, 0, new String[]{"aiarchive"});
                }
            }

            if (TAX.equals(archivetype)) {
                Map<String, Set<String>> returnMap = getTaxByAcelre();
                Set<String> typeSet = returnMap.get("billTypeSet");
                // Any recorded tax bill type locks the header; the row loop then decides per row.
                if (!typeSet.isEmpty()) {
                    view.setEnable(false, new String[]{"number"});
                    view.setEnable(false, new String[]{"name"});
                    view.setEnable(false, new String[]{"archivetype"});
                    // 创建后不允许修改业务组
                    view.setEnable(false, new String[]{GROUP});
                    DynamicObjectCollection entryEntity = model.getEntryEntity(ENTITY);
                    for (int i = 0; i < entryEntity.size(); i++) {
                        DynamicObject dynamicObject = entryEntity.get(i);
                        if (typeSet.contains(dynamicObject.getString("billtype.number"))) {
                            // Declaration rows are locked only when their taxticcttype number is
                            // among the tax types found in the recorded data; rows of any other
                            // recorded bill type are locked whatever their tax type.
                            if (TCVAT_NSRXX.equals(dynamicObject.getString("billtype.number"))) {
                                Set<String> tccitTypeSet = returnMap.get("tccitTypeSet");
                                if (tccitTypeSet.contains(dynamicObject.getString("taxticcttype.number"))) {
                                    //归档单据
                                    view.setEnable(false, i, new String[]{"taxarchivedata"});
                                    view.setEnable(false, i, new String[]{"taxticcttype"});
                                    view.setEnable(false, i, new String[]{"billtype"});
                                    // 是否集成档案引擎
                                    view.setEnable(false, i, new String[]{"isneedattachfile"});
                                    // 基准日期
                                    view.setEnable(false, i, new String[]{"datefieldtext"});
                                    // 电子档案
                                    view.setEnable(false, i, new String[]{"aiarchive"});
                                    // 附件集成页签
                                    view.setEnable(false, i, new String[]{"attachtab"});
                                }
                            } else {
                                view.setEnable(false, i, new String[]{"taxarchivedata"});
                                view.setEnable(false, i, new String[]{"taxticcttype"});
                                view.setEnable(false, i, new String[]{"billtype"});
                                // 是否集成档案引擎
                                view.setEnable(false, i, new String[]{"isneedattachfile"});
                                // 基准日期
                                view.setEnable(false, i, new String[]{"datefieldtext"});
                                // 电子档案
                                view.setEnable(false, i, new String[]{"aiarchive"});
                                // 附件集成页签
                                view.setEnable(false, i, new String[]{"attachtab"});
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * 构建电子档案下拉框的显示内容
     */
    private void buildaiComboItems(String archiveType){
        ComboEdit comboEdit = this.getView().getControl("aiarchive");
        // Finance schemes get the two period options and bill schemes the two month options, both
        // valued "1" and "2"; any other type leaves the control's current items unchanged, and tax
        // schemes are given the bill options by their callers.
        List<ComboItem> combos = new ArrayList<>(2);
        if (BILL.equals(archiveType)) {
            ComboItem item = new ComboItem();
            item.setId("1");
            item.setCaption(new LocaleString(ResManager.loadKDString("上月", "ArchiveSchemeEdit_7", "fi-aef-formplugin", new Object[0])));
            item.setValue("1");

            ComboItem item2 = new ComboItem();
            item2.setId("2");
            item2.setCaption(new LocaleString(ResManager.loadKDString("上上月", "ArchiveSchemeEdit_8", "fi-aef-formplugin", new Object[0])));
            item2.setValue("2");
            combos.add(item);
            combos.add(item2);
            comboEdit.setComboItems(combos);
        } else if (FINANCE.equals(archiveType)) {
            ComboItem item = new ComboItem();
            item.setId("1");
            item.setCaption(new LocaleString(ResManager.loadKDString("上期", "ArchiveSchemeEdit_9", "fi-aef-formplugin", new Object[0])));
            item.setValue("1");
            ComboItem item2 = new ComboItem();
            item2.setId("2");
            item2.setCaption(new LocaleString(ResManager.loadKDString("上上期", "ArchiveSchemeEdit_10", "fi-aef-formplugin", new Object[0])));
            item2.setValue("2");
            combos.add(item);
            combos.add(item2);
            comboEdit.setComboItems(combos);
        }

    }

    /**
     * 查询已关联归档记录的单据类型，有则不允许修改归档类型和单据类型
     */
    private Set<String> getTypeByAcelre() {
        IDataModel model = this.getModel();
        Long id = (Long) model.getValue("id");
        Set<String> typeSet = new HashSet<>(5);
        // A scheme id that is not positive yields an empty set without querying.
        if (id > 0) {
            QFilter[] qFilters = new QFilter[2];
            qFilters[0] = new QFilter("wayid", "=", id);
            qFilters[1] = new QFilter("type", "=", '1');
            // Records match the scheme id in wayid and the character '1' in type; grouping by
            // billtype returns each bill type once, and blank bill types are dropped.
            try (DataSet ds = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), AEF_ACELRE, "billtype", qFilters, null)
                    .groupBy(new String[]{"billtype"}).finish()) {
                for (Row row : ds) {
                    String billtype = row.getString("billtype");
                    if (StringUtils.isNotEmpty(billtype)) {
                        typeSet.add(billtype);
                    }
                }
            }
        }
        return typeSet;
    }

    /**
     * 查询税务类已关联归档记录的单据类型及所得税类型
     */
    private Map<String, Set<String>> getTaxByAcelre() {
        IDataModel model = this.getModel();
        Long id = (Long) model.getValue("id");
        // Both sets are always put into the returned map, possibly empty, so callers read them
        // without null checks.
        Map<String, Set<String>> returnMap = new HashMap<>(2);
        Set<String> billTypeSet = new HashSet<>(5);
        Set<String> tccitTypeSet = new HashSet<>(5);
        if (id > 0) {
            List<QFilter> qFilters = new ArrayList(4);
            qFilters.add(new QFilter("wayid", "=", id));
            qFilters.add(new QFilter("type", "=", '1'));
            // Same rule as getTypeByAcelre, but against the tax record entity.
            try (DataSet ds = QueryServiceHelper
                    .queryDataSet(this.getClass().getName(), "aef_acelre_tax", "billtype", qFilters.toArray(new QFilter[0]), null)
                    .groupBy(new String[]{"billtype"}).finish()) {
                for (Row row : ds) {
                    String billtype = row.getString("billtype");
                    if (StringUtils.isNotEmpty(billtype)) {
                        billTypeSet.add(billtype);
                    }
                }
            }

            // The second query reuses the filter list with a billtype filter added, so it reads
            // only this scheme's declaration records; each record's otherdata_tag JSON adds its
            // taxticcttype value, and records with blank JSON are skipped.
            if(billTypeSet.contains(TCVAT_NSRXX)){
                qFilters.add(new QFilter("billtype", "=", TCVAT_NSRXX));
                try (DataSet ds = QueryServiceHelper
                        .queryDataSet(this.getClass().getName(), "aef_acelre_tax", "billtype, otherdata_tag", qFilters.toArray(new QFilter[0]), null)) {
                    for (Row row : ds) {
                        String otherdata = row.getString("otherdata_tag");
                        if (StringUtils.isNotEmpty(otherdata)) {
                            Map<String,Object> map = SerializationUtils.fromJsonString(otherdata,Map.class);
                            tccitTypeSet.add((String)map.get("taxticcttype"));
                        }
                    }
                }
            }
        }
        returnMap.put("billTypeSet", billTypeSet);
        returnMap.put("tccitTypeSet", tccitTypeSet);
        return returnMap;
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        IDataModel model = getModel();
        String archivetype = (String) model.getValue(ARCHIVETYPE);
        // Deletion is cancelled as a whole if any selected row is protected; rowMsg lists
        // protected rows as 1-based numbers, e.g. blocked indexes 0 and 2 build "1，3，", and the
        // last separator is cut to show "1，3".
        String rowMsg = "";
        int[] rowIndexes = e.getRowIndexs();
        if (FINANCE.equals(archivetype) || BILL.equals(archivetype)) {
            Set<String> typeSet = getTypeByAcelre();
            // A scheme without records allows every deletion and returns before any message.
            if (typeSet.isEmpty()) {
                return;
            }
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            StringBuilder rows = new StringBuilder();
            for (int rowIndex : rowIndexes) {
                DynamicObject dynamicObject = entryEntity.get(rowIndex);
                String billtype = dynamicObject.getString("billtype.number");
                // Only saved rows are protected, so a newly added row repeating a recorded bill
                // type can still be removed.
                if (typeSet.contains(billtype) && isOldRow("entryentity", rowIndex)) {
                    e.setCancel(true);
                    rows.append(rowIndex + 1);
                    rows.append("，");
                }
            }
            rowMsg = rows.toString();
        } else if (REPORTFORM.equals(archivetype)) {
            // Report schemes guard only row 0, matching the row-0 lock in setEnableByAcelre.
            for (int rowIndex : rowIndexes) {
                if (rowIndex == 0 && isExistRptAcelre()) {
                    e.setCancel(true);
                    rowMsg = "1，";
                }
            }
        } else if (TAX.equals(archivetype)) {
            Map<String, Set<String>> returnMap = getTaxByAcelre();
            Set<String> typeSet = returnMap.get("billTypeSet");
            Set<String> tccitTypeSet = returnMap.get("tccitTypeSet");
            if (typeSet.isEmpty()) {
                return;
            }
            DynamicObjectCollection entryEntity = model.getEntryEntity(ENTITY);
            StringBuilder rows = new StringBuilder();
            for (int rowIndex : rowIndexes) {
                DynamicObject dynamicObject = entryEntity.get(rowIndex);
                String billtype = dynamicObject.getString(BILLTYPE+".number");
                // Tax rows are checked without isOldRow, so a new row of a recorded bill type is
                // protected too; declaration rows only when their tax type was archived.
                if (typeSet.contains(billtype)) {
                    if (TCVAT_NSRXX.equals(billtype)) {
                        if (tccitTypeSet.contains(dynamicObject.getString("taxticcttype.number"))) {
                            e.setCancel(true);
                            rows.append(rowIndex + 1);
                            rows.append("，");
                        }
                    } else {
                        e.setCancel(true);
                        rows.append(rowIndex + 1);
                        rows.append("，");
                    }
                }
            }
            rowMsg = rows.toString();
        }

        if (StringUtils.isNotEmpty(rowMsg)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第[%s]行分录已关联归档记录，不能删除。", "ArchiveSchemeEdit_5", "fi-aef-formplugin", new Object[0]), rowMsg.substring(0, rowMsg.length() - 1)));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e){
        super.afterAddRow(e);
        String archiveType = (String)this.getModel().getValue("archivetype");
        // Each new tax row starts in declaration mode: data kind "tccit", bill type fixed to the
        // declaration bill and then locked; switching the data kind to bill in propertyChanged
        // unlocks it.
        if("tax".equals(archiveType)){
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rows) {
                this.getModel().setValue("taxarchivedata", "tccit", rowDataEntity.getRowIndex());
                this.getModel().setValue(BILLTYPE, TCVAT_NSRXX, rowDataEntity.getRowIndex());
                if (rowDataEntity.getDataEntity().getString("taxarchivedata").equals("tccit")) {
                    this.getView().setEnable(false, rowDataEntity.getRowIndex(), new String[]{BILLTYPE});
                }
            }
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String key = ((Control)e.getSource()).getKey();
        switch (key) {
            case "archiverangereport":
                // 选择归档报表范围，如果本行已关联归档记录，不能修改
                if (isOldRow("entryentity", e.getRowIndex()) && isExistRptAcelre()) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("本行分录已关联归档记录，不能修改。", "ArchiveSchemeEdit_6", "fi-aef-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    private boolean isExistRptAcelre() {
        // Looks only at the scheme id in wayid of aef_acelre_rpt; a single record is enough to
        // return true.
        Long id = (Long) this.getModel().getValue("id");
        return QueryServiceHelper.exists("aef_acelre_rpt", new QFilter("wayid", "=", id).toArray());
    }

    private boolean isOldRow(String entryKey, int rowIndex) {
        // A row counts as saved when its entity id is positive; a missing row entity yields false.
        DynamicObject entity = this.getModel().getEntryRowEntity(entryKey, rowIndex);
        if (null != entity) {
            return entity.getLong("id") > 0;
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = getModel();
        IFormView view = getView();
        // rowIndex is taken from the first entry of the change set and used by the entry-column
        // cases; the XBRL case replaces it with the index of its new row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Boolean isXbrlPilot;
        switch (key) {
            // A new archive type invalidates every row: the XBRL flag is reset, all rows are
            // deleted, one blank row is created and visibility is reapplied for the new type.
            case ARCHIVETYPE:
                model.setValue(IS_XBRL_PILOT,false);
                model.deleteEntryData("entryentity");
                model.createNewEntryRow(ENTITY);
                setDynamicMetadata();
                break;
            case BILLTYPE:
                DynamicObject newValObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // Clearing the bill type returns early and leaves the row's other columns as they
                // are.
                if (newValObj == null) {
                    return;
                }
                String newVal = newValObj.getString("number");
                // 以下单据类型不支持设置附件集成页签
                if (Arrays.stream(new String[]{"gl_rpt_generalledger", "gl_rpt_subledger", "gl_rpt_subsidiaryledger",
                        "cas_bankjournalformrpt","cas_cashjournalformrpt"}).filter(p->p.equals(newVal)).count() == 1) {
                    model.setValue("isneedattachfile", "0", rowIndex);
                    view.setEnable(false, rowIndex, new String[]{"isneedattachfile"});

                }else{
                    model.setValue("isneedattachfile", "1", rowIndex);
                    view.setEnable(true, rowIndex, new String[]{"isneedattachfile"});
                }
                // Bill schemes prefill the attachment tab text: tab names are joined with "，",
                // e.g. tabs A and B give "A，B", and one tab or none shows the all-attachments
                // caption instead.
                if (BILL.equals((String)model.getValue(ARCHIVETYPE))) {
                    Map<String, String> attachTab = getAttachTab(newValObj.getString("number"));
                    String attach = String.join("，", attachTab.values());
                    if (attachTab.size() <= 1) {
                        attach = ResManager.loadKDString("所有附件", "ArchiveSchemeEdit_12", "fi-aef-formplugin", new Object[0]);
                    }
                    model.setValue("attachtab", attach, rowIndex);
                }
                // Range, print template, sample and date settings belong to the previous bill
                // type, so all are cleared for the row.
                model.setValue("archiverange", "", rowIndex);
                model.setValue("archiverangejson", "", rowIndex);
                model.setValue(PRINTTEMPLATE_DISPLAY, "", rowIndex);
                model.setValue(PRINTTEMPLATE_TAG, "", rowIndex);
                model.setValue("printsampleid", "", rowIndex);
                model.setValue("largesamplejson_tag", "", rowIndex);
                model.setValue("datefieldtext", "", rowIndex);
                model.setValue("datefield", "", rowIndex);
                String archivetype = (String)model.getValue(ARCHIVETYPE);
                if (FINANCE.equals(archivetype)) {
                    if ("gl_voucher".equals(newVal)) {
                        view.setEnable(true, rowIndex, new String[]{"archiverange"});

                    } else {
                        view.setEnable(false, rowIndex, new String[]{"archiverange"});
                    }
                }
                break;
            case "datefieldtext":
                // 基准日期清空时同时清空日期字段
                String datefieldtext = (String)model.getValue("datefieldtext", rowIndex);
                if (StringUtils.isBlank(datefieldtext)) {
                    model.setValue("datefield", "", rowIndex);
                }
                break;
            case IS_XBRL_PILOT:
                // Toggling the flag also rebuilds the entry: all rows go, and the single new row's
                // index replaces rowIndex so the preset lands there; with the flag set, finance
                // gets gl_voucher and bill gets bei_elecstatement, the only choices beforeF7Select
                // then allows.
                model.deleteEntryData(ENTITY);
                rowIndex = model.createNewEntryRow(ENTITY);

                setDynamicMetadata();
                isXbrlPilot = (Boolean) this.getModel().getValue(IS_XBRL_PILOT);
                if(Boolean.TRUE.equals(isXbrlPilot)){
                    String archiveType = (String)this.getModel().getValue(ARCHIVETYPE);
                    if (FINANCE.equals(archiveType)){
                        model.setValue(BILLTYPE,"gl_voucher",rowIndex);
                    }else if (BILL.equals(archiveType)){
                        model.setValue(BILLTYPE,"bei_elecstatement",rowIndex);
                    }
                }

                break;
            case "isneedattachfile":
                // Without a bill type the tabs cannot be looked up, so only a tip is shown and the
                // new value stays.
                if (model.getValue(BILLTYPE,rowIndex) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择单据类型。", "ArchiveSchemeEdit_15", "fi-aef-formplugin", new Object[0]));
                    return;
                }
                String isneedattachfile = (String) model.getValue("isneedattachfile",rowIndex);
                // Value "0" turns integration off: the tab cell is disabled and both its text and
                // JSON are cleared.
                if ("0".equals(isneedattachfile)) {
                    view.setEnable(false, rowIndex, new String[]{"attachtab"});
                    model.setValue("attachtab", "", rowIndex);
                    model.setValue("attachtabjson", "", rowIndex);
                } else {
                    view.setEnable(true, rowIndex, new String[]{"attachtab"});
                    // 设置附件数据
                    String billType = ((DynamicObject) model.getValue(BILLTYPE, rowIndex)).getString("number");
                    Map<String, String> attachTab = getAttachTab(billType);
                    String attach = String.join("，", attachTab.values());
                    // With one tab or none the JSON stays empty, meaning all attachments; with
                    // more tabs the key-to-name map is stored as JSON next to the joined names.
                    if (attachTab.size() <= 1) {
                        attach = ResManager.loadKDString("所有附件", "ArchiveSchemeEdit_12", "fi-aef-formplugin", new Object[0]);
                        model.setValue("attachtab", attach, rowIndex);
                        model.setValue("attachtabjson", "", rowIndex);
                    } else {
                        model.setValue("attachtab", attach, rowIndex);
                        // 留存需要集成的附件页签数据
                        model.setValue("attachtabjson", SerializationUtils.toJsonString(attachTab), rowIndex);
                    }
                }
                break;
            case "taxarchivedata":
                // The data kind switches the row between modes: "tccit" locks the bill type to the
                // declaration bill and opens the tax type; the bill kind does the reverse, clears
                // the tax type, and clears the bill type only outside binding, when IS_FIRST is
                // not "true".
                String taxarchivedata = (String)this.getModel().getValue("taxarchivedata", rowIndex);
                if (taxarchivedata.equals("tccit")) {
                    this.getView().setEnable(true, rowIndex, new String[]{"taxticcttype"});
                    this.getView().setEnable(false, rowIndex, new String[]{BILLTYPE});
                    this.getModel().setValue(BILLTYPE,TCVAT_NSRXX,rowIndex);
                }
                if (taxarchivedata.equals(BILL)) {
                    this.getView().setEnable(true,rowIndex,new String[]{BILLTYPE});
                    this.getView().setEnable(false, rowIndex, new String[]{"taxticcttype"});
                    if(!"true".equals(this.getPageCache().get(IS_FIRST))){
                        this.getModel().setValue(BILLTYPE, "", rowIndex);
                    }
                    this.getModel().setValue("taxticcttype","",rowIndex);
                }
                break;
        default:
            break;
        }
    }

    // 获取当前单据所有附件列表
    private Map<String, String> getAttachTab(String billType) {
        // Gathers the bill form's controls through buildlstField, then scans the direct children
        // of every gathered container for attachment panels; each panel key maps to the localized
        // name from its layout metadata, so a bill with two panels yields a two-entry map.
        List<Control> rootItems = FormMetadataCache.getRootControl(billType).getItems();
        Map<String, Control> lstField = new HashMap<>(16);
        for (Control item : rootItems) {
            buildlstField(item, lstField);
        }
        Map<String, String> resultMap = new HashMap<>(16);
        for (Control control : lstField.values()) {
            if (control instanceof Container) {
                List<Control> list = ((Container) control).getItems();
                if (list != null && list.size() > 0) {
                    for (Control item : list) {
                        if (item instanceof AttachmentPanel) {
                            // 获取附件面板的名称
                            AttachmentPanelAp ap = (AttachmentPanelAp)FormMetaDataUtil.getControlAp(billType, item.getKey());
                            resultMap.put(item.getKey(), ap.getName().getLocaleValue());
                        }
                    }
                }
            }
        }
        return resultMap;
    }

    private void buildlstField(Control item, Map<String, Control> lstField) {
        // Only the control passed in is ever stored, under its own key; a container is stored
        // while its children are iterated, so one with no children is skipped, and child
        // containers are visited recursively, which lets getAttachTab reach nested panels.
        if (item instanceof EntryGrid) {
            lstField.put(item.getKey(), item);
        }
        if (item instanceof Container) {
            List<Control> lstCtls = ((Container)item).getItems();
            for (Control ctl : lstCtls) {
                if (ctl instanceof Container) {
                    lstField.put(item.getKey(), item);
                    buildlstField(ctl, lstField);
                } else {
                    lstField.put(item.getKey(), item);
                }
            }
        } else {
            lstField.put(item.getKey(), item);
        }

    }

    private void setArchiveDate(String billNumber, int rowIndex) {
        IDataModel model = this.getModel();
        // An empty datefield leaves the text untouched; a name with no matching date-time property
        // in the bill's metadata sets the text to null.
        String dateField = (String)model.getValue("datefield", rowIndex);
        if (StringUtils.isNotEmpty(dateField)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billNumber);
            DynamicPropertyCollection dcps = entityType.getProperties();
            String dateFieldText = null;
            for (IDataEntityProperty dcp : dcps) {
                if (dcp instanceof DateTimeProp && dateField.equals(dcp.getName())) {
                    dateFieldText = dcp.getDisplayName().getLocaleValue();
                    break;
                }
            }
            model.setValue("datefieldtext", dateFieldText, rowIndex);
        }
    }

    private void setDynamicMetadata() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String archivetype = (String)model.getValue(ARCHIVETYPE);
        TextEdit textEdit = this.getView().getControl("datefieldtext");

        // These three columns start hidden and only the types that use them show them again, so
        // switching type leaves no stale columns visible.
        view.setVisible(false, new String[]{"attachtab"});
        view.setVisible(false,new String []{"taxarchivedata"});
        view.setVisible(false,new String []{"taxticcttype"});
        // 按归档类型设置字段的显示隐藏
        switch (archivetype) {
            case FINANCE:
                buildaiComboItems(FINANCE);
                view.setVisible(true, new String[]{"archiverange"});
                view.setVisible(false, new String[]{"datefieldtext"});
                textEdit.setMustInput(false);
                setVisible(true);
                break;
            case BILL:
                buildaiComboItems(BILL);
                view.setVisible(true, new String[]{"archiverange"});
                view.setVisible(true, new String[]{"datefieldtext"});
                view.setVisible(true, new String[]{"attachtab"});
                view.setEnable(false, new String[]{"attachtab"});
                textEdit.setMustInput(true);
                setVisible(true);
                break;
            case REPORTFORM:
                view.setVisible(false, new String[]{"archiverange"});
                view.setVisible(false, new String[]{"datefieldtext"});
                view.setVisible(false, new String[]{"aiarchive"});
                textEdit.setMustInput(false);
                setVisible(false);
                break;
            case TAX:
                // Tax first applies the bill layout through setVisible(true), then lifts the
                // required flags it set on bill type and print template, requires the data kind,
                // and hides the XBRL flag and report range.
                setVisible(true);
                view.setVisible(true, new String[]{"taxarchivedata"});
                view.setVisible(true, new String[]{"taxticcttype"});
                buildaiComboItems(BILL);
                view.setVisible(true, new String[]{"archiverange"});
                view.setVisible(true, new String[]{"datefieldtext"});

                BasedataEdit billtypeEdit = this.getView().getControl(BILLTYPE);
                TextEdit datefieldEdit = this.getView().getControl("datefieldtext");
                ComboEdit taxarchivedataEdit = this.getView().getControl("taxarchivedata");
                billtypeEdit.setMustInput(false);
                datefieldEdit.setMustInput(false);
                taxarchivedataEdit.setMustInput(true);

                view.setVisible(false,new String []{IS_XBRL_PILOT});
                view.setVisible(false,new String [] {"archiverangereport"});
                TextEdit printTemplateEdit = this.getView().getControl(PRINTTEMPLATE_DISPLAY);
                printTemplateEdit.setMustInput(false);
                break;
        default:
            break;
        }

        // 电子档案集成专业分组
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup("PRO_EADA");
        // 电子凭证系统
        LicenseCheckResult result1 = new LicenseCheckResult();
        result1.setHasLicense(false);
        try {
            result1 = LicenseServiceHelper.checkLicenseRight(UserServiceHelper.getCurrentUserId(), "EVP", "evp_voucher");
        } catch (Exception ignored) {
            // 校验异常时视为无许可
        }
        if (!result.getHasLicense() && !result1.getHasLicense()) {
            view.setVisible(false, new String[]{IS_XBRL_PILOT});
        }
    }

    private void setVisible(boolean flag) {
        IFormView view = this.getView();
        // true is the bill-based layout: bill type and print template required, report range
        // hidden and optional; false is the report layout with the reverse settings and no XBRL
        // flag.
        if (flag) {
            view.setVisible(true, new String[]{BILLTYPE});
            // 归档单据
            BasedataEdit billtypeEdit = this.getView().getControl(BILLTYPE);
            billtypeEdit.setMustInput(true);
            // 是否集成档案引擎
            view.setVisible(true, new String[]{"isneedattachfile"});
            // 打印模板
            view.setVisible(true, new String[]{PRINTTEMPLATE_DISPLAY});
            TextEdit print = this.getView().getControl(PRINTTEMPLATE_DISPLAY);
            print.setMustInput(true);
            // 归档范围（报表）
            view.setVisible(false, new String[]{"archiverangereport"});
            TextEdit report = this.getView().getControl("archiverangereport");
            report.setMustInput(false);
            // 电子档案集成
            view.setVisible(true,new String [] {IS_XBRL_PILOT});
            Boolean isxbrlpilot = (Boolean) this.getModel().getValue(IS_XBRL_PILOT);
            // A null flag matches neither branch, so archiverange and aiarchive keep their prior
            // visibility.
            if(Boolean.FALSE.equals(isxbrlpilot)){
                view.setVisible(true, new String[]{"archiverange"});
                view.setVisible(true,new String[]{"aiarchive"});
            }else{
                String archivetype = (String) this.getModel().getValue(ARCHIVETYPE);
                if (BILL.equals(archivetype)){
                    view.setVisible(true, new String[]{"archiverange"});
                    view.setVisible(false,new String[]{PRINTTEMPLATE_DISPLAY});
                    view.setVisible(false,new String[]{"aiarchive","isneedattachfile"});
                }
            }
        } else {
            view.setVisible(false, new String[]{BILLTYPE});
            // 归档单据
            BasedataEdit billtypeEdit = this.getView().getControl(BILLTYPE);
            billtypeEdit.setMustInput(false);
            // 是否集成档案引擎
            view.setVisible(false, new String[]{"isneedattachfile"});
            // 打印模板
            view.setVisible(false, new String[]{PRINTTEMPLATE_DISPLAY});
            TextEdit print = this.getView().getControl(PRINTTEMPLATE_DISPLAY);
            print.setMustInput(false);
            // 归档范围（报表）
            view.setVisible(true, new String[]{"archiverangereport"});
            TextEdit report = this.getView().getControl("archiverangereport");
            report.setMustInput(true);
            // 电子档案集成
            view.setVisible(false,new String [] {IS_XBRL_PILOT});
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭时不检查数据是否更改
        e.setCheckDataChange(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case PRINTTEMPLATE_DISPLAY:
                // getBillTypeField also stores the current row under "currentrow", which
                // closedCallBack needs to write the chosen templates back.
                String billtype = getBillTypeField();
                if (StringUtils.isEmpty(billtype)) {
                    break;
                }
                if (TCVAT_NSRXX.equals(billtype)) {
                    this.getView().showTipNotification(ResManager.loadKDString("申报表不需要配置打印模板。", "ArchiveSchemeEdit_13", "fi-aef-formplugin", new Object[0]));
                    break;
                }
                Map<String, String> printTemplates = getTemplates(billtype);
                // The modal selector receives the template number-to-name map, the bill type, the
                // row's template JSON and its old sample id; a bill with no enabled template only
                // gets a tip.
                if (printTemplates.size() > 0) {
                    int rowIndex = getModel().getEntryCurrentRowIndex(ENTITY);
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId(SAMPLEPRINTFORMID);
                    parameter.setCustomParam("formLs", printTemplates);
                    parameter.setCustomParam(BILLTYPE, billtype);
                    parameter.setCustomParam("templatelist", (String)getModel().getValue(PRINTTEMPLATE_TAG,rowIndex));
                    parameter.setCustomParam("oldprintsmaple", (String)getModel().getValue(PRINTSAMPLEID,rowIndex));
                    parameter.setCloseCallBack(new CloseCallBack(this, "getselectprintsmaple"));
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(parameter);

                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前单据没有配置打印模板。", "ArchiveSchemeEdit_0", "fi-aef-formplugin", new Object[0]));
                }
                break;
            case "archiverange":
                String rangeBillType = getBillTypeField();
                if (StringUtils.isEmpty(rangeBillType)) {
                    break;
                }
                showFormArchiveRange(rangeBillType);
                break;
            case "archiverangereport":
                // The report range has no bill type to check, so the row is recorded here directly
                // before the dialog opens.
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTITY);
                this.getPageCache().put("currentrow", Integer.toString(rowIndex));
                showFormArchiveRangeReport();
                break;
            case "datefieldtext":
                int dateRowIndex = getModel().getEntryCurrentRowIndex(ENTITY);
                String dateBillType = getBillTypeField();
                if (StringUtils.isEmpty(dateBillType)) {
                    break;
                }
                if (TCVAT_NSRXX.equals(dateBillType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("申报表不需要配置归档日期。", "ArchiveSchemeEdit_14", "fi-aef-formplugin", new Object[0]));
                    break;
                }
                // The row is recorded only after the declaration check, so a refused click leaves
                // the cached row from getBillTypeField.
                this.getPageCache().put("currentrow", Integer.toString(dateRowIndex));
                showFormDateField(dateBillType);
                break;
            case "attachtab":
                String attachBillType = getBillTypeField();
                if (StringUtils.isEmpty(attachBillType)) {
                    break;
                }
                Map<String, String> attachTabs = getAttachTab(attachBillType);
                // attachString carries the row's current tab text to the selector alongside the
                // tab map.
                attachTabs.put("attachString", (String)getModel().getValue("attachtab", getModel().getEntryCurrentRowIndex(ENTITY)));
                // 除 attachString 外至少有两个附件页签时才打开选择页面
                if (attachTabs.size() > 2) {
                    FormShowParameter attachParameter = new FormShowParameter();
                    attachParameter.setFormId("aef_attach_select");
                    attachParameter.setCustomParam("formLs", attachTabs);
                    attachParameter.setCloseCallBack(new CloseCallBack(this, "getattachtab"));
                    attachParameter.getOpenStyle().setShowType(ShowType.Modal);
                    attachParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(attachParameter);
                }else{
                    // With fewer than two tabs the row is reset to all attachments with empty JSON
                    // instead of opening the selector.
                    String attach = ResManager.loadKDString("所有附件", "ArchiveSchemeEdit_12", "fi-aef-formplugin", new Object[0]);
                    getModel().setValue("attachtab", attach, getModel().getEntryCurrentRowIndex(ENTITY));
                    getModel().setValue("attachtabjson", "", getModel().getEntryCurrentRowIndex(ENTITY));
                    this.getView().showTipNotification(ResManager.loadKDString("当前单据没有多个附件页签。", "ArchiveSchemeEdit_16", "fi-aef-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        Object returnValue = closedCallBackEvent.getReturnData();
        // A dialog closed without data changes nothing.
        if (returnValue == null) {
            return;
        }
        IDataModel model = this.getModel();
        // 获取当前行
        int currentRow = Integer.parseInt(this.getPageCache().get("currentrow"));
        switch (closedCallBackEvent.getActionId()) {
            case "getselectprintsmaple":
                if (returnValue != null) {
                    // Picked templates replace the single sample id: names joined with "," are
                    // shown, and the full list is kept as JSON in the tag column for
                    // refreshPrintSampleName.
                    List<PrintTemplate> templateList = (List<PrintTemplate>)returnValue;
                    List<String> templatenames = templateList.stream().map(PrintTemplate::getTemplateName).collect(Collectors.toList());
                    model.setValue(PRINTTEMPLATE_DISPLAY, String.join(",", templatenames), currentRow);
                    //旧的值，清空
                    model.setValue(PRINTSAMPLEID,"",currentRow);
                    model.setValue(PRINTTEMPLATE_TAG,SerializationUtils.toJsonString(templateList),currentRow);
                }
                break;
            case "archiverange":
                Map<String,String> dataMap = (Map<String,String>)returnValue;
                String archiverange = dataMap.get("archiverange");
                String archiverangejson = dataMap.get("archiverangejson");
                String archivetype = (String)model.getValue(ARCHIVETYPE);
                // For finance schemes only gl_voucher rows take display text, rebuilt from the
                // returned sample list rather than used as sent; other finance rows store only the
                // JSON.
                if (FINANCE.equals(archivetype)) {
                    String billtype = ((DynamicObject)model.getValue(BILLTYPE,currentRow
                    )).getString("number");
                    if ("gl_voucher".equals(billtype)) {
                        String largesamplejson_tag = dataMap.get("largesamplejson_tag");
                        model.setValue("largesamplejson_tag", largesamplejson_tag,currentRow);
                        if (StringUtils.isNotEmpty(largesamplejson_tag)) {
                            // 生成显示文本
                            List <Printsample> list = SerializationUtils.fromJsonStringToList(largesamplejson_tag,Printsample.class);
                            // An empty list clears the text and returns before archiverangejson is
                            // stored.
                            if (null == list || list.isEmpty()) {
                                model.setValue("archiverange", "",currentRow);
                                return;
                            }
                            // Example: samples for bills named A, B and C give "A，B，C，", trimmed
                            // to "A，B，C"; text over 500 characters is cut to its first 500 plus
                            // "...".
                            StringBuilder builder = new StringBuilder();
                            for (Printsample printsample : list) {
                                String billType = printsample.getBillType();

                                String billName = EntityMetadataCache.getDataEntityType(billType).
                                        getDisplayName().toString();
                                builder.append(billName);
                                builder.append("，");
                            }
                            archiverange = builder.toString();
                            archiverange = archiverange.substring(0, archiverange.length() - 1);
                            if(archiverange.length()>500){
                                archiverange = archiverange.substring(0, 500)+"...";
                            }
                            model.setValue("archiverange", archiverange,currentRow);


                        } else {
                            model.setValue("archiverange", "",currentRow);
                        }
                    }
                } else if (BILL.equals(archivetype) || TAX.equals(archivetype)) {
                    model.setValue("archiverange", archiverange,currentRow);
                }
                model.setValue("archiverangejson",archiverangejson, currentRow);
                break;
            case "archiverangereport":
                Map<String,String> reportRangeMap = (Map<String,String>)returnValue;
                model.setValue("largesamplejson_tag",reportRangeMap.get("largesamplejson_tag"), currentRow);
                model.setValue("archiverangereport",reportRangeMap.get("archiverangereport"), currentRow);
                break;

            case "dateFieldSelector":
                Map<String, Object> val = (Map)returnValue;
                // The date selector returns the caption as text and the property name as id;
                // setArchiveDate turns the name back into a caption on the next load.
                model.setValue("datefieldtext", val.get("text"), currentRow);
                model.setValue("datefield", val.get("id"), currentRow);
                break;
            case "getattachtab":
                if(returnValue!=null){
                    // The returned JSON maps tab keys to names; names are joined with "，" for
                    // display and the JSON is stored unchanged.
                    Map<String, String> map = (Map<String, String>)SerializationUtils.fromJsonString((String)returnValue, Map.class);
                    model.setValue("attachtab", String.join("，", map.values()), currentRow);
                    // 返回的是附件页签标识与名称对应的 json
                    model.setValue("attachtabjson", returnValue, currentRow);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit)e.getSource();
        ListShowParameter f7List = (ListShowParameter)e.getFormShowParameter();

        if (BILLTYPE.equals(baseData.getKey())) {
            List<QFilter> filters = new ArrayList();
            String archiveType = (String)this.getModel().getValue(ARCHIVETYPE);
            Boolean isXbrlPilot = (Boolean) this.getModel().getValue(IS_XBRL_PILOT);
            // Without an archive type no filter applies, so the list is not opened.
            if (StringUtils.isEmpty(archiveType)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择归档类型。", "ArchiveSchemeEdit_3", "fi-aef-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // Finance without the flag allows only getFormList; any other flag value, null
            // included, allows only gl_voucher.
            if (FINANCE.equals(archiveType)) {
                if(Boolean.FALSE.equals(isXbrlPilot)){
                    List<String> formIds = getFormList();
                    filters.add(new QFilter("number", "in", formIds));
                }else{
                    filters.add(new QFilter("number","=","gl_voucher"));
                }
            } else if (BILL.equals(archiveType)) {
                // Bill schemes without the flag exclude the listed finance and declaration
                // numbers, with it only bei_elecstatement; both keep to bill models and exclude
                // two fixed application and cloud ids.
                if(Boolean.FALSE.equals(isXbrlPilot)){
                    filters.add(new QFilter("number", "not in", Arrays.asList("fa_card_fin","gl_rpt_generalledger","gl_rpt_subledger","gl_voucher","cas_bankjournal","cas_cashjournal","tcvat_nsrxx")));
                }else{
                    filters.add(new QFilter("number","=","bei_elecstatement"));
                }
                filters.add(new QFilter("modeltype","=", "BillFormModel"));
                // 排除指定应用及业务云下的单据
                filters.add(new QFilter("bizappid","!=", "/T89/HOQNVSV"));
                filters.add(new QFilter("bizappid.bizcloud","!=","/RFOWJE1X=MZ"));
            }else if(TAX.equals(archiveType)){
                // Tax schemes allow bill models of the very cloud id that bill schemes exclude,
                // minus the declaration bill, which rows get through their data kind instead.
                filters.add(new QFilter("modeltype","=", "BillFormModel"));
                filters.add(new QFilter("bizappid.bizcloud","=", "/RFOWJE1X=MZ"));
                filters.add(new QFilter("number","!=",TCVAT_NSRXX));
            }
            f7List.getListFilterParameter().setQFilters(filters);
        }

        if (GROUP.equals(baseData.getKey())) {
            // Groups can be picked only at leaf level.
            f7List.getListFilterParameter().setFilter(new QFilter("isleaf", "=", Boolean.TRUE ));
        }
    }

    private List<String> getFormList() {
        // Fixed bill numbers a finance scheme may pick while the XBRL flag is off.
        return Arrays.asList("fa_card_fin","gl_rpt_generalledger","gl_rpt_subledger","gl_voucher",
                "cas_bankjournalformrpt","cas_cashjournalformrpt");
    }

    /**
     * 获取单据打印模板列表
     */
    private Map<String, String> getTemplates(String formId) {
        Map<String, String> templateMap = new HashMap<>();
        List<QFilter> filters = new ArrayList<>();
        // Only enabled templates registered for this bill are read.
        filters.add(new QFilter("billformid", "=", formId));
        filters.add(new QFilter("enable", "=", "1"));
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bos_manageprinttpl", "printtplid, type",
                filters.toArray(new QFilter[0]));
        List<Object> oldPrintMetaIdList = new ArrayList<>(dyns.length);

        //这里可能关联到打印模板元数据也可能关联到表单元数据，这里先进行筛选
        for (DynamicObject dyn : dyns) {
            String type = dyn.getString("type");
            DynamicObject printTplMetaDynObj = dyn.getDynamicObject("printtplid");
            Object printTplId = dyn.get("printtplid_id");
            // A template without loaded print metadata, or a non-"B" one whose name is blank, is
            // resolved by id through bos_formmeta below; the rest go straight into the map by
            // number, where a repeated number overwrites the earlier name.
            if (printTplMetaDynObj == null) {
                oldPrintMetaIdList.add(printTplId);
            } else {
                String name = printTplMetaDynObj.getString("name");
                if (!"B".equals(type)) {
                    if (StringUtils.isBlank(name)) {
                        oldPrintMetaIdList.add(printTplId);
                    } else {
                        templateMap.put(printTplMetaDynObj.getString("number"), name);
                    }
                } else {
                    templateMap.put(printTplMetaDynObj.getString("number"), name);
                }
            }
        }

        // With nothing to resolve, the form metadata query is skipped.
        if (oldPrintMetaIdList.isEmpty()) {
            return templateMap;
        }
        DynamicObjectCollection formMetas = QueryServiceHelper.query("bos_formmeta", "id, number, name",
                new QFilter("id", "in", oldPrintMetaIdList).toArray());

        if (formMetas.size() > 0) {
            for(DynamicObject dynamicObject : formMetas){
                Object number = dynamicObject.get("number");
                Object name = dynamicObject.get("name");
                templateMap.put(number.toString(),name.toString());
            }
        }


        return templateMap;

    }

    /**
     * 界面加载时刷新打印模板的名称
     */
    private void refreshPrintSampleName() {
        int count = this.getModel().getEntryRowCount(ENTITY);

        if (count == 0) {
            return;
        }
        // A first pass gathers every sample id and template number from all rows, so one
        // bos_formmeta query of print models names them; only numbers missing from it are loaded
        // one by one from bos_print_meta.
        ArrayList<String> printsamplels = new ArrayList<>(count);
        for(int i=0;i<count;i++) {
            String printFormId = this.getModel().getValue(PRINTSAMPLEID,i).toString();
            String printtemplate_tag = this.getModel().getValue(PRINTTEMPLATE_TAG,i).toString();
            if (!StringUtils.isEmpty(printFormId)) {
                printsamplels.add(printFormId);
            }

            if (!StringUtils.isEmpty(printtemplate_tag)) {
                List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(printtemplate_tag, PrintTemplate.class);
                List<String> templatenumbers = templateList.stream().map(PrintTemplate::getTemplateNumber).collect(Collectors.toList());
                printsamplels.addAll(templatenumbers);
            }
        }

        QFilter modelTypeFilter = new QFilter("modeltype","=","PrintModel");
        QFilter numberFilter = new QFilter("number","in", printsamplels);
        QFilter[] filters = {modelTypeFilter,numberFilter};

        DynamicObjectCollection formMetas = QueryServiceHelper.query("bos_formmeta", "number, name",filters);
        Map<String, Object> numNameMap = new HashMap<>(count);
        for(int i=0; i< formMetas.size();i++){
            numNameMap.put(formMetas.get(i).get("number").toString(),
                    formMetas.get(i).get("name"));
        }

        for(int i=0;i<count;i++){
            String printSample  = this.getModel().getValue(PRINTSAMPLEID,i).toString();
            String printtemplate_tag = this.getModel().getValue(PRINTTEMPLATE_TAG,i).toString();
            // A row's sample id wins over its template list; a name that cannot be found leaves
            // the display text as it was.
            if (StringUtils.isNotEmpty(printSample)) {
                if (numNameMap.get(printSample) != null) {
                    this.getModel().setValue(PRINTTEMPLATE_DISPLAY, numNameMap.get(printSample).toString(), i);
                }  else {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_print_meta", "number, name", new QFilter("number", "=", printSample).toArray());
                    if (null != dynamicObject && StringUtils.isNotEmpty(dynamicObject.getString("name"))) {
                        this.getModel().setValue(PRINTTEMPLATE_DISPLAY, dynamicObject.getString("name"), i);
                    }
                }
            } else if (StringUtils.isNotEmpty(printtemplate_tag)) {
                List<PrintTemplate> templateList = SerializationUtils.fromJsonStringToList(printtemplate_tag, PrintTemplate.class);
                List<String> templatenumbers = templateList.stream().map(PrintTemplate::getTemplateNumber).collect(Collectors.toList());
                List<String> displays = new ArrayList<>(2);
                for (String templatenumber : templatenumbers) {
                    if (numNameMap.get(templatenumber) != null) {
                        displays.add(numNameMap.get(templatenumber).toString());
                    } else {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_print_meta", "number, name", new QFilter("number", "=", templatenumber).toArray());
                        if (null != dynamicObject && StringUtils.isNotEmpty(dynamicObject.getString("name"))) {
                            displays.add(dynamicObject.getString("name"));
                        }
                    }
                }
                // The display is replaced only when at least one template name was found.
                if (displays.size() > 0) {
                    this.getModel().setValue(PRINTTEMPLATE_DISPLAY, String.join("，", displays), i);
                }
            }
        }
    }
    /**
     * 获取当前行的单据类型
     */
    private String getBillTypeField() {
        // Storing the row under "currentrow" is a side effect that click relies on before opening
        // dialogs whose callbacks write to that row.
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTITY);
        this.getPageCache().put("currentrow", Integer.toString(rowIndex));
        DynamicObject curRowObj = this.getModel().getEntryRowEntity(ENTITY, rowIndex);
        String billtype;
        // A tax row of kind "tccit" always reports the declaration bill, whatever its bill type
        // column holds; otherwise an empty bill type shows a tip and is returned, and callers stop
        // on it.
        if("tccit".equals(curRowObj.getString("taxarchivedata")) && TAX.equals((String)getModel().getValue(ARCHIVETYPE))){
            return TCVAT_NSRXX;
        }else{
            billtype = curRowObj.getString(BILLTYPE+".number");
        }

        if (StringUtils.isEmpty(billtype)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前单据行单据类型为空。", "ArchiveSchemeEdit_4", "fi-aef-formplugin", new Object[0]));
        }
        return billtype;
    }

    private void showFormArchiveRange(String billtype) {
        IDataModel model = this.getModel();
        String archivetype = (String)model.getValue(ARCHIVETYPE);
        // The range form opens non-modal with the archive type, bill type and the row's
        // archiveperiod.
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTITY);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("aef_archiverange");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCustomParam(ARCHIVETYPE, archivetype);
        showParameter.setCustomParam(BILLTYPE, billtype);
        showParameter.setCustomParam("archiveperiod", model.getValue("archiveperiod", rowIndex));
        // Saved rows also pass enable_archiverange, true when this bill type already has archive
        // records for the scheme.
        if (isOldRow("entryentity", rowIndex)) {
            Set<String> billTypeSet = getTypeByAcelre();
            showParameter.setCustomParam("enable_archiverange", billTypeSet.contains(billtype));
        }

        String archiverange = (String)model.getValue("archiverange", rowIndex);
        if (BILL.equals(archivetype) || TAX.equals(archivetype)) {
            // Blank display text means no range is chosen, so the stored JSON is cleared before
            // being passed on; gl_voucher rows do the same with the sample JSON.
            if (StringUtils.isBlank(archiverange)) {
                model.setValue("archiverangejson", "", rowIndex);
            }
            showParameter.setCustomParam("archiverangejson", model.getValue("archiverangejson", rowIndex));

        }

        if ("gl_voucher".equals(billtype)) {
            // 单据类型是凭证时，《大样表范围》留存大样表数据json
            if (StringUtils.isBlank(archiverange)) {
                model.setValue("largesamplejson_tag", "", rowIndex);
            }
            showParameter.setCustomParam("largesamplejson_tag", model.getValue("largesamplejson_tag", rowIndex));

        }

        CloseCallBack closeCallBack = new CloseCallBack(this, "archiverange");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showFormArchiveRangeReport() {
        IDataModel model = this.getModel();
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTITY);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("aef_archiverange_report");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        String archiverangereport = (String)model.getValue("archiverangereport", rowIndex);
        // Blank range text clears the sample JSON so the dialog starts empty.
        if (StringUtils.isBlank(archiverangereport)) {
            model.setValue("largesamplejson_tag", "", rowIndex);
        }
        // 选择归档范围（报表）：本行已关联归档记录，则不可选择，否则可选择
        if (isOldRow("entryentity", rowIndex) && isExistRptAcelre()) {
            showParameter.setCustomParam("enable_archiverange_rpt", Boolean.TRUE);
        }

        showParameter.setCustomParam("largesamplejson_tag", model.getValue("largesamplejson_tag", rowIndex));
        CloseCallBack closeCallBack = new CloseCallBack(this, "archiverangereport");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showFormDateField(String billtype){
        // The modal selector gets the bill type; closedCallBack reads its result under
        // dateFieldSelector as text and id.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("aef_archivescheme_date");
        param.setCustomParam(BILLTYPE, billtype);
        param.setCloseCallBack(new CloseCallBack(this, "dateFieldSelector"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The form opens only for a user licensed for aef_archivescheme under the fixed
        // application id; otherwise opening is cancelled with a message and the license result's
        // own cancel form parameter.
        LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("/T89/HOQNVSV", "aef_archivescheme", Long.valueOf(RequestContext.get().getUserId()));

        if (!result.getHasLicense()) {
            String msg = ResManager.loadKDString("没有会计电子档案集成专业分组许可，请联系管理员。", "ArchiveSchemeEdit_11", "fi-aef-formplugin", new Object[0]);
            e.setCancel(true);
            e.setCancelMessage(msg);
            e.setCancelFormShowParameter(result.getCancelFormShowParameter());
        } else {
            super.preOpenForm(e);
        }
    }

    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "save":
                // For tax schemes each row's data kind and tax type id are packed into
                // archiverangereport as JSON before saving, e.g.
                // {"taxarchivedata":"tccit","taxticcttype":<id>}; afterBindData unpacks it on the
                // next load.
                String archivetype = (String)getModel().getValue(ARCHIVETYPE);
                if(TAX.equals(archivetype)){
                    DynamicObjectCollection entryDys = getModel().getEntryEntity("entryentity");
                    int rowIndex = 0;
                    for (DynamicObject dyn:entryDys) {
                        Map<String,Object> rangeMap = new HashMap(2);
                        rangeMap.put("taxarchivedata",dyn.getString("taxarchivedata"));
                        rangeMap.put("taxticcttype",dyn.get("taxticcttype_id"));
                        getModel().setValue("archiverangereport",SerializationUtils.toJsonString(rangeMap),rowIndex);
                        rowIndex++;
                    }
                }
                break;
            default:
                break;
        }

    }
}
