/*
 * Drives an accounting-archive form. It defaults the organization, archive scheme, periods and
 * dates, and shows only the fields that fit the chosen scheme's archivetype: finance (for the gl,
 * cas or fa apps), bill, report form or tax. It also narrows each lookup list and starts the
 * archive operation. A click on doarchive checks permission and asks for confirmation;
 * confirmCallBack then turns the form into an OperateOption through getOperateOption and submits a
 * Task running fi_archive on a shared pool. The worker and the page meet only in a distributed
 * cache whose keys start with a per-run pageId held in the page cache; onProgress polls those keys
 * on each progress-bar tick until isFinish is true, then reports and clears them.
 */
package kd.fi.aef.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.ArchiveRangeInfo;
import kd.fi.aef.entity.Task;

/**
 * 会计档案归档插件
 *
 */
public class ArchiveEdit extends AbstractFormPlugin implements ClickListener, ProgresssListener, BeforeF7SelectListener {

    /**
     * Shared with the pool thread: confirmCallBack seeds the run's keys, the task's finally block
     * writes isSuccess and isFinish, and onProgress and removeCache read and delete them. Every
     * key except the plain "pageId" entry is prefixed with the run's pageId.
     */
    private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);
    private static final int THREAD_SIZE = 2;
    /**
     * Static, so every instance of this plugin submits into the same pool of THREAD_SIZE threads;
     * confirmCallBack returns right after submitting and the progress bar takes over.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("fi/aef/ArchiveEdit", THREAD_SIZE);

    /**
     * ORG, ARCHIVEPLAN and BOOKTYPE are model field keys. FINANCE, BILL, REPORTFORM and TAX are
     * archivetype values of a scheme, which choose the visible fields, the lookup filters and the
     * variables getOperateOption writes.
     */
    private static final String ORG = "org";
    private static final String ARCHIVEPLAN = "archiveplan";
    private static final String BOOKTYPE = "booktype";
    private static final String FINANCE = "finance";
    private static final String BILL = "bill";
    private static final String REPORTFORM = "reportform";
    private static final String TAX = "tax";

    /**
     * Option variable used as an error channel: getOperateOption stores the first validation
     * message under it and returns early, and confirmCallBack shows that message and starts
     * nothing when it is present.
     */
    private static final String MSG = "msg";

    /**
     * Binds the form to the same permission item that checkPermission and the org lookup filter
     * use, so opening, listing orgs and archiving are judged by one item.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setPermissionItemId("/=N=NAA4+3V2");
    }

    /**
     * Wires the archive button and progress-bar polling, then the lookup filters. Org and
     * archiveplan get their own lambdas because they must work before a scheme exists, while every
     * other lookup goes through beforeF7Select, which first demands a scheme.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("doarchive");

        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);

        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // Users with rights on every org see the full list; otherwise the list is cut to the
            // orgs permitted for aef_archive under the form's permission item.
            HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
            if (!result.hasAllOrgPerm()) {
                HasPermOrgResult archivePermResult
                    = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "15", "aef", "aef_archive", "/=N=NAA4+3V2");
                qFilters.add(new QFilter("id", "in", archivePermResult.getHasPermOrgs()));
            }
            // Tax schemes list only orgs flagged fistax, which is why propertyChanged and
            // setDefaultValue clear a non-tax org when a tax scheme is chosen.
            DynamicObject plan = (DynamicObject)this.getModel().getValue("archiveplan");
            if (plan != null && TAX.equals(plan.getString("archivetype"))) {
                qFilters.add(new QFilter("fistax", "=", "1"));
            }
        });

        BasedataEdit scheme = this.getControl("archiveplan");
        scheme.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // Only enabled schemes are offered, the same condition setDefaultValue uses when it
            // picks a default scheme.
            qFilters.add(new QFilter("enable", "=", "1"));
            //导出模式下不可选择报表类方案
            if (this.isExport()) {
                qFilters.add(new QFilter("archivetype", "!=", REPORTFORM));
            }
        });

        // The remaining lookups share beforeF7Select, which cancels them until a scheme is chosen
        // and then filters by scheme type and field key.
        BasedataEdit bookTypeBase = this.getView().getControl("booktype");
        bookTypeBase.addBeforeF7SelectListener(this);

        BasedataEdit startperiodBase = this.getView().getControl("startperiod");
        startperiodBase.addBeforeF7SelectListener(this);

        BasedataEdit endperiodBase = this.getView().getControl("endperiod");
        endperiodBase.addBeforeF7SelectListener(this);

        BasedataEdit fadepreuseBase = this.getView().getControl("fadepreuse");
        fadepreuseBase.addBeforeF7SelectListener(this);

        BasedataEdit bcmsceneBase = this.getView().getControl("bcmscene");
        bcmsceneBase.addBeforeF7SelectListener(this);

        BasedataEdit bcmfyBase = this.getView().getControl("bcmfy");
        bcmfyBase.addBeforeF7SelectListener(this);

        BasedataEdit bcmperiodBase = this.getView().getControl("bcmperiod");
        bcmperiodBase.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults come first; the progress counters stay hidden until confirmCallBack calls
        // setPage(false) for a run.
        this.setDefaultValue();
        this.getView().setVisible(Boolean.FALSE, new String[] {"processlable", "leftbrackets", "hasarchievecount", "percent", "allcount", "rightbrackets"});
    }

    /**
     * Reacts to the first entry of the change set only, and returns when its new value is null, so
     * clearing a field never resets the fields that depend on it. The app id comes from the
     * scheme's bill types. For finance schemes it decides whether the asset book (fa) or the
     * ledger or cash book (gl, cas) supplies the default periods.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        DynamicObject archiveScheme = (DynamicObject)this.getModel().getValue("archiveplan");
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            return;
        }
        String appId = this.getAppId(archiveScheme);
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case ORG:
                if (archiveScheme != null) {
                    // For finance schemes a new org means a new book. fa reloads the depreciation
                    // use and periods from the org's asset book; other apps pick the book type
                    // first and then the periods of that book.
                    DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
                    long orgId = org.getLong("id");
                    if (archiveScheme.getString("archivetype").equals(FINANCE)) {
                        if ("fa".equals(appId)) {
                            this.setFa(orgId, false);
                            this.showFaCard();
                        } else {
                            Long bookTypeId = this.getSetBookTypeId(orgId, appId);
                            this.setStartAndEndPeriod(appId, bookTypeId);
                            this.setFinanceFieldVisible(appId);
                        }
                    }
                }
                break;
            case BOOKTYPE:
                // Only the periods are recomputed; the org stays, so the book looked up is the one
                // for the current org and the newly picked type.
                setStartAndEndPeriod(appId, ((DynamicObject) newValue).getLong("id"));
                break;
            case ARCHIVEPLAN:
                if (archiveScheme != null) {
                    DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
                    if (archiveScheme.getString("archivetype").equals(TAX)) {
                        // Moving from a non-tax scheme to a tax scheme clears the org, since the
                        // current org may lack the fistax flag the tax org lookup requires; moving
                        // between tax schemes keeps it.
                        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                        if (oldValue != null && !oldValue.getString("archivetype").equals(TAX)) {
                            this.getModel().setValue("org", "");
                        }
                        this.showTax();
                        this.setDateTax();
                    } else {
                        // Same org defaulting as setDefaultValue: the request's org when the user
                        // may see every org, otherwise that org if permitted or else the first
                        // permitted one. An empty or null permitted list leaves the request's org
                        // in place.
                        if (org == null) {
                            Long orgid = RequestContext.get().getOrgId();
                            HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
                            if (result.hasAllOrgPerm()) {
                                this.getModel().setValue(ORG, orgid);
                            } else {
                                List<Long> orgIds = result.getHasPermOrgs();
                                if (orgIds != null && !orgIds.isEmpty() && !orgIds.contains(orgid)) {
                                    orgid = orgIds.get(0);
                                }
                                this.getModel().setValue(ORG, orgid);
                            }
                        }
                        if (archiveScheme.getString("archivetype").equals(FINANCE)) {
                            // Read again because the branch above may just have set the org.
                            org = (DynamicObject)this.getModel().getValue(ORG);
                            long orgId = org.getLong("id");
                            if ("fa".equals(appId)) {
                                this.setFa(orgId, false);
                                this.showFaCard();
                            } else {
                                Long bookTypeId = this.getSetBookTypeId(orgId,appId);
                                this.setStartAndEndPeriod(appId, bookTypeId);
                                this.setFinanceFieldVisible(appId);
                            }
                        } else if (archiveScheme.getString("archivetype").equals(BILL)) {
                            this.showbill();
                            this.setDaterange();
                        } else if (archiveScheme.getString("archivetype").equals(REPORTFORM)) {
                            this.showreportform();
                        }
                    }
                }
                break;
            case "startperiod":
                // Period order is judged by id. If the end is unset (id 0) or before the new
                // start, it is moved to the start: start id 105 with end id 100 makes the end 105
                // as well.
                if (model.getValue("startperiod") != null && model.getValue("endperiod") != null) {
                    long startPeriod = ((DynamicObject) newValue).getLong("id");
                    long endPeriod = ((DynamicObject) model.getValue("endperiod")).getLong("id");
                    if (endPeriod == 0L || endPeriod < startPeriod) {
                        model.setValue("endperiod", startPeriod);
                    }
                }
                break;
            case "endperiod":
                if (model.getValue("endperiod") != null) {
                    // Mirror of the startperiod rule: with a start set, a start that is 0 or later
                    // than the new end is moved down to the end, so the pair never stays reversed;
                    // with no start, only a tip is shown.
                    long endPeriod = ((DynamicObject) newValue).getLong("id");
                    DynamicObject startPeriodDyn = (DynamicObject) model.getValue("startperiod");
                    if (Objects.isNull(startPeriodDyn)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择开始期间。", "ArchiveEdit_24", "fi-aef-formplugin", new Object[0]));
                        return;
                    }
                    long startPeriod = startPeriodDyn.getLong("id");
                    if (startPeriod == 0L || startPeriod > endPeriod) {
                        model.setValue("startperiod", endPeriod);
                    }
                }
                break;
            // The allowed report periods come from the scene (see getPeriodIds), so periods picked
            // for the old scene are dropped when the scene changes.
            case "bcmscene":
                //清空期间
                model.setValue("bcmperiod",null);
                break;
            default:
                break;
        }

    }

    /**
     * Resolves the aef app's id and asks whether the current user holds the form's permission item
     * on aef_archive; click calls it before any confirmation is shown.
     */
    private boolean checkPermission() {
        String appId = AppMetadataCache.getAppInfo("aef").getId();
        return PermissionServiceHelper.hasSpecificPerm(ContextUtil.getUserId(), appId, "aef_archive", "/=N=NAA4+3V2");
    }

    /**
     * Only the doarchive button starts anything, and only after the permission check and a Yes/No
     * confirmation; the work continues in confirmCallBack under the callback id contentChange.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("doarchive".equals(key)) {
            if (!this.checkPermission()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有会计档案归档的归档操作权限。", "ArchiveEdit_0", "fi-aef-formplugin", new Object[0]));
                return;
            }
            this.getView().showConfirm(ResManager.loadKDString("执行归档后，组织下的数据将上传到档案系统，请确认是否继续？", "ArchiveEdit_40", "fi-aef-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("contentChange"));
        }
    }

    /**
     * On Yes, validates the form, prepares this run's cache keys and submits the archive task. The
     * order matters: the pageId must be in the page cache and its keys seeded before the task is
     * submitted and the bar started, because the worker and onProgress both find the keys through
     * getPageId.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        MessageBoxResult result = evt.getResult();
        if ("contentChange".equals(evt.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(result)) {
                DynamicObject archiveScheme = (DynamicObject)this.getModel().getValue(ARCHIVEPLAN);
                if (archiveScheme == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择归档方案。", "ArchiveEdit_2", "fi-aef-formplugin", new Object[0]));
                    return;
                } else {
                    // All validation happens here, before any cache key or page state changes, so
                    // a rejected form leaves the button enabled and no run half set up.
                    final OperateOption option = getOperateOption(archiveScheme);
                    if (option.containsVariable(MSG)) {
                        this.getView().showTipNotification(option.getVariableValue(MSG));
                        return;
                    }

                    option.setVariableValue("archiveplan", archiveScheme.getString("id"));

                    // A new id per run keeps one run's keys apart from another's; setPage(false)
                    // disables the button for the length of the run and shows the counters.
                    String pageId = Task.createTaskId();
                    this.setPageId(pageId);
                    this.setPage(false);
                    cache.put("pageId", pageId);
                    // Seeding isFinish with false and both counts with 0 means the first progress
                    // ticks show zeros rather than an empty state.
                    cache.put(pageId + "finishedBill", "0");
                    cache.put(pageId + "isFinish", String.valueOf(false));
                    cache.put(pageId + "hasarchievecount", "0");
                    cache.put(pageId + "allcount", "0");
                    DynamicObject orgDyn = (DynamicObject)this.getModel().getValue(ORG);
                    // The org code handed to the run is the uniformsocialcreditcode when filled,
                    // otherwise the org number.
                    if(!StringUtils.isBlank(orgDyn.getString("uniformsocialcreditcode"))){
                        cache.put(pageId + "orgUnionCode", orgDyn.getString("uniformsocialcreditcode"));
                    }else{
                        cache.put(pageId + "orgUnionCode", orgDyn.getString("number"));
                    }
                    // onProgress treats a present exporturl as the export result, so none may
                    // exist for this run before it starts.
                    cache.remove(pageId + "exporturl");
                    // The operation runs on the pool thread and reports back only through the
                    // distributed cache. isSuccess and then isFinish are written once executeOperate
                    // returns or throws (a throw counts as failed), and onProgress polls for them.
                    final Task archive = new Task(pageId, new Runnable() {
                        public void run() {
                            // The run's pageId and the archievePage flag travel to the operation
                            // as option variables; pageId is the prefix of every key onProgress
                            // polls, and getPageId is read here on the pool thread when the task
                            // runs.
                            option.setVariableValue("pageId", getPageId());
                            option.setVariableValue("archievePage", "1");
                            // A new, empty aef_archive object is the only data handed to the
                            // operation; what to archive is described entirely by the option
                            // variables.
                            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("aef_archive");
                            OperationResult result = null;
                            try {
                                result = OperationServiceHelper.executeOperate("fi_archive", "aef_archive",
                                    new DynamicObject[] {data}, option);
                            } finally {
                                cache.put(pageId + "isSuccess", String.valueOf(result != null && result.isSuccess()));
                                cache.put(pageId + "isFinish", String.valueOf(true));
                            }
                        }
                    });
                    // The bar is started after the task is queued; from then on its ticks call
                    // onProgress until stopProgressBar stops it.
                    ArchiveEdit.threadPool.execute(archive);
                    ProgressBar bar = this.getView().getControl("progressbarap");
                    bar.start();
                }
            }
        }
    }

    /**
     * Collects the form into option variables, all as strings, for the chosen archivetype. On the
     * first missing or invalid value it sets MSG and returns at once, so later fields are not
     * checked. For example, a gl finance scheme with a book type but no start period returns with
     * the start-period message and no endperiod variable. Lookup fields are read through their
     * "_id" properties, where 0 means empty.
     */
    private OperateOption getOperateOption(DynamicObject archiveScheme) {
        OperateOption option = OperateOption.create();
        String archivetype = archiveScheme.getString("archivetype");
        option.setVariableValue("archivetype", archivetype);
        if (REPORTFORM.equals(archivetype)) {
            // Report-form runs need no org; scene, fiscal year and at least one period are
            // required, checked in that order.
            Long bcmsceneId = (Long) this.getModel().getValue("bcmscene_id");
            if (bcmsceneId == 0L) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择情景。", "ArchiveEdit_26", "fi-aef-formplugin", new Object[0]));
                return option;
            }
            option.setVariableValue("bcmsceneType", ((DynamicObject)this.getModel().getValue("bcmscene")).getString("number"));
            option.setVariableValue("bcmscene", bcmsceneId.toString());
            Long bcmfyId = (Long) this.getModel().getValue("bcmfy_id");
            if (bcmfyId == 0L) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择财年。", "ArchiveEdit_27", "fi-aef-formplugin", new Object[0]));
                return option;
            }
            option.setVariableValue("bcmfyName", ((DynamicObject)this.getModel().getValue("bcmfy")).getString("name"));
            option.setVariableValue("bcmfy", bcmfyId.toString());
            DynamicObjectCollection bcmperiod = (DynamicObjectCollection)this.getModel().getValue("bcmperiod");
            if (null == bcmperiod || bcmperiod.isEmpty()) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择期间。", "ArchiveEdit_28", "fi-aef-formplugin", new Object[0]));
                return option;
            }
            // Periods are passed as an id-to-name map serialized to Base64, so two selected
            // periods give a two-entry map.
            Map<Long, String> bcmPeriodMap = new HashMap<>(bcmperiod.size());
            for (DynamicObject obj : bcmperiod) {
                DynamicObject data = (DynamicObject)obj.get("fbasedataid");
                bcmPeriodMap.put(data.getLong("id"), data.getString("name"));
            }
            option.setVariableValue("bcmperiod", SerializationUtils.serializeToBase64(bcmPeriodMap));
        } else if (TAX.equals(archivetype)) {
            Long orgId = (Long)this.getModel().getValue("org_id");
            if (orgId == 0L) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择归档组织。", "ArchiveEdit_1", "fi-aef-formplugin", new Object[0]));
                return option;
            }
            option.setVariableValue("org", orgId.toString());
            Date sDate = (Date)this.getModel().getValue("startdate");
            Date eDate = (Date)this.getModel().getValue("enddate");
            String errorMsg = this.taxDateValidator(sDate, eDate);
            if (StringUtils.isNotBlank(errorMsg)) {
                option.setVariableValue(MSG, errorMsg);
                return option;
            }
            option.setVariableValue("startdate", DateUtil.format((Date)this.getModel().getValue("startdate"), "yyyy-MM-dd"));
            option.setVariableValue("enddate", DateUtil.format((Date)this.getModel().getValue("enddate"), "yyyy-MM-dd"));
        } else {
            Long orgId = (Long)this.getModel().getValue("org_id");
            if (orgId == 0L) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择归档组织。", "ArchiveEdit_1", "fi-aef-formplugin", new Object[0]));
                return option;
            }
            option.setVariableValue("org", orgId.toString());
            // Bill runs need a range within one calendar year with start not after end, checked by
            // yearDateDiff.
            if (BILL.equals(archivetype)) {
                Date sDate = (Date)this.getModel().getValue("startdate");
                Date eDate = (Date)this.getModel().getValue("enddate");
                String errorMsg = this.yearDateDiff(sDate, eDate);
                if (StringUtils.isNotBlank(errorMsg)) {
                    option.setVariableValue(MSG, errorMsg);
                    return option;
                }
                option.setVariableValue("startdate", DateUtil.format((Date)this.getModel().getValue("startdate"), "yyyy-MM-dd"));
                option.setVariableValue("enddate", DateUtil.format((Date)this.getModel().getValue("enddate"), "yyyy-MM-dd"));
            } else {
                // Finance runs send the app id and whether it is fa. fa also needs a depreciation
                // use and gl a book type, cas needs neither, and all three need a start and an end
                // period.
                String appId = this.getAppId(archiveScheme);
                boolean isFa = "fa".equals(appId);
                option.setVariableValue("isFa", isFa + "");
                option.setVariableValue("app_id", appId);
                if (isFa) {
                    Long fadepreuseId = (Long)this.getModel().getValue("fadepreuse_id");
                    if (fadepreuseId == 0L) {
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择折旧用途。", "ArchiveEdit_22", "fi-aef-formplugin", new Object[0]));
                        return option;
                    }
                    option.setVariableValue("fadepreuse", fadepreuseId.toString());
                } else if ("gl".equals(appId)) {
                    Long bookTypeId = (Long)this.getModel().getValue("booktype_id");
                    if (bookTypeId == 0L) {
                        option.setVariableValue(MSG, ResManager.loadKDString("请选择账簿类型。", "ArchiveEdit_23", "fi-aef-formplugin", new Object[0]));
                        return option;
                    }
                    option.setVariableValue("booktype", bookTypeId.toString());
                }

                Long startperiodId = (Long)this.getModel().getValue("startperiod_id");
                if (startperiodId == 0L) {
                    option.setVariableValue(MSG, ResManager.loadKDString("请选择开始期间。", "ArchiveEdit_24", "fi-aef-formplugin", new Object[0]));
                    return option;
                }
                option.setVariableValue("startperiod", startperiodId.toString());
                Long endperiod = (Long)this.getModel().getValue("endperiod_id");
                if (endperiod == 0L) {
                    option.setVariableValue(MSG, ResManager.loadKDString("请选择结束期间。", "ArchiveEdit_25", "fi-aef-formplugin", new Object[0]));
                    return option;
                }
                option.setVariableValue("endperiod", endperiod.toString());
            }
        }
        return option;
    }

    /**
     * Takes the app of the first scheme entry whose bill type number is not blank; later entries
     * are not looked at. Returns an empty string for no scheme or no such entry, which every
     * caller treats as neither fa, gl nor cas.
     */
    private String getAppId(DynamicObject archiveScheme) {
        if (Objects.isNull(archiveScheme)) {
            return "";
        }
        DynamicObjectCollection entitys = archiveScheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entitys) {
            String billTypeNumber = entity.getString("billtype.number");
            if (StringUtils.isNotBlank(billTypeNumber)) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billTypeNumber);
                return dataEntityType.getAppId();
            }
        }
        return "";
    }

    /**
     * finish true re-enables the button and hides the counters; false disables the button and
     * shows the counters for the length of a run.
     */
    private void setPage(boolean finish) {
        this.getView().setEnable(Boolean.valueOf(finish), new String[] {"doarchive"});
        this.getView().setVisible(Boolean.valueOf(!finish), new String[] {"processlable", "leftbrackets", "hasarchievecount", "percent", "allcount", "rightbrackets"});
    }

    /**
     * Called on every progress-bar tick; until isFinish is true it only copies the two counts into
     * the labels. Once finished it picks one message. On failure: a partial-success tip when some
     * items were archived, else an error with errorMsg or nothavetemplate. On success: an export
     * result, a success count, a nothing-to-archive tip, or a tip naming nothavetemplate. Then
     * stopProgressBar ends polling and removes the keys, so every read must come before it.
     */
    public void onProgress(ProgressEvent progressEvent) {
        String pageId = this.getPageId();
        boolean isFinish = Boolean.parseBoolean(this.cache.get(pageId + "isFinish"));
        String nothavetemplate = this.cache.get(pageId + "nothavetemplate");
        if (isFinish) {
            // A missing isSuccess reads as success; the worker's finally block writes isSuccess
            // before isFinish, so a finished run normally has it.
            boolean isSuccess = this.cache.get(pageId + "isSuccess") == null || Boolean.parseBoolean(this.cache.get(pageId + "isSuccess"));
            if (!isSuccess) {
                String errorMsg = this.cache.get(pageId + "errorMsg");
                errorMsg = errorMsg == null ? "" : errorMsg;
                String key = pageId + "hasarchievecount";
                String hasarchievecount = this.cache.get(key);
                String allcount = this.cache.get(pageId + "allcount");
                // Example: hasarchievecount "3" and allcount "10" give the partial-success tip
                // with 3, 10 and the error text, shown for 200000 ms. The count must parse as an
                // int.
                if (hasarchievecount != null && Integer.parseInt(hasarchievecount) > 0) {
                    this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("本次归档部分成功,已成功归档%1$s,共%2$s张。错误信息：%3$s",
                            "ArchiveEdit_8", "fi-aef-formplugin", new Object[0]), hasarchievecount, allcount, errorMsg),
                        200000);
                } else {
                    if (StringUtils.isEmpty(nothavetemplate)) {
                        this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("归档失败,%s", "ArchiveEdit_4", "fi-aef-formplugin", new Object[0]), errorMsg));
                    } else {
                        this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("归档失败,%s", "ArchiveEdit_4", "fi-aef-formplugin", new Object[0]), nothavetemplate));
                    }
                }
            } else {
                String key = pageId + "hasarchievecount";
                String hasarchievecount = this.cache.get(key);
                // A count of null or "0" means the run found nothing, and the nothing-to-archive
                // tip replaces the success count.
                if (StringUtils.isEmpty(nothavetemplate)) {
                    if (hasarchievecount != null && !"0".equals(hasarchievecount)) {
                        // In export mode success is judged by the exporturl key. An empty value
                        // means nothing was exported; otherwise the URL is opened through openUrl
                        // and a success notice follows.
                        if (this.isExport()) {
                            String exportUrl = this.cache.get(pageId + "exporturl");
                            if (StringUtils.isEmpty(exportUrl)) {
                                this.getView()
                                    .showTipNotification(
                                        ResManager.loadKDString("暂无需要导出的数据。", "ArchiveEdit_18",
                                            "fi-ai-formplugin", new Object[0]),
                                        20000);
                            } else {
                                this.getView().openUrl(exportUrl);
                                this.getView()
                                    .showSuccessNotification(
                                        ResManager.loadKDString("导出成功。", "ArchiveEdit_14", "fi-ai-formplugin",
                                            new Object[0]),
                                        5000);
                            }
                        } else {
                            this.getView().showSuccessNotification(String.format(
                                ResManager.loadKDString("归档成功%s张。", "ArchiveEdit_10", "fi-aef-formplugin", new Object[0]),
                                hasarchievecount), 600000);
                        }
                    } else {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("暂无需要归档的数据。", "ArchiveEdit_9", "fi-aef-formplugin", new Object[0]), 30000);
                    }
                } else {
                    // A nothavetemplate text after a successful run is reported together with the
                    // count, or as an export failure in export mode; a missing count shows as 0.
                    if (this.isExport()) {
                        this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("导出失败,%s。", "ArchiveEdit_17", "fi-aef-formplugin", new Object[0]), nothavetemplate),
                            60000);
                    } else {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("归档成功%1$s张,%2$s", "ArchiveEdit_11",
                            "fi-aef-formplugin", new Object[0]), hasarchievecount == null ? "0" : hasarchievecount, nothavetemplate),
                                60000);
                    }
                }
            }
            this.stopProgressBar();
        } else {
            // The labels show the counts as last written to the cache; confirmCallBack seeded both
            // as 0.
            Label archivedCountLabel = this.getControl("hasarchievecount");
            Label allCountLabel = this.getControl("allcount");
            archivedCountLabel.setText(this.cache.get(pageId + "hasarchievecount"));
            allCountLabel.setText(this.cache.get(pageId + "allcount"));
        }
    }

    /**
     * Ends a run on the page: stops polling, deletes the run's cache keys, resets both counters to
     * 0 and re-enables the button. Only onProgress calls it, once isFinish is true.
     */
    private void stopProgressBar() {
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.stop();
        this.removeCache();
        Label archivedCountLabel = this.getControl("hasarchievecount");
        Label allCountLabel = this.getControl("allcount");
        archivedCountLabel.setText("0");
        allCountLabel.setText("0");
        this.setPage(true);
    }

    /**
     * Deletes the keys of the current run, then the page-cache pageId itself. That removal must
     * come last because getPageId supplies the prefix of every key removed before it; afterwards
     * getPageId no longer finds an id until the next run.
     */
    private void removeCache() {
        String pageId = this.getPageId();
        this.cache.remove(pageId + "isFinish");
        this.cache.remove(pageId + "isSuccess");
        this.cache.remove(pageId + "hasarchievecount");
        this.cache.remove(pageId + "allcount");
        this.cache.remove(pageId + "errorMsg");
        this.cache.remove(pageId + "finishedBill");
        this.cache.remove(pageId + "exporturl");
        this.cache.remove(pageId + "orgUnionCode");
        this.getPageCache().remove("pageId");
    }

    /**
     * Export mode comes from the exportvat system parameter, default false. It hides report-form
     * schemes from the scheme lookup and switches onProgress to export messages.
     */
    private boolean isExport() {
        return SysParamConfig.getBoolean("exportvat", false);
    }

    /**
     * When the controlperiodselect parameter is true (the default), the period lookups stop before
     * the book's current period; when false they only have a lower bound.
     */
    private boolean isControlPeriodSelect() {
        return SysParamConfig.getBoolean("controlperiodselect", true);
    }

    /**
     * The current run's id, written by setPageId in confirmCallBack and removed by removeCache.
     */
    private String getPageId() {
        return this.getPageCache().get("pageId");
    }

    /**
     * Rebuilds a data entity from the string under "DataEntity" in the page cache, using the
     * model's entity type; returns null when that entry is empty.
     */
    private DynamicObject getDataEntity() {
        String value = this.getPageCache().get("DataEntity");
        if (!StringUtil.isEmpty(value)) {
            return (DynamicObject)DataEntitySerializer.deSerializerFromString(value, this.getModel().getDataEntityType());
        } else {
            return null;
        }
    }

    /**
     * Sets the org the way propertyChanged does, but shows a tip and leaves the org empty when the
     * user has no permitted org. It then loads every enabled scheme and picks one by type: a gl
     * finance scheme first, else an fa finance scheme, else bill, report form or tax, laying out
     * the fields to match. Schemes sit in a HashMap, so among several of one kind the pick follows
     * map iteration order, not load order.
     */
    private void setDefaultValue() {
        Long orgId = RequestContext.get().getOrgId();
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(ContextUtil.getUserId());
        if (result.hasAllOrgPerm()) {
            this.getModel().setValue(ORG, orgId);
        } else {
            List<Long> orgIds = result.getHasPermOrgs();
            if (orgIds != null && !orgIds.isEmpty()) {
                if (!orgIds.contains(orgId)) {
                    orgId = orgIds.get(0);
                }
                this.getModel().setValue(ORG, orgId);
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("当前登录用户没有有权限的组织。", "ArchiveEdit_31", "fi-aef-formplugin", new Object[0]));
            }
        }
        DynamicObject[] schemes = BusinessDataServiceHelper.load("aef_archivescheme", "id,archivetype,entryentity.billtype",
            (new QFilter("enable", "=", "1")).toArray());
        Map<DynamicObject, String> schemesMap = new HashMap<>(16);
        for (DynamicObject scheme : schemes) {
            schemesMap.put(scheme, scheme.getString("archivetype"));
        }
        // With no enabled scheme, or none of the known types, the gl finance layout is shown with
        // no scheme selected.
        if (schemes.length == 0) {
            this.setFinanceFieldVisible("gl");
        } else if (schemesMap.containsValue(FINANCE)) {
            // The gl book type is chosen and written to the booktype field before it is known
            // whether a gl finance scheme exists.
            Long bookTypeId = this.getSetBookTypeId(orgId, "gl");
            for (Map.Entry<DynamicObject, String> ent : schemesMap.entrySet()) {
                String appId = this.getAppId(ent.getKey());
                if ("gl".equals(appId) && ent.getValue().equals(FINANCE)) {
                    this.setFinanceFieldVisible("gl");
                    this.setStartAndEndPeriod("gl", bookTypeId);
                    this.getModel().setValue(ARCHIVEPLAN, ent.getKey().get("id"));
                    break;
                }
            }
            // The fa search runs only when no gl finance scheme was set. setFa is told this is the
            // first load, so it stays silent when the asset book has no closed period.
            if (this.getModel().getValue(ARCHIVEPLAN) == null) {
                for (Map.Entry<DynamicObject, String> ent : schemesMap.entrySet()) {
                    if ("fa".equals(this.getAppId(ent.getKey())) && ent.getValue().equals(FINANCE)) {
                        this.showFaCard();
                        this.setFa(orgId, true);
                        this.getModel().setValue(ARCHIVEPLAN, ent.getKey().get("id"));
                        break;
                    }
                }
            }
        } else if (schemesMap.containsValue(BILL)) {
            for (Map.Entry<DynamicObject, String> ent : schemesMap.entrySet()) {
                if (ent.getValue().equals(BILL)) {
                    this.showbill();
                    this.setDaterange();
                    this.getModel().setValue(ARCHIVEPLAN, ent.getKey().get("id"));
                    break;
                }
            }
            this.showbill();
            this.setDaterange();
        } else if (schemesMap.containsValue(REPORTFORM)) {
            for (Map.Entry<DynamicObject, String> ent : schemesMap.entrySet()) {
                if (ent.getValue().equals(REPORTFORM)) {
                    this.showreportform();
                    this.getModel().setValue(ARCHIVEPLAN, ent.getKey().get("id"));
                    break;
                }
            }
        } else if (schemesMap.containsValue(TAX)) {
            for (Map.Entry<DynamicObject, String> ent : schemesMap.entrySet()) {
                if (ent.getValue().equals(TAX)) {
                    DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
                    // Mirrors the fistax filter of the org lookup: a default org without the flag
                    // is cleared rather than kept for a tax scheme.
                    if (org != null && !org.getBoolean("fistax")) {
                        this.getModel().setValue(ORG, null);
                    }
                    this.showTax();
                    this.getModel().setValue(ARCHIVEPLAN, ent.getKey().get("id"));
                    break;
                }
            }
        } else {
            this.setFinanceFieldVisible("gl");
        }
    }

    /**
     * For gl, picks the org's book type, writes it into booktype and returns it. For cas, nothing
     * is written; it returns the periodtype of the org's finished cash-management init record,
     * which getBook later uses as a periodtype filter. Any other app, or no book, gives null.
     */
    private Long getSetBookTypeId(long orgId, String appId) {
        QFilter orgQFilter = new QFilter("org", "=", orgId);
        Long bookTypeId = null;
        if ("gl".equals(appId)) {
            bookTypeId = getGLAccountBookTypeId(orgQFilter);
            this.getModel().setValue(BOOKTYPE, bookTypeId);
        } else if ("cas".equals(appId)) {
            DynamicObject book = this.getBook(orgId, null, appId);
            if(Objects.nonNull(book) && Objects.nonNull(book.get("periodtype"))){
                return book.getLong("periodtype");
            }

        }
        return bookTypeId;
    }

    /**
     * Prefers the book type of a book whose accounttype is "1"; among several such rows the last
     * one read wins, and with none the first row's type is used. Example: rows of types 11
     * (accounttype 0) and 12 (accounttype 1) give 12. An org without books gives null.
     */
    private Long getGLAccountBookTypeId(QFilter orgQFilter) {
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype.id,bookstype.name, bookstype.accounttype",
            new QFilter[] {orgQFilter});
        if (books != null && books.size() > 0) {
            Map<String, Long> bookMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : books) {
                if ("1".equals(dynamicObject.getString("bookstype.accounttype"))) {
                    bookMap.put("mainbook", dynamicObject.getLong("bookstype.id"));
                }
            }
            if (bookMap.containsKey("mainbook")) {
                return bookMap.get("mainbook");
            } else {
                return books.get(0).getLong("bookstype.id");
            }
        }
        return null;
    }

    /**
     * With no org, an app other than gl or cas, or no usable book, the map has no entries, so both
     * fields are set to null and cleared.
     */
    private void setStartAndEndPeriod(String appId, Long bookTypeId) {
        //开始、结束期间默认值为账簿当前期间的前一期
        DynamicObject orgDynObj = (DynamicObject)this.getModel().getValue(ORG);
        Map<String, Long> periodMap = new HashMap<>(2);
        if (Objects.nonNull(orgDynObj)) {
            periodMap = getStartAndEndPeriodMap(appId, orgDynObj, bookTypeId);
        }
        getModel().setValue("startperiod", periodMap.get("startperiod"));
        getModel().setValue("endperiod", periodMap.get("endperiod"));
    }

    /**
     * A book whose current period is 0 or still equals its start period has no closed period yet,
     * so both values are null. Otherwise both become the previous period: start id 201 and current
     * id 204 yield the highest id below 204 of the same type, say 203, for start and end. gl reads
     * curperiod, cas reads currentperiod; if no earlier period exists the map stays empty.
     */
    private Map<String, Long> getStartAndEndPeriodMap(String appId, DynamicObject orgDynObj, Long bookTypeId) {
        Map<String, Long> result = new HashMap<>(2);
        DynamicObject bookDynObj = getBook(orgDynObj.getLong("id"), bookTypeId, appId);
        if ("gl".equals(appId)) {
            if (bookDynObj == null || bookDynObj.getLong("curperiod") == 0L || bookDynObj.getLong("curperiod") == bookDynObj.getLong("startperiod")) {
                result.put("startperiod", null);
                result.put("endperiod", null);
            } else {
                DynamicObject beforePeriod = this.getPreviousPeriod(bookDynObj.get("curperiod"), appId);
                if (null != beforePeriod) {
                    result.put("startperiod", beforePeriod.getLong("id"));
                    result.put("endperiod", beforePeriod.getLong("id"));
                }
            }
        } else if ("cas".equals(appId)) {
            if (bookDynObj == null || bookDynObj.getLong("currentperiod") == 0L || bookDynObj.getLong("currentperiod") == bookDynObj.getLong("startperiod")) {
                result.put("startperiod", null);
                result.put("endperiod", null);
            } else {
                DynamicObject beforePeriod = this.getPreviousPeriod(bookDynObj.get("currentperiod"), appId);
                if (null != beforePeriod) {
                    result.put("startperiod", beforePeriod.getLong("id"));
                    result.put("endperiod", beforePeriod.getLong("id"));
                }
            }
        }

        return result;
    }

    /**
     * Reads one asset book of the org, filtered by org only. When it has a closed period, sets its
     * depreciation use and uses the previous period as both start and end. Otherwise, unless this
     * is the first load from setDefaultValue, it shows a no-data tip and clears both periods; on
     * the first load the fields are left as they are.
     */
    private void setFa(long orgid, boolean isFirst) {
        QFilter filter = new QFilter("org", "=", orgid);
        DynamicObject assetbook =
            QueryServiceHelper.queryOne("fa_assetbook", "id,depreuse,curperiod,startperiod", new QFilter[] {filter});
        if (assetbook != null && assetbook.getLong("curperiod") != 0L && assetbook.getLong("curperiod") != assetbook.getLong("startperiod")) {
            this.getModel().setValue("fadepreuse", assetbook.get("depreuse"));
            DynamicObject beforeperiod = this.getPreviousPeriod(assetbook.get("curperiod"), "fa");
            if (null != beforeperiod) {
                this.getModel().setValue("startperiod", beforeperiod.getLong("id"));
                this.getModel().setValue("endperiod", beforeperiod.getLong("id"));
            }
        } else if (!isFirst) {
            this.getView().showTipNotification(
                ResManager.loadKDString("该组织资产账簿暂无需要归档的数据。", "ArchiveEdit_13", "fi-aef-formplugin", new Object[0]));
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        }
    }

    /**
     * Shared lookup handler for booktype, the periods, fadepreuse and the bcm fields; without a
     * scheme every lookup is cancelled with a tip. Finance schemes also need an org and are
     * filtered by app: fa by asset book, gl by ledger book and book type, cas by cash init record.
     * Report-form schemes filter the bcm fields by the scheme's model; tax schemes add nothing
     * here.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit)e.getSource();
        ListShowParameter f7List = (ListShowParameter)e.getFormShowParameter();
        DynamicObject archiveScheme = (DynamicObject)this.getModel().getValue("archiveplan");
        if (archiveScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择归档方案。", "ArchiveEdit_2", "fi-aef-formplugin", new Object[0]));
            e.setCancel(true);
        } else if (archiveScheme.getString("archivetype").equals(FINANCE)) {
            DynamicObject orgDynObj = (DynamicObject)this.getModel().getValue(ORG);
            if (orgDynObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择归档组织。", "ArchiveEdit_1", "fi-aef-formplugin", new Object[0]));
                e.setCancel(true);
            } else {
                String appId = this.getAppId(archiveScheme);
                boolean isControlPeriodSelect = this.isControlPeriodSelect();
                if ("fa".equals(appId)) {
                    QFilter orgFilter = new QFilter("org", "=", orgDynObj.getLong("id"));

                    // Called for every lookup key under fa, but it sets filters only when the key
                    // is fadepreuse.
                    this.setFaDepreUseF7(baseData, f7List, orgFilter);

                    if ("startperiod".equals(baseData.getKey()) || "endperiod".equals(baseData.getKey())) {
                        this.setFaStartAndEndPeriodF7(e, f7List, orgFilter, isControlPeriodSelect);

                    }
                } else {
                    if (BOOKTYPE.equals(baseData.getKey()) && "gl".equals(appId)) {
                        setGlBookTypeF7(e, f7List, orgDynObj);

                    }
                    if ("startperiod".equals(baseData.getKey()) || "endperiod".equals(baseData.getKey())) {
                        if ("gl".equals(appId)) {
                            // The gl period list depends on the chosen book, so a book type is
                            // required first.
                            DynamicObject bookTypeDynObj = (DynamicObject)this.getModel().getValue(BOOKTYPE);
                            if (bookTypeDynObj == null) {
                                this.getView().showTipNotification(
                                    ResManager.loadKDString("请选择账簿类型。", "ArchiveEdit_16", "fi-aef-formplugin", new Object[0]));
                                e.setCancel(true);
                                return;
                            }
                            setGlStartAndEndPeriodF7(f7List, orgDynObj, bookTypeDynObj, isControlPeriodSelect);
                        } else if ("cas".equals(appId)) {
                            setCasStartAndEndPeriodF7(f7List, orgDynObj, isControlPeriodSelect);
                        }
                    }
                }
            }
        } else {
            if (archiveScheme.getString("archivetype").equals(REPORTFORM)) {
                // Fiscal years, scenes and periods are all limited to enabled leaf members of the
                // scheme's model; modelId is 0 when the scheme stores none.
                if ("bcmfy".equals(baseData.getKey()) || "bcmscene".equals(baseData.getKey()) || "bcmperiod".equals(baseData.getKey())) {
                    List<QFilter> filters = new ArrayList<>(4);
                    //当前方案关联的财务报表模型
                    Long schemeId = archiveScheme.getLong("id");
                    Long modelId = getModelIdByScheme(schemeId);
                    filters.add(new QFilter("model", "=", modelId));// 模型
                    filters.add(new QFilter("enable", "=", "1"));// 启用
                    filters.add(new QFilter("isleaf", "=", true));// 是否明细

                    if ("bcmfy".equals(baseData.getKey())) {
                        filters.add(new QFilter("aggoprt", "=", "1"));// 合并逻辑
                    }
                    if ("bcmscene".equals(baseData.getKey())) {
                        filters.add(new QFilter("number", "in", Arrays.asList("MRpt", "QRpt", "ARpt"))); //财务月报、季报、年报
                    }
                    if ("bcmperiod".equals(baseData.getKey())) {
                        IDataModel model = this.getModel();
                        DynamicObject bcmscene = (DynamicObject)model.getValue("bcmscene");
                        // Without a scene it shows a tip and returns before setting any filter,
                        // and without cancelling the event.
                        if (null == bcmscene) {
                            this.getView().showTipNotification(
                                ResManager.loadKDString("请先选择情景。", "ArchiveEdit_12", "fi-aef-formplugin", new Object[0]));
                            return;
                        }
                        // Only periods attached to the chosen scene are offered, the same set
                        // showreportform picks its default from.
                        List<Long> periodIds = getPeriodIds(modelId, bcmscene.getLong("id"));
                        // 获取 期间
                        filters.add(new QFilter("id", "in", periodIds));

                    }
                    f7List.getListFilterParameter().setQFilters(filters);
                }
            } else if(archiveScheme.getString("archivetype").equals(TAX)){
            }
        }
    }

    /**
     * Offers non-adjustment periods of the cash init record's period type, from its start period
     * on and, when period control is on, before its current period: start 100 and current 112
     * allow ids 100 to 111. A missing record, or one whose current period is 0 or equal to its
     * start, gets an id = 0 filter in place of those bounds.
     */
    private void setCasStartAndEndPeriodF7(ListShowParameter f7List, DynamicObject orgDynObj, boolean isControlPeriodSelect) {
        long orgId = orgDynObj.getLong("id");
        DynamicObject bookDynObj = getBook(orgId, null, "cas");
        List<QFilter> qFilterList = new ArrayList<>(3);
        QFilter notAdjustPeriod = new QFilter("isadjustperiod", "=", false);
        qFilterList.add(notAdjustPeriod);
        if (Objects.nonNull(bookDynObj) && bookDynObj.getLong("currentperiod") != 0L
            && bookDynObj.getLong("currentperiod") != bookDynObj.getLong("startperiod")) {
            QFilter periodTypeQFilter = new QFilter("periodtype", "=", bookDynObj.get("periodtype"));
            qFilterList.add(periodTypeQFilter);
            QFilter startPeriodQFilter = new QFilter("id", ">=", bookDynObj.get("startperiod"));
            qFilterList.add(startPeriodQFilter);
            if (isControlPeriodSelect) {
                QFilter endPeriodQFilter = new QFilter("id", "<", bookDynObj.get("currentperiod"));
                qFilterList.add(endPeriodQFilter);
            }
            f7List.getListFilterParameter().setQFilters(qFilterList);
        } else {
            QFilter qFilter = new QFilter("id", "=", 0L);
            qFilterList.add(qFilter);
            f7List.getListFilterParameter().setQFilters(qFilterList);
        }
    }

    /**
     * Same bounds as the cas list but over the gl book for the chosen org and book type.
     * Adjustment periods are not excluded, matching getPreviousPeriod, which also keeps them for
     * gl.
     */
    private void setGlStartAndEndPeriodF7(ListShowParameter f7List, DynamicObject orgDynObj, DynamicObject bookTypeDynObj, boolean isControlPeriodSelect) {
        DynamicObject bookDynObj = getBook(orgDynObj.getLong("id"), bookTypeDynObj.getLong("id"), "gl");
        List<QFilter> filters = new ArrayList<>(3);
        if (bookDynObj == null || bookDynObj.getLong("curperiod") == 0L || bookDynObj.getLong("curperiod") == bookDynObj.getLong("startperiod")) {
            QFilter qFilter = new QFilter("id", "=", 0L);
            filters.add(qFilter);
            f7List.getListFilterParameter().setQFilters(filters);
        } else {
            QFilter periodTypeQFilter = new QFilter("periodtype", "=", bookDynObj.get("periodtype"));
            QFilter startPeriodQFilter = new QFilter("id", ">=", bookDynObj.get("startperiod"));
            filters.add(periodTypeQFilter);
            filters.add(startPeriodQFilter);
            if (isControlPeriodSelect) {
                QFilter endPeriodQFilter = new QFilter("id", "<", bookDynObj.get("curperiod"));
                filters.add(endPeriodQFilter);
            }
            f7List.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * Offers only the book types the org has ledger books for; an org with none gets a tip and the
     * lookup is cancelled.
     */
    private void setGlBookTypeF7(BeforeF7SelectEvent e, ListShowParameter f7List, DynamicObject orgDynObj) {
        //账簿类型根据已有账簿过滤
        QFilter orgQFilter = new QFilter("org", "=", orgDynObj.getLong("id"));
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype.id,bookstype.name", new QFilter[] {orgQFilter});
        List<Long> bookIdList = new ArrayList<>(16);
        if (books != null && books.size() > 0) {
            for (DynamicObject dynamicObject : books) {
                bookIdList.add(dynamicObject.getLong("bookstype.id"));
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", bookIdList));
            f7List.getListFilterParameter().setQFilters(filters);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该组织暂无账簿。", "ArchiveEdit_21", "fi-aef-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * The asset book is found by org and depreciation use, so a depreciation use must be chosen
     * first. Its closed periods are offered: non-adjustment periods of its type from the start
     * period on, and before the current period when period control is on. A book with no closed
     * period cancels the lookup with a tip, the same test setFa uses.
     */
    private void setFaStartAndEndPeriodF7(BeforeF7SelectEvent e, ListShowParameter f7List, QFilter orgFilter, boolean isControlPeriodSelect) {
        //开始、结束期间根据折旧用途过滤
        DynamicObject faDepreUseDynObj = (DynamicObject)this.getModel().getValue("fadepreuse");
        if (faDepreUseDynObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择折旧用途。", "ArchiveEdit_33", "fi-aef-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        QFilter depreUseQFilter = new QFilter("depreuse", "=", faDepreUseDynObj.getLong("id"));
        DynamicObject assetBookDynObj = QueryServiceHelper.queryOne("fa_assetbook", "id,depreuse,startperiod,periodtype,curperiod",
            new QFilter[] {orgFilter, depreUseQFilter});
        if (assetBookDynObj == null || assetBookDynObj.getLong("curperiod") == 0L
            || assetBookDynObj.getLong("curperiod") == assetBookDynObj.getLong("startperiod")) {
            this.getView().showTipNotification(
                ResManager.loadKDString("该组织资产账簿暂无需要归档的数据。", "ArchiveEdit_13", "fi-aef-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            List<QFilter> filters = new ArrayList<>();
            QFilter notAdjustPeriod = new QFilter("isadjustperiod", "=", false);
            QFilter periodTypeQFilter = new QFilter("periodtype", "=", assetBookDynObj.get("periodtype"));
            QFilter startPeriodQFilter = new QFilter("id", ">=", assetBookDynObj.get("startperiod"));
            filters.add(notAdjustPeriod);
            filters.add(periodTypeQFilter);
            filters.add(startPeriodQFilter);
            if (isControlPeriodSelect) {
                QFilter endPeriodQFilter = new QFilter("id", "<", assetBookDynObj.get("curperiod"));
                filters.add(endPeriodQFilter);
            }

            f7List.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * Collects the depreciation uses of all asset books of the org; the fadepreuse lookup then
     * offers the enabled ones among them, so an org without asset books gets an empty id list.
     */
    private void setFaDepreUseF7(BasedataEdit baseData, ListShowParameter f7List, QFilter orgFilter) {
        DynamicObjectCollection assetbooks = QueryServiceHelper.query("fa_assetbook", "id,depreuse,curperiod", new QFilter[] {orgFilter});
        List<Long> depreuses = new ArrayList<>(16);
        for (DynamicObject dynamicObject : assetbooks) {
            depreuses.add(dynamicObject.getLong("depreuse"));
        }
        if ("fadepreuse".equals(baseData.getKey())) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("id", "in", depreuses));
            f7List.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * Loads the scene member for the model and scene id and returns the ids of its scene periods,
     * skipping empty entries. A missing scene or an empty collection gives an empty list, never
     * null.
     */
    public static List<Long> getPeriodIds(long modelId, long scenarioId) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("id", "=", scenarioId));

        DynamicObject dy =
            BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", filters.toArray(new QFilter[0]));
        List<Long> periodIds = new ArrayList<>();
        if (dy != null) {
            DynamicObjectCollection coll = dy.getDynamicObjectCollection("sceneperiod");
            if (coll != null && !coll.isEmpty()) {
                coll.forEach(p -> {
                    DynamicObject period = p.getDynamicObject("fbasedataid");
                    if (period != null) {
                        periodIds.add(period.getLong("id"));
                    }
                });
            }
        }
        return periodIds;
    }

    /**
     * Same lookup as getPeriodIds, but returns the raw scene-period collection, or null when the
     * scene is not found.
     */
    public static DynamicObjectCollection getScenePeriod(long modelId, long scenarioId) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("id", "=", scenarioId));

        DynamicObject dy =
            BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", filters.toArray(new QFilter[0]));
        if (dy == null) {
            return null;
        }
        return dy.getDynamicObjectCollection("sceneperiod");
    }

    /**
     * Stores the run id that getPageId, the worker and removeCache all read.
     */
    private void setPageId(String pageId) {
        this.getPageCache().put("pageId", pageId);
    }

    /**
     * Finance layout: hides the fa, bill and report-form fields and shows scheme, org, book type
     * and both periods. cas has no book type, so for cas that field moves from the shown set to
     * the hidden set.
     */
    private void setFinanceFieldVisible(String appId) {
        Set<String> noVisibleSet = new HashSet<>(5);
        noVisibleSet.add("fadepreuse");
        noVisibleSet.add("daterange");
        noVisibleSet.add("bcmscene");
        noVisibleSet.add("bcmfy");
        noVisibleSet.add("bcmperiod");
        Set<String> visibleSet = new HashSet<>(5);
        visibleSet.add(ARCHIVEPLAN);
        visibleSet.add(ORG);
        visibleSet.add(BOOKTYPE);
        visibleSet.add("startperiod");
        visibleSet.add("endperiod");
        if ("cas".equals(appId)) {
            noVisibleSet.add(BOOKTYPE);
            visibleSet.remove(BOOKTYPE);
        }
        this.getView().setVisible(Boolean.FALSE, noVisibleSet.toArray(new String[0]));
        this.getView().setVisible(Boolean.TRUE, visibleSet.toArray(new String[0]));
    }

    /**
     * Bill layout: date range with scheme and org; book, period, fa and report-form fields hidden.
     */
    private void showbill() {
        this.getView().setVisible(false, new String[] {"booktype", "startperiod", "endperiod", "fadepreuse", "bcmscene", "bcmfy","bcmperiod"});
        this.getView().setVisible(true, new String[] {ARCHIVEPLAN, ORG, "daterange"});
    }

    /**
     * Tax uses the same field layout as bill; the two differ in the default dates and in how
     * getOperateOption validates the range.
     */
    private void showTax(){
        this.getView().setVisible(false, new String[] {"booktype", "startperiod", "endperiod", "fadepreuse", "bcmscene", "bcmfy", "bcmperiod"});
        this.getView().setVisible(true, new String[] {ARCHIVEPLAN, ORG, "daterange"});

    }

    /**
     * Report-form layout and defaults, among enabled leaf members of the scheme's model. The
     * fiscal year is the highest-numbered one with aggoprt 1, the scene the lowest-numbered of
     * MRpt, QRpt and ARpt, and the period the highest-numbered of that scene's periods. Scene and
     * year are written even when null, which clears them; the period is written only when found.
     * Org, book, period, date and fa fields are hidden.
     */
    private void showreportform() {
        IDataModel model = this.getModel();
        Long fyId = null;
        Long sceneId = null;
        Long periodId = null;
        //当前方案关联的财务报表模型
        DynamicObject archiveScheme = (DynamicObject)model.getValue("archiveplan");
        if (null != archiveScheme) {
            Long schemeId = archiveScheme.getLong("id");
            Long modelId = getModelIdByScheme(schemeId);
            if (null != modelId && modelId != 0L) {
                List<QFilter> filters = new ArrayList<>(3);
                filters.add(new QFilter("model", "=", modelId));// 模型
                filters.add(new QFilter("enable", "=", "1"));// 启用
                filters.add(new QFilter("isleaf", "=", true));// 是否明细

                // 获取财年
                List<QFilter> fyFilters = new ArrayList<>(filters);
                fyFilters.add(new QFilter("aggoprt", "=", "1"));// 合并逻辑
                // Each query asks for one row in the given order and closes its DataSet when the
                // block ends.
                try (DataSet fyDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_fymembertree", "id",
                        fyFilters.toArray(new QFilter[0]), "number desc", 1)) {
                    if(null != fyDataSet && fyDataSet.hasNext()){
                        fyId = fyDataSet.next().getLong("id");
                    }
                }
                // 获取 场景
                List<QFilter> sceneFilters = new ArrayList<>(filters);
                sceneFilters.add(new QFilter("number", "in", Arrays.asList("MRpt", "QRpt", "ARpt"))); //财务月报、季报、年报
                try (DataSet sceneDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_scenemembertree", "id",
                        sceneFilters.toArray(new QFilter[0]), "number", 1)) {
                    if(null != sceneDataSet && sceneDataSet.hasNext()){
                         sceneId = sceneDataSet.next().getLong("id");
                    }
                }
                // 获取 期间
                if (null != sceneId) {
                    List<Long> periodIds = getPeriodIds(modelId, sceneId);
                    List<QFilter> periodFilters = new ArrayList<>(filters);
                    periodFilters.add(new QFilter("id", "in", periodIds));
                    try (DataSet periodDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_periodmembertree", "id",
                            periodFilters.toArray(new QFilter[0]), "number desc", 1)) {
                        if(null != periodDataSet && periodDataSet.hasNext()){
                            periodId = periodDataSet.next().getLong("id");
                        }
                    }
                }
            }
        }

        model.setValue("bcmscene", sceneId);
        model.setValue("bcmfy", fyId);
        if (null != periodId) {
            model.setValue("bcmperiod", new Long[] {periodId});
        }
        this.getView().setVisible(false, new String[] {"org", "booktype", "startperiod", "endperiod", "daterange", "fadepreuse"});
        this.getView().setVisible(true, new String[] {ARCHIVEPLAN, "bcmscene", "bcmfy", "bcmperiod"});
    }

    /**
     * 获取关联的模型id
     *
     * @param schemeId 归档方案id
     */
    private Long getModelIdByScheme(Long schemeId) {
        // Only the first entry's JSON is read. A missing scheme, an empty entry list or a blank
        // tag gives 0, which showreportform treats as no model.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "aef_archivescheme", "entryentity.largesamplejson_tag");
        if (null != scheme) {
            DynamicObjectCollection archiveSchemeEntry = scheme.getDynamicObjectCollection("entryentity");
            if (!archiveSchemeEntry.isEmpty()) {
                String largesamplejsonTag = archiveSchemeEntry.get(0).getString("largesamplejson_tag");
                if (StringUtils.isNotBlank(largesamplejsonTag)) {
                    ArchiveRangeInfo info = SerializationUtils.fromJsonString(largesamplejsonTag, ArchiveRangeInfo.class);
                    return info.getModelId();
                }
            }
        }
        return 0L;
    }

    /**
     * fa layout: depreciation use and periods shown; book type, date range and report-form fields
     * hidden.
     */
    private void showFaCard() {
        this.getView().setVisible(false, new String[] {"booktype", "daterange", "bcmscene", "bcmfy", "bcmperiod"});
        this.getView().setVisible(true, new String[] {ARCHIVEPLAN, ORG, "fadepreuse", "startperiod", "endperiod"});
    }

    /**
     * Default bill range: end is now, and start is the same moment one month earlier, so both
     * carry the current time of day.
     */
    private void setDaterange() {
        Date now = new Date();
        this.getModel().setValue("enddate", now);
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        // The range is one month back to today. Day-of-month overflow is clamped: from the 31st
        // into a 30-day month gives the 30th.
        c.add(Calendar.MONTH, -1);
        Date startDate = c.getTime();
        this.getModel().setValue("startdate", startDate);
    }

    /**
     * Default tax range is the whole previous calendar month, day 1 to its last day, which is what
     * taxDateValidator accepts; run in January it gives December of the previous year. Both dates
     * keep the current time of day.
     */
    private void setDateTax(){
        // 获取当前日期
        Calendar calendar = Calendar.getInstance();
        // 获取上月日期
        calendar.add(Calendar.MONTH, -1);
        // 一号
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        this.getModel().setValue("startdate", calendar.getTime());
        // 上月最后一天
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));
        this.getModel().setValue("enddate", calendar.getTime());
    }

    /**
     * Returns null when the range is valid, else the message to show. Nulls are reported first,
     * then a year mismatch, then a reversed order, so a reversed range spanning two years gets the
     * year message. Years are compared as yyyy text in the default time zone.
     */
    public String yearDateDiff(Date start, Date end) {
        if (null != start && null != end) {
            long time1 = start.getTime();
            long time2 = end.getTime();
            long time = time2 - time1;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
            if (!simpleDateFormat.format(start).equals(simpleDateFormat.format(end))) {
                return ResManager.loadKDString("日期范围不能跨年。", "ArchiveEdit_19", "fi-aef-formplugin", new Object[0]);
            } else if (time < 0L) {
                return ResManager.loadKDString("开始日期不能大于结束日期。", "ArchiveEdit_20", "fi-aef-formplugin", new Object[0]);
            } else {
                return null;
            }
        } else {
            return ResManager.loadKDString("请填写日期范围。", "ArchiveEdit_34", "fi-aef-formplugin", new Object[0]);
        }
    }

    /**
     * Checks nulls, then order, then same year, then whole months: the start must be day 1 and the
     * day after the end must be day 1. Any run of whole months within one year passes. 1 April to
     * 30 June gives 1 July after the end and is accepted; 1 April to 29 April gives 30 April and
     * is rejected.
     */
    public String taxDateValidator(Date start, Date end) {
        if (null != start && null != end) {
            long time1 = start.getTime();
            long time2 = end.getTime();
            long time = time2 - time1;
            if (time < 0L) {
                return ResManager.loadKDString("开始日期不能大于结束日期。", "ArchiveEdit_20", "fi-aef-formplugin", new Object[0]);
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
            if (!simpleDateFormat.format(start).equals(simpleDateFormat.format(end))) {
                return ResManager.loadKDString("日期范围不能跨年。", "ArchiveEdit_19", "fi-aef-formplugin", new Object[0]);
            }
            Calendar c1 = Calendar.getInstance();
            Calendar c2 = Calendar.getInstance();
            c1.setTime(start);
            c2.setTime(end);
            // Adding one to the day relies on Calendar's default lenient mode to roll past the
            // month end, so 31 May becomes 1 June.
            c2.set(Calendar.DATE, c2.get(Calendar.DATE) + 1);
            if(c2.get(Calendar.DATE) == 1 && c1.get(Calendar.DATE) == 1){
                return null;
            } else {
                return ResManager.loadKDString("归档类型为税务时，日期范围必须选择是整月或者整季，请检查日期范围的配置。", "ArchiveEdit_35",
                    "fi-aef-formplugin", new Object[0]);
            }
        } else {
            return ResManager.loadKDString("请填写日期范围。", "ArchiveEdit_34", "fi-aef-formplugin", new Object[0]);
        }
    }

    /**
     * 根据期间ID获取同期间类型的前一期间，非总账时排除调整期
     *
     * @param curPeriodId 当前期间ID
     */
    private DynamicObject getPreviousPeriod(Object curPeriodId,String appId) {
        // Loads the current period to learn its type, then takes the highest id below it of that
        // type; adjustment periods are excluded for every app except gl. A null id, no earlier
        // period, or any exception, including a current period that cannot be loaded, yields null.
        if (curPeriodId == null) {
            return null;
        }
        try {
            String entityName = "bd_period";
            String selector = "id,name,periodtype.id periodtype_id,periodyear,periodnumber,begindate,enddate";
            // 查当前期间
            DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, entityName);

            Object periodtypeid = currPeriod.get("periodtype_id");
            List<QFilter> qFilterList = new ArrayList<>(3);
            QFilter filterDate = new QFilter("id", "<", curPeriodId);
            qFilterList.add(filterDate);
            QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
            qFilterList.add(filterType);
            if (!"gl".equals(appId)) {
                qFilterList.add(new QFilter("isadjustperiod", "=", false));
            }
            DynamicObjectCollection coll =
                QueryServiceHelper.query(entityName, selector, qFilterList.toArray(new QFilter[0]), "id desc", 1);
            if (coll == null || coll.isEmpty()) {
                return null;
            }
            return coll.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For gl, returns the ledger book for the org and book type. For cas, returns the org's
     * cash-management init record with finished init, also filtered by periodtype when one is
     * given, so bookTypeId is a period type id here. Any other app returns null; queryOne yields
     * one row.
     */
    private DynamicObject getBook(Long orgId, Long bookTypeId, String appId) {
        if ("gl".equals(appId)) {
            QFilter orgQFilter = new QFilter("org", "=", orgId);
            QFilter bookTypeIdQFilter = new QFilter("bookstype", "=", bookTypeId);
            return QueryServiceHelper.queryOne("gl_accountbook", "id,curperiod,periodtype,startperiod", new QFilter[] {orgQFilter, bookTypeIdQFilter});
        } else if ("cas".equals(appId)) {
            List<QFilter> qFilterList = new ArrayList<>(3);
            QFilter orgQFilter = new QFilter("org", "=", orgId);
            qFilterList.add(orgQFilter);
            QFilter isFinishInitQFilter = new QFilter("isfinishinit", "=", true);
            qFilterList.add(isFinishInitQFilter);
            if (Objects.nonNull(bookTypeId)) {
                QFilter bookTypeIdQFilter = new QFilter("periodtype", "=", bookTypeId);
                qFilterList.add(bookTypeIdQFilter);
            }
            // 账簿类型可为空
            return QueryServiceHelper.queryOne("cas_cashmgtinit", "startperiod, currentperiod, periodtype",
                    qFilterList.toArray(new QFilter[0]));
        }
        return null;
    }
}
