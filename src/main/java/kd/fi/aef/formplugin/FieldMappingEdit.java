/*
 * Edits a config that maps one bill type's fields to archive field identifiers. Choosing a bill
 * type fills the grid with preset rows: a fixed voucher set for gl_voucher, and an id, bill-number
 * and organization set for other types; clearing it empties the grid. Clicking the field name
 * opens the aef_field_choose picker, and closedCallBack inserts the returned fields as non-preset
 * rows. Entry deletion is handled here so preset rows stay. Save is cancelled when an archive
 * identifier is malformed, a base-data row lacks a display property, more than ten non-preset rows
 * exist, or another config already uses the bill type.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.aef.common.util.BizParamUtils;

/**
 * 凭证归档字段配置
 **/
public class FieldMappingEdit extends AbstractBillPlugIn {
    /**
     * 单据类型
     */
    public static final String BILLTYPE = "billtype";
    /**
     * 字段名称
     */
    public static final String FIELDNAME = "fieldname";
    /**
     * 字段标识
     */
    public static final String FIELDNUMBER = "fieldnumber";

    /**
     * 归档字段标识
     */
    public static final String XMLFILED = "xmlfiled";

    /**
     * 是否预置数据
     */
    public static final String ISSYSPRESET = "issyspreset";

    /**
     * 分录
     */
    public static final String ENTRYENTITY = "entryentity";

    /**
     * 字段类型
     */
    public static final String FIELDTYPE = "fieldtype";

    /**
     * 归档属性
     */
    public static final String DISPLAYPROP = "displayprop";

    /**
     * Each label is loaded through ResManager on every call, so it follows the current language.
     * The labels become the field names of the preset rows built in buildentry.
     */
    private String getORG_CN() {
        return ResManager.loadKDString("组织", "FieldMappingEdit_4", "fi-aef-formplugin", new Object[0]);
    }

    private String getPERIOD_CN() {
        return ResManager.loadKDString("期间", "FieldMappingEdit_5", "fi-aef-formplugin", new Object[0]);
    }

    private String getBILLNO_CN() {
        return ResManager.loadKDString("凭证号", "FieldMappingEdit_6", "fi-aef-formplugin", new Object[0]);
    }

    private String getATTACHMENT_CN() {
        return ResManager.loadKDString("附件数", "FieldMappingEdit_7", "fi-aef-formplugin", new Object[0]);
    }

    private String getVOUCHERTYPE_CN() {
        return ResManager.loadKDString("凭证类型", "FieldMappingEdit_8", "fi-aef-formplugin", new Object[0]);
    }

    private String getCURRENCY_CN() {
        return ResManager.loadKDString("币别", "FieldMappingEdit_9", "fi-aef-formplugin", new Object[0]);
    }

    private String getVDESCRIPTION_CN() {
        return ResManager.loadKDString("摘要", "FieldMappingEdit_10", "fi-aef-formplugin", new Object[0]);
    }

    private String getDEBITLOCAMOUNT_CN() {
        return ResManager.loadKDString("借方金额", "FieldMappingEdit_11", "fi-aef-formplugin", new Object[0]);
    }

    private String getCREDITLOCAMOUNT_CN() {
        return ResManager.loadKDString("贷方金额", "FieldMappingEdit_12", "fi-aef-formplugin", new Object[0]);
    }

    private String getAUDITING_CN() {
        return ResManager.loadKDString("审核人", "FieldMappingEdit_13", "fi-aef-formplugin", new Object[0]);
    }

    private String getCREATER_CN() {
        return ResManager.loadKDString("制单人", "FieldMappingEdit_14", "fi-aef-formplugin", new Object[0]);
    }

    private String getBILLCODE_CN() {
        return ResManager.loadKDString("单据编号", "FieldMappingEdit_15", "fi-aef-formplugin", new Object[0]);
    }

    /**
     * 注册监听事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on the field name control opens the field picker through click and chooseField.
        addClickListeners(FIELDNAME);
        addItemClickListeners("advcontoolbarap");
    }

    /**
     * 在执行操作之前触发
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // deleteField removes the rows itself, and the platform's own entry delete is then
        // cancelled, so that operation never drops preset rows.
        if (args.getSource() instanceof DeleteEntry) {
            deleteField();
            args.setCancel(true);
        }
        // 保存前校验分录字段配置，不合法则不能保存
        if (args.getSource() instanceof Save) {
            DynamicObjectCollection dyns = this.getModel().getEntryEntity(ENTRYENTITY);
            //非预置字段超过10个不能保存
            int fieldcnt = 0;
            // Every row is checked before anything is cancelled, so one save attempt can raise
            // several notices and still count all non-preset rows.
            for (int i = 0; i < dyns.size(); i++) {
                DynamicObject dynamicObject = dyns.get(i);
                if (dynamicObject.getBoolean(ISSYSPRESET) == false) {
                    fieldcnt++;
                }

                String xmlField = dynamicObject.getString(XMLFILED);
                //归档字段标识必须以字母开头，由数字、下划线和大小写字母组成
                if (!validateStr(xmlField)) {
                    String mString = String.format(ResManager.loadKDString("第%s行分录归档字段标识不合法。", "FieldMappingEdit_19", "fi-aef-formplugin", new Object[0]), i + 1);
                    this.getView().showTipNotification(mString);
                    args.setCancel(true);
                }

                // Field type "3" is the base-data code, which needs a display property saying
                // whether to archive the number, the name or another property.
                if ("3".equals(dynamicObject.getString(FIELDTYPE)) && StringUtils.isBlank(dynamicObject.getString(DISPLAYPROP))) {
                    String mString = String.format(ResManager.loadKDString("第%s行分录基础资料归档属性不能为空。", "FieldMappingEdit_16", "fi-aef-formplugin", new Object[0]), i + 1);
                    this.getView().showTipNotification(mString);
                    args.setCancel(true);
                }


            }
            // Eleven or more rows not marked preset cancel the save; preset rows don't count
            // toward the limit.
            if (fieldcnt > 10) {
                String mString = String.format(ResManager.loadKDString("非预置字段数量不能超过十个。", "FieldMappingEdit_18", "fi-aef-formplugin", new Object[0]));
                this.getView().showTipNotification(mString);
                args.setCancel(true);
            }
            // 单据类型不允许重复配置添加唯一性校验
            DynamicObject billdyn = (DynamicObject)this.getModel().getValue(BILLTYPE);
            // Looks up a saved config of this entity with the same bill type. If one is found and
            // its id differs from this record's, the bill type is already taken; matching ids mean
            // this record is being saved again.
            QFilter qFilter = new QFilter(BILLTYPE, "=", billdyn.get("id"));
            String entityname = this.getModel().getDataEntity().getDataEntityType().getName();
            Long id = (Long)this.getModel().getValue("id");
            DynamicObject existingConfig = QueryServiceHelper.queryOne(entityname, "id", qFilter.toArray());
            if (existingConfig != null && id != existingConfig.getLong("id")) {
                String mString = String.format(ResManager.loadKDString("单据类型为%s的字段配置已存在，不能重复配置。", "FieldMappingEdit_2", "fi-aef-formplugin", new Object[0]), billdyn.getString("name"));
                this.getView().showTipNotification(mString);
                args.setCancel(true);
            }
        }
    }

    /**
     * 初始创建数据
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 属性变化
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        this.getView();
        e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case BILLTYPE:
                // A chosen bill type copies its number and name into this record's number and name
                // and rebuilds every row, so rows added by hand for the previous type are dropped.
                // An emptied bill type just clears the grid.
                if (StringUtils.isNotBlank(model.getValue(BILLTYPE))) {
                    DynamicObject bill = (DynamicObject)model.getValue(BILLTYPE);
                    String billtype = bill.getString("number");
                    String billname = bill.getString("name");
                    model.setValue("number", billtype);
                    model.setValue("name", billname);
                    buildentry(billtype);
                } else {
                    DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ENTRYENTITY);
                    this.getModel().getEntryEntity(ENTRYENTITY).clear();
                    this.getModel().updateEntryCache(entryColl);
                    this.getView().updateView(ENTRYENTITY);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 生成分录
     */
    private void buildentry(String billtype) {
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ENTRYENTITY);
        //获取分录属性
        DynamicObjectType entryType = this.getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType();
        this.getModel().getEntryEntity(ENTRYENTITY).clear();
        // For gl_voucher, thirteen preset rows are built. The organization appears twice: by
        // number ("1") under voucherorgnumber and by name ("2") under voucherorgname.
        if ("gl_voucher".equals(billtype)) {
            buildDyn(entryColl, entryType, "id", "id", "billid", "1", "");
            buildDyn(entryColl, entryType, getORG_CN(), "org", "voucherorgnumber", "3", "1");
            buildDyn(entryColl, entryType, getORG_CN(), "org", "voucherorgname", "3", "2");
            buildDyn(entryColl, entryType, getPERIOD_CN(), "period", "period", "3", "1");
            buildDyn(entryColl, entryType, getBILLNO_CN(), "billno", "vouchernum", "1", "");
            buildDyn(entryColl, entryType, getATTACHMENT_CN(), "attachment", "attachnum", "1", "");
            buildDyn(entryColl, entryType, getVOUCHERTYPE_CN(), "vouchertype", "vouchertype", "3", "2");
            buildDyn(entryColl, entryType, getCURRENCY_CN(), "localcur", "currency", "3", "1");
            buildDyn(entryColl, entryType, getVDESCRIPTION_CN(), "vdescription", "desc", "1", "");
            buildDyn(entryColl, entryType, getDEBITLOCAMOUNT_CN(), "debitlocamount", "totaldebitloc", "2", "");
            buildDyn(entryColl, entryType, getCREDITLOCAMOUNT_CN(), "creditlocamount", "totalcreditloc", "2", "");
            buildDyn(entryColl, entryType, getAUDITING_CN(), "auditor", "auditing", "3", "2");
            buildDyn(entryColl, entryType, getCREATER_CN(), "submitter", "creater", "3", "2");
        } else {
            MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(billtype);
            // The cast assumes the bill type's metadata is a bill entity, whose bill-number field
            // fills the billcode row.
            String billNoField = ((BillEntityType)srcEntityType).getBillNo();
            Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billtype));
            // The organization field comes from the archive organization setting for this bill
            // type when one is configured, otherwise from the entity's main organization.
            String orgField = billType2ArchiveOrgCfgFieldMap.get(billtype) == null ? srcEntityType.getMainOrg() : billType2ArchiveOrgCfgFieldMap.get(billtype);
            buildDyn(entryColl, entryType, "id", "id", "billid", "1", "");
            buildDyn(entryColl, entryType, getBILLCODE_CN(), billNoField, "billcode", "1", "");
            buildDyn(entryColl, entryType, getORG_CN(), orgField, "voucherorgnumber", "3", "1");
            buildDyn(entryColl, entryType, getORG_CN(), orgField, "voucherorgname", "3", "2");
            // Only these two bill types also get a period row.
            if ("cas_balanceadjust".equals(billtype) || "cas_bankstatement".equals(billtype)) {
                buildDyn(entryColl, entryType, getPERIOD_CN(), "period", "period", "3", "1");
            }
        }
        this.getModel().updateEntryCache(entryColl);
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 生成预置分录字段
     * <p>
     * fieldname 字段名称
     * fieldnumber 字段标识
     * xmlfiled 归档字段标识
     * fieldtype 字段类型
     * displayprop 归档属性
     *
     * @param entryColl 分录集合
     * @param entryType 分录类型
     * @param args 字段值
     */
    private void buildDyn(DynamicObjectCollection entryColl, DynamicObjectType entryType, String... args) {
        // Arguments are positional: field name, field key, archive identifier, type code and
        // display property, so all five must be passed. Every row built here is marked preset,
        // which protects it from deleteField and keeps it out of the ten-field limit.
        DynamicObject entryObj = new DynamicObject(entryType);
        entryObj.set("fieldname", args[0]);
        entryObj.set("fieldnumber", args[1]);
        entryObj.set("xmlfiled", args[2]);
        entryObj.set("fieldtype", args[3]);
        entryObj.set("displayprop", args[4]);
        entryObj.set("issyspreset", true);
        entryColl.add(entryObj);
    }

    /**
     * 注册点击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case FIELDNAME:
                chooseField();
                break;
            default:
                break;
        }
    }


    /**
     * 删除字段
     */
    private void deleteField() {
        EntryGrid entryGrid = getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        int presetCount = 0;
        if (selectRows != null && selectRows.length > 0) {
            /** 从选中的行中，取得要删除行的索引 */
            for (int i = selectRows.length - 1; i >= 0; i--) {
                DynamicObject dynamicRow = entryRows.get(selectRows[i]);
                /** 需要确保预置数据不能被删除 */
                if (dynamicRow.getBoolean("issyspreset")) {
                    presetCount++;
                    continue;
                }
                entryRows.remove(selectRows[i]);
            }
        }
        /** 更新模型中的数据集合，并通知前端刷新页面 */
        this.getModel().updateEntryCache(entryRows);
        this.getView().updateView(ENTRYENTITY);
        // The notice shows when every selected row was preset. With an empty selection both counts
        // are zero, so it shows then too.
        if (selectRows != null && presetCount == selectRows.length) {
            this.getView().showTipNotification(ResManager.loadKDString("预置数据不能被删除。", "FieldMappingEdit_0", "fi-aef-formplugin", new Object[0]), 3000);
        }
    }

    /**
     * 弹窗选择字段
     */
    private void chooseField() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("aef_field_choose");
        // 模态显示
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        IDataModel model = this.getModel();
        // 传递当前行参数
        int index = model.getEntryCurrentRowIndex("entryentity");
        //获取单据类型
        DynamicObject billtype = (DynamicObject)model.getValue(BILLTYPE);
        // Without a bill type the picker has nothing to list, so a two-second notice is shown and
        // no form opens.
        if (!StringUtils.isNotBlank(billtype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择单据类型再配置单据字段。", "FieldMappingEdit_1", "fi-aef-formplugin", new Object[0]), 2000);
            return;
        }
        // billnumber and index are the keys FieldChooseEdit reads from its custom parameters;
        // index is the grid's current row, where the chosen fields are inserted.
        Map<String, Object> map = new HashMap<>();
        map.put("billnumber", billtype.get("number"));
        map.put("index", index);
        parameter.setCustomParams(map);
        // 回调动作
        parameter.setCloseCallBack(new CloseCallBack(this, "field_choose_close_call_back"));
        // 弹窗展示表单
        getView().showForm(parameter);
    }

    /**
     * 回调动作
     *
     * @param closedCallBackEvent 回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 接受返回参数
        Object returnData = closedCallBackEvent.getReturnData();
        // No return data means nothing was picked, and the grid is left as it is.
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            // 注意，字段获取方和被获取方约定好action id
            case "field_choose_close_call_back":
                parseClosedCallBackInfo(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * 解析回调参数
     *
     * @param returnData 返回数据
     */
    private void parseClosedCallBackInfo(Object returnData) {
        // 转换返回数据格式
        ArrayList<HashMap<String, String>> returnParams = (ArrayList)returnData;
        // 获取分录对象
        DynamicObjectType entryType = this.getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType();
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isNotEmpty(entryColl)) {
            // The current row, where the picker was opened, is replaced by the chosen fields. E.g.
            // current row 4 with three fields removes row 4 and inserts at 4, 5 and 6. A preset row
            // is kept, as on delete, and the chosen fields go in before it.
            int current = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            if (!entryColl.get(current).getBoolean(ISSYSPRESET)) {
                entryColl.remove(current);
            }
        }
        // Each returned map carries a position from FieldChooseEdit, so the rows land at
        // consecutive places starting at the picker's index. xmlfiled is left empty for the user
        // to fill. The rows are marked non-preset, so they count toward the ten-field limit and
        // can be deleted.
        for (HashMap<String, String> returnParam : returnParams) {
            DynamicObject entryObj = new DynamicObject(entryType);
            entryObj.set("fieldname", returnParam.get("fieldname"));
            entryObj.set("fieldnumber", returnParam.get("fieldnumber"));
            entryObj.set("fieldtype", returnParam.get("fieldtype"));
            entryObj.set("displayprop", returnParam.get("displayprop"));
            entryObj.set("issyspreset", false);
            entryColl.add(Integer.parseInt(returnParam.get("index")), entryObj);
        }
        this.getModel().updateEntryCache(entryColl);
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Returns true only for a non-empty string that starts with an ASCII letter followed by
     * letters, digits or underscores, since \w in Java matches [a-zA-Z_0-9] by default.
     */
    private static boolean validateStr(String str) {
        // 字符串为空或空字符串
        if (str == null || str.isEmpty()) {
            return false;
        }
        // 正则表达式模式
        String regex = "^[a-zA-Z][\\w]*$";
        // 判断是否匹配正则表达式模式
        return str.matches(regex);
    }
}
