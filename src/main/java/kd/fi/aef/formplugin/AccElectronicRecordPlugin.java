/*
 * List plugin for the accounting archive records entity "aef_acelre". It narrows the organization
 * and bill type filter choices to values that actually occur in archive records and that the user
 * may see, and it routes grid hyperlinks to the archive scheme, the source bill, or a ledger or
 * journal report rebuilt from the record's dash-separated unique key. State is shared through the
 * page cache. "uploadway" is filled once in filterContainerInit and read by column and button
 * visibility. "orgId" is written once (guarded by "isFirst") by setOrgCache, read by the bill type
 * filter, and removed by filterContainerInit once it has been applied as a default.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListGridView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.ImageViewUtils;
import kd.fi.aef.common.util.SysParamConfig;

/**
 * @description: 会计元档归档列表插件
 */
public class AccElectronicRecordPlugin extends AbstractListPlugin implements FilterContainerInitListener {
    /**
     * Entity id of the archive records; used for cache loads and grouped distinct queries, while
     * the hyperlink handler repeats the same id as a literal.
     */
    private final static String AEF_ACELRE = "aef_acelre";
    @Override
    public void initialize() {
        super.initialize();
        ListGridView grid = this.getView().getControl("gridview");
        grid.addClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both toolbar items are registered, but itemClick acts only on "imageview";
        // "archivewrite" reaches the default branch and does nothing here.
        this.addItemClickListeners("imageview","archivewrite");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "imageview":
                imageView();
                break;
            default:
                break;
        }
    }

    /**
     * 影像查看
     */
    private void imageView() {
        // getCurSelectedRow yields a record only when exactly one row is selected, so zero or
        // several selected rows end here with a tip.
        DynamicObject entry = this.getCurSelectedRow();
        if (entry == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中列表中的一行进行查看影像。","AccElectronicRecordPlugin_0","fi-aef-formplugin",new Object[0]));
            return;
        }
        String uploadway = entry.getString("uploadway");
        // Upload ways "3", "5" and "6" get a tip instead of the image viewer; any other value,
        // including null, continues to the viewer.
        if("3".equals(uploadway) || "5".equals(uploadway) || "6".equals(uploadway)){
            this.getView().showTipNotification(ResManager.loadKDString("发票云方式归档暂不支持查看影像。","AccElectronicRecordPlugin_2","fi-aef-formplugin",new Object[0]));
            return;
        }
        String billId = entry.getString("billid");
        // The bill id and bill type id stored on the archive record are what ImageViewUtils needs
        // to locate the images of the source bill.
        String billType = entry.getString("billType.id");
        ImageViewUtils.imageView(this.getView(), billId, billType);
    }

    private DynamicObject getCurSelectedRow() {
        ListSelectedRowCollection listSelectedRows = ((ListView) this.getView()).getSelectedRows();
        // The two bounds together mean a size of exactly one; for example, two selected rows fail
        // the upper bound and null is returned, which callers treat as "no usable selection".
        if (listSelectedRows.size() > 0 && listSelectedRows.size() <= 1) {
            // Loads the full archive record through the cache using the selected row's primary
            // key, so fields not shown in the grid such as uploadway and billid are available.
            return BusinessDataServiceHelper.loadSingleFromCache(listSelectedRows.get(0).getPrimaryKeyValue(), MetadataServiceHelper.getDataEntityType(AccElectronicRecordPlugin.AEF_ACELRE));
        } else {
            return null;
        }
    }

    /**
     * The "reason" column is always taken out first and only put back when the "type" filter's
     * first value is "2"; List.add appends it, so it then becomes the last column.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        IListColumn reasonListColumn = args.getListColumn("reason");
        List<IListColumn> columns = args.getListColumns();
        columns.remove(reasonListColumn);
        IListView view = (IListView) getView();
        ControlFilters cfs = view.getControlFilters();
        if (cfs != null) {
            Map<String, ControlFilter> map = cfs.getFilters();
            ControlFilter type = map.get("type");
            if (type != null) {
                List<Object> vals = type.getValue();
                // Only the first value of the "type" filter is examined. Type "2" hides both the
                // reverse filing and image view buttons, and any other type shows reverse filing.
                if ("2".equals(vals.get(0))) {
                    view.setVisible(false, "reversefiling");
                    view.setVisible(false, "imageview");
                    columns.add(reasonListColumn);
                }else {
                    view.setVisible(true, "reversefiling");
                    // The image view button reappears only when the cached upload way is "2",
                    // matching the rule filterContainerInit applies when it first hides the
                    // button.
                    if("2".equals(getPageCache().get("uploadway"))){
                        view.setVisible(true, "imageview");
                    }
                }
            }
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent evt) {
        super.filterColumnSetFilter(evt);
        String field = evt.getFieldName();
        // Organization filter choices are limited by permissions and by which organizations own
        // archive records, and the resulting list also seeds the default organization.
        if (field.startsWith("org.")) {
            // 数据权限控制,有全组织权限的用户取有业务数据的组织
            // 没有的取有权限组织与有业务数据组织的交集
            HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
            if(result.hasAllOrgPerm()) {
                // 查询有业务数据的组织
                try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".filterColumnSetFilter",
                        AccElectronicRecordPlugin.AEF_ACELRE, "org", null,null).groupBy(new String[]{"org"}).finish()){
                    List<Long> orgIds = new ArrayList<>();
                    ds.forEach(row ->{
                        orgIds.add(row.getLong("org"));
                    });

                    List<QFilter> customQFilters = new ArrayList<>(1);
                    // For a user with all-organization permission, the selectable organizations
                    // are exactly the distinct organizations found in the data.
                    customQFilters.add(new QFilter("id", "in", orgIds));
                    evt.setCustomQFilters(customQFilters);
                    // 缓存默认组织
                    setOrgCache(orgIds);
                }
            }else{
                List<Long> orgIds = result.getHasPermOrgs();
                // When the permitted list is null or empty, no custom filter is set and no default
                // organization is cached.
                if(orgIds != null && orgIds.size() > 0){
                    // 无全组织权限,取有权限的组织 与 有业务数据的组织 的交集
                    try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".filterColumnSetFilter",
                            AccElectronicRecordPlugin.AEF_ACELRE, "org", null,null).groupBy(new String[]{"org"}).finish()){
                        List<Long> hasOrgIds = new ArrayList<>();
                        ds.forEach(row ->{
                            hasOrgIds.add(row.getLong("org"));
                        });
                        // retainAll keeps the permitted ids that also have data, for example
                        // permitted [1,2,3] and data [2,3,4] leave [2,3]; it modifies the list
                        // obtained from the permission result.
                        orgIds.retainAll(hasOrgIds);

                        List<QFilter> customQFilters = new ArrayList<>(1);
                        customQFilters.add(new QFilter("id", "in", orgIds));
                        evt.setCustomQFilters(customQFilters);
                        // 缓存默认组织
                        setOrgCache(orgIds);
                    }
                }
            }
        }else if(field.startsWith("billtype.")){
            // The organization for narrowing bill types comes from the cached default when
            // present, otherwise from the first non-blank value of the list's "org.id" control
            // filter.
            Long orgId = null;
            if(null != getPageCache().get("orgId")){
                orgId = Long.parseLong(getPageCache().get("orgId"));
            }else{
                IListView listView = (IListView) this.getView();
                ControlFilters c = listView.getControlFilters();
                if(null!= c && null!=c.getFilter("org.id")){
                    List<Object> result= c.getFilter("org.id");
                    List<Long> ids=new ArrayList<>(result.size());
                    for(Object v:result){
                        // Blank values are skipped so they never reach Long.valueOf; for example
                        // values ["", "101"] give ids [101] and orgId 101.
                        if(!"".equals(v.toString())){
                            ids.add(Long.valueOf(v.toString()));
                        }
                    }
                    if(ids != null && ids.size() > 0){
                        orgId = ids.get(0);
                    }
                }
            }
            // With no organization known, the bill type choices are left unrestricted.
            if(orgId != null){
                // 组合过滤条件
                QFilter filter = new QFilter("org", "=", orgId);

                ArrayList<QFilter> array = new ArrayList<>(1);
                array.add(filter);

                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".filterColumnSetFilter",
                        AccElectronicRecordPlugin.AEF_ACELRE, "billtype",
                        array.toArray(new QFilter[array.size()]), null).
                        groupBy(new String[]{"billtype"}).finish()) {
                    List<String> billtypeIds = new ArrayList<>();
                    ds.forEach(row -> {
                        // Bill type ids are read as strings here, so the "in" filter compares
                        // against string ids.
                        billtypeIds.add((String) row.get("billtype"));
                    });
                    List<QFilter> customQFilters = new ArrayList<>(1);
                    customQFilters.add(new QFilter("id", "in", billtypeIds));
                    evt.setCustomQFilters(customQFilters);
                }
            }
        }
    }

    /**
     * 设置缓存默认组织
     *
     * @param orgIds
     */
    private void setOrgCache(List<Long> orgIds){
        if(null != orgIds && !orgIds.isEmpty() && null == getPageCache().get("isFirst")){
            getPageCache().put("isFirst", "false");
            FormShowParameter parameter =  this.getView().getFormShowParameter();
            Object org = parameter.getCustomParam("org");
            // 指定查看组织
            String selectOrg = null == org? orgIds.get(0).toString(): org.toString();
            getPageCache().put("orgId", selectOrg);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        List<Map<String, List<Object>>> customfilter = (List) args.getFilterValues().get("customfilter");
        if (customfilter != null && customfilter.size() > 0) {
            Optional<Map<String, List<Object>>> org = customfilter.stream().filter(custom -> custom.get("FieldName").get(0).equals("org.id")).findFirst();
            Optional<Map<String, List<Object>>> billtype = customfilter.stream().filter(custom -> custom.get("FieldName").get(0).equals("billtype.id")).findFirst();
            if (org.isPresent() && billtype.isPresent()) {
                // A missing or null organization value becomes 0 and a missing bill type becomes
                // "", so the query still runs and an empty bill type is never contained in the
                // result, which removes the condition.
                Long orgId = org.get().get("Value").size() > 0 && org.get().get("Value").get(0) != null ? Long.parseLong(org.get().get("Value").get(0).toString()) : 0L;
                String billtypeId = billtype.get().get("Value").size() > 0 && billtype.get().get("Value").get(0) != null ? billtype.get().get("Value").get(0).toString() : "";
                QFilter filter = new QFilter("org", "=", orgId);

                ArrayList<QFilter> array = new ArrayList<>(1);
                array.add(filter);

                try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".filterContainerSearchClick",
                        AccElectronicRecordPlugin.AEF_ACELRE, "billtype",
                        array.toArray(new QFilter[0]), null).
                        groupBy(new String[]{"billtype"}).finish()) {
                    List<String> billtypeIds = new ArrayList<>();
                    ds.forEach(row -> {
                        billtypeIds.add((String) row.get("billtype"));
                    });
                    if (!billtypeIds.contains(billtypeId)) {
                        // customfilter is the list held by the event arguments, so removing the
                        // bill type entry changes what the search uses.
                        customfilter.removeIf(custom -> custom.get("FieldName").get(0).equals("billtype.id"));
                    }
                }
            }
        }
        // The superclass is called only after the custom filter list has been adjusted, so it sees
        // the reduced conditions.
        super.filterContainerSearchClick(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String name = afterDoOperationEventArgs.getOperateKey();
        // After the "refi_archive" operation the list is refreshed so rows reflect the archiving
        // result.
        if (name.equals("refi_archive")) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling first suppresses the default hyperlink behaviour; only "wayid_number" and
        // "billno" open something, and any other field does nothing.
        args.setCancel(true);
        String hyperLinkName = args.getHyperLinkClickEvent().getFieldName();
        if (StringUtils.equals("wayid_number", hyperLinkName)) {
            ListSelectedRow listSelectedRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
            // Reloads the clicked record by its primary key, then opens its archive scheme
            // ("wayid") read-only in a modal window.
            DynamicObject dynamicObject = BusinessDataServiceHelper.load(new String[]{listSelectedRow.getPrimaryKeyValue().toString()}, MetadataServiceHelper.getDataEntityType("aef_acelre"))[0];
            String pkId = dynamicObject.getString("wayid.id");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(pkId);
            showParameter.setFormId("aef_archivescheme");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("billno", hyperLinkName)) {
            ListSelectedRow listSelectedRow = ((ListView) this.getView()).getCurrentSelectedRowInfo();
            DynamicObject dynamicObject = BusinessDataServiceHelper.load(new String[]{listSelectedRow.getPrimaryKeyValue().toString()}, MetadataServiceHelper.getDataEntityType("aef_acelre"))[0];
            DynamicObject billtypeObj = dynamicObject.getDynamicObject("billtype");
            // Records without a bill type cannot be linked to a source form, so a tip is shown and
            // nothing opens.
            if(null == billtypeObj){
                this.getView().showTipNotification(ResManager.loadKDString("暂不支报表类型联查。","AccElectronicRecordPlugin_3","fi-aef-formplugin",new Object[0]));
                return;
            }
            String billtype = billtypeObj.getString("number");
            String billId = dynamicObject.getString("billId");
            // Any bill type number other than the five report ids is treated as a bill form, and
            // its number is used as the form id with billId as the primary key in a new main tab.
            if(!"gl_rpt_generalledger".equals(billtype) && !"gl_rpt_subledger".equals(billtype)
                    && !"gl_rpt_subsidiaryledger".equals(billtype)&& !"cas_bankjournalformrpt".equals(billtype)
                    && !"cas_cashjournalformrpt".equals(billtype)) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(billId);
                showParameter.setFormId(billtype);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
            // For ledger reports the unique key is "org-booktype-period" with an optional fourth
            // part for the account; for example "100-200-300-400" gives org 100, book type 200,
            // period 300 and account 400.
            if("gl_rpt_generalledger".equals(billtype) || "gl_rpt_subledger".equals(billtype)
                    || "gl_rpt_subsidiaryledger".equals(billtype)){
                String uniqueKey = dynamicObject.getString("uniquekey");
                String[] uniqueKeys = uniqueKey.split("-");
                Long orgId = Long.parseLong(uniqueKeys[0]);
                Long booktypeId = Long.parseLong(uniqueKeys[1]);
                Long periodId = Long.parseLong(uniqueKeys[2]);
                FilterInfo filter = new FilterInfo();
                filter.addFilterItem("booktype", booktypeId);

                filter.addFilterItem("org", orgId);
                QFilter orgF = new QFilter("org", "in", orgId);
                QFilter typeB  = new QFilter("bookstype","=",booktypeId);
                // The account book found for the organization and book type supplies the period
                // type, account table and maximum account level used in the report filter.
                DynamicObject bookDyn = QueryServiceHelper.queryOne("gl_accountbook","id,periodtype,accounttable,basecurrency,accounttable.maxlevel maxlevel", new QFilter[]{orgF,typeB});
                filter.addFilterItem("periodtype", bookDyn.getLong("periodtype"));
                filter.addFilterItem("accounttable", bookDyn.getLong("accounttable"));
                filter.addFilterItem("currency", "allcurrency");
                // Start and end period are the same, so the report covers exactly the archived
                // period.
                filter.addFilterItem("startperiod", periodId);
                filter.addFilterItem("endperiod", periodId);
                // A general ledger with the "support_gl_rpt_generalledger_new" system parameter
                // switched on is queried at account level 1 and, when the key has a fourth part,
                // for that account; all other ledger cases use the account table's maximum level.
                if("gl_rpt_generalledger".equals(billtype) && SysParamConfig.getBoolean("support_gl_rpt_generalledger_new")){//总账参数开启时accountlevel取1
                    filter.addFilterItem("accountlevel", 1);
                    if (uniqueKeys.length == 4){
                        filter.addFilterItem("account", Long.parseLong(uniqueKeys[3]));
                    }
                }else {
                    filter.addFilterItem("accountlevel", bookDyn.getInt("maxlevel"));
                }
                // The subledger additionally takes the optional account, search type "1" and a
                // one-element organization array.
                if("gl_rpt_subledger".equals(billtype)){
                    if (uniqueKeys.length == 4){
                        filter.addFilterItem("account", Long.parseLong(uniqueKeys[3]));
                    }
                    filter.addFilterItem("searchtype", "1");
                    filter.addFilterItem("orgs", new Long[]{orgId});
                }
                ReportShowParameter report = new ReportShowParameter();
                ReportQueryParam queryParam = new ReportQueryParam();
                queryParam.setFilter(filter);
                report.setFormId(billtype);
                report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                queryParam.setFilter(filter);
                report.setQueryParam(queryParam);
                this.getView().showForm(report);
            }
            //跳转现金、银行日记账
            if ("cas_bankjournalformrpt".equals(billtype) || "cas_cashjournalformrpt".equals(billtype)){
                String uniqueKey = dynamicObject.getString("uniquekey");
                String[] uniqueKeys = uniqueKey.split("-");
                Long orgId = Long.parseLong(uniqueKeys[0]);
                Long periodId = Long.parseLong(uniqueKeys[1]);
                ReportShowParameter reportShowParameter = new ReportShowParameter();
                reportShowParameter.setFormId(billtype);
                reportShowParameter.setCustomParam("fromAEF", Boolean.TRUE);
                reportShowParameter.setCustomParam("org", orgId);
                reportShowParameter.setCustomParam("datatype", "1");
                reportShowParameter.setCustomParam("beginperiod", periodId);
                reportShowParameter.setCustomParam("endperiod", periodId);
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                reportShowParameter.setOpenStyle(openStyle);
                this.getView().showForm(reportShowParameter);
            }

        }
    }

    /**
     * Queries the bank account by id, keeps only rows whose currency has enable '1', and collects
     * the distinct currency ids; duplicates collapse in the set.
     */
    private Set<Long> getCurrencyByAccountBankId(Object accountBankId) {
        // 根据银行账号获取币别范围
        List<QFilter> qFilterList = new ArrayList<>(2);
        qFilterList.add(new QFilter("id", "=", accountBankId));
        qFilterList.add(new QFilter("currency.fbasedataid.enable", "=", '1'));
        DynamicObjectCollection queryAcctColl = QueryServiceHelper.query("bd_accountbanks", "currency.fbasedataid.id", qFilterList.toArray(new QFilter[0]), null);
        Set<Long> currencyIdSet = new HashSet<>(queryAcctColl.size());
        for (DynamicObject acctObj : queryAcctColl) {
            currencyIdSet.add(acctObj.getLong("currency.fbasedataid.id"));
        }
        return currencyIdSet;
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        // The service configuration is read only while the cache has no "uploadway", so the query
        // runs once per page.
        if(null ==getPageCache().get("uploadway")){
            // queryOne without a filter takes a single configuration row; when none exists a tip
            // is shown and the method returns before any filter defaults are set.
            DynamicObject imageConfig = QueryServiceHelper.queryOne("aef_serviceconfig", "id,serviceip,serviceport,username,password,uploadway,requestway", null);
            if (null == imageConfig) {
                getView().showTipNotification(ResManager.loadKDString("请先配置归档服务器。", "AccElectronicRecordPlugin_33", "fi-aef-formplugin", new Object[0]));
                return;
            }
            String upload = imageConfig.getString("uploadway");
            getPageCache().put("uploadway", upload);
            // The image view button is hidden unless the upload way is "2", the same value
            // beforeCreateListColumns uses to show it.
            if(!"2".equals(getPageCache().get("uploadway"))){
                getView().setVisible(false, "imageview");
            }
        }
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn:commonFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            // The organization default comes first from the "org" parameter passed when the list
            // was opened, then the cached "orgId" overrides it and is removed so it is applied
            // once.
            if (fieldName.startsWith("org.")) {
                FormShowParameter formShow = getView().getFormShowParameter();
                Object org = formShow.getCustomParam("org");
                if (org != null) {
                    commFilter.setDefaultValue(org.toString());
                }
                if(null != getPageCache().get("orgId")){
                    commFilter.setDefaultValue(getPageCache().get("orgId"));
                    getPageCache().remove("orgId");
                }
            } else if(fieldName.startsWith("billtype.")){
                FormShowParameter formShow = getView().getFormShowParameter();
                Object billtype = formShow.getCustomParam("billtype");
                if (billtype != null) {
                    commFilter.setDefaultValue(billtype.toString());
                }
            } else if(fieldName.startsWith("type")){
                String uploadway = getPageCache().get("uploadway");
                if(!"3".equals(uploadway) && !"5".equals(uploadway) && !"6".equals(uploadway)) {
                    List<ComboItem> list = commFilter.getComboItems();
                    list.remove(1);
                    commFilter.setComboItems(list);
                }
            }
        }
    }

    /**
     * Overload of the listener interface method; the FilterContainerInitArgs overload above does
     * the work.
     */
    public void filterContainerInit(FilterContainerInitEvent e) {}

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        if (field.startsWith("org.")) {
            // 数据权限控制,有全组织权限的用户不加限制
            // 没有的按有权限的组织控制范围
            HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
            if(!result.hasAllOrgPerm()) {
                List<Long> orgIds = result.getHasPermOrgs();
                args.addCustomQFilter(new QFilter("id", "in", orgIds));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
    }

}
