/*
 * Runs a form that archives consolidated financial reports: the user picks a model, organizations,
 * reports, amount unit, currency, scene, fiscal year and periods, then starts an archive run.
 * Choosing a model first is enforced, because the organization selector and every filtered lookup
 * are limited to that model's records. On confirmation the form gathers the chosen range into an
 * operation option, starts a background task that calls the archive operation, and starts a
 * progress bar. Each tick of the bar reads status keys from a distributed cache, keyed by a page
 * id kept in the page cache, until the task marks the run finished. It then reports the outcome,
 * clears the keys and unlocks the form.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.entity.ArchiveRangeInfo;
import kd.fi.aef.entity.Task;

/**
 * @Description: 合并财务报表归档插件
 */
public class MergeRptArchiveFormPlugin extends AbstractFormPlugin implements ClickListener, ProgresssListener,
        BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(MergeRptArchiveFormPlugin.class);

    /**
     * A fixed pool of two threads, static so it is shared by every instance of this plugin, that
     * runs the archive tasks away from the request thread.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(
            "fi/aef/MergeRptArchiveFormPlugin", 2);

    /**
     * Shared cache that passes status from the background task to the progress callback; every key
     * is prefixed with the run's page id so separate runs do not read each other's counters.
     */
    private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.archive);

    private static final String MODEL = "model";

    private static final String ORG = "org";

    private static final String ORG_JSON = "orgjson";

    private static final String REPORT_FORM = "reportform";

    private static final String AMOUNT_UNIT = "amountunit";

    private static final String CURRENCY = "currency";

    private static final String FI_AEF_FORMPLUGIN = "fi-aef-formplugin";

    private static final String MSG = "msg";

    /**
     * Used both as the selector's "sign" value and as the custom-parameter key under which the
     * current organization JSON is handed to the member selector.
     */
    private static final String ENTITY = "Entity";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Ties the form to the archive permission item; checkPermission tests the same item before
        // a run is allowed.
        super.preOpenForm(e);
        // 会计档案归档的权限key
        e.getFormShowParameter().setPermissionItemId("/=N=NAA4+3V2");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The organization field is a text box whose button opens the member selector, so its
        // value is filled by closedCallBack rather than by a lookup.
        TextEdit org = this.getView().getControl(ORG);
        org.addButtonClickListener(this);
        // These five lookups all route to beforeF7Select, which narrows each list to the selected
        // model.
        BasedataEdit reportForm = this.getControl(REPORT_FORM);
        reportForm.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getControl(CURRENCY);
        currency.addBeforeF7SelectListener(this);
        BasedataEdit bcmSceneBase = this.getView().getControl("bcmscene");
        bcmSceneBase.addBeforeF7SelectListener(this);
        BasedataEdit bcmFyBase = this.getView().getControl("bcmfy");
        bcmFyBase.addBeforeF7SelectListener(this);
        BasedataEdit bcmPeriodBase = this.getView().getControl("bcmperiod");
        bcmPeriodBase.addBeforeF7SelectListener(this);
        addClickListeners("doarchive");
        // Listening to the bar makes onProgress fire on each tick while a run is active.
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Progress labels stay hidden until a run starts; setPage(false) shows them and
        // setPage(true) hides them again.
        this.getView().setVisible(Boolean.FALSE, "processlable", "leftbrackets", "hasarchievecount", "percent", "allcount", "rightbrackets");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first change in the set is read; the cases below clear fields that depend on
        // the changed one.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (key) {
            case MODEL:
                // A new model invalidates every choice tied to the old model, so organization,
                // reports, currency, scene, year and periods are all blanked.
                if (Objects.nonNull(newValue)) {
                    model.setValue(ORG, "");
                    model.setValue(REPORT_FORM, "");
                    model.setValue(CURRENCY, "");
                    model.setValue("bcmscene", "");
                    model.setValue("bcmfy", "");
                    model.setValue("bcmperiod", "");
                }
                break;
            case "bcmscene":
                // Periods are filtered by scene in beforeF7Select, so a scene change drops periods
                // that may not belong to it.
                if (Objects.nonNull(newValue)) {
                    model.setValue("bcmperiod", "");
                }
                break;
            case ORG:
                // When the organization text is cleared, the hidden JSON is cleared too, so
                // getOperateOption does not archive organizations the user no longer sees.
                if (Objects.nonNull(newValue) && StringUtils.isEmpty(newValue.toString())) {
                    model.setValue(ORG_JSON, "");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (ORG.equals(key)) {
            this.showSelectOrgView();
        } else if ("doarchive".equals(key)) {
            // 是否有操作权限
            if (!this.checkPermission()) {
                this.getView().showTipNotification(ResManager.loadKDString("您没有会计档案归档的归档操作权限。", "ArchiveEdit_0", FI_AEF_FORMPLUGIN, new Object[0]));
                return;
            }
            // The "contentChange" id links the Yes/No answer to confirmCallBack, where the run
            // actually starts.
            this.getView().showConfirm(ResManager.loadKDString("执行归档后，组织下的数据将上传到档案系统，请确认是否继续？", "ArchiveEdit_40", FI_AEF_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("contentChange"));
        }
    }

    /**
     * Looks up the id of the "aef" application and asks whether the current user holds the archive
     * permission item on the aef_archive entity.
     */
    private boolean checkPermission() {
        String appId = AppMetadataCache.getAppInfo("aef").getId();
        return PermissionServiceHelper.hasSpecificPerm(ContextUtil.getUserId(), appId, "aef_archive", "/=N=NAA4+3V2");
    }

    private void showSelectOrgView() {
        IDataModel model = this.getModel();
        // The selector is scoped by the model id, so it cannot open before a model is chosen.
        DynamicObject modelDyn = (DynamicObject) model.getValue(MODEL);
        if (Objects.isNull(modelDyn)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ArchiveRangeReportFormPlugin_11", FI_AEF_FORMPLUGIN, new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_tem");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "ArchiveRangeReportFormPlugin_12", FI_AEF_FORMPLUGIN, new Object[0]));
        formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Opens the bcm member selector modally on dimension "1", passing the model id so only
        // that model's members are listed.
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCustomParam("sign", ENTITY);
        formShowParameter.setCustomParam("isUpDownBtn", true);
        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelDyn.getLong("id")));
        String org = (String) model.getValue(ORG);
        String orgJson = (String) model.getValue(ORG_JSON);
        formShowParameter.setCustomParam("sign", ENTITY);
        // A prior selection is passed back only when both the display text and its JSON exist;
        // otherwise the selector starts from an empty list "[]".
        if (StringUtils.isNotEmpty(org) && StringUtils.isNotEmpty(orgJson)) {
            formShowParameter.setCustomParam(ENTITY, orgJson);
        } else {
            formShowParameter.setCustomParam(ENTITY, "[]");
        }
        // The selection returns through closedCallBack under the "selectMember" action id.
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectMember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // Acts only on a Yes to the archive prompt; any other answer or callback id is ignored.
        if ("contentChange".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            OperateOption option = getOperateOption();
            // getOperateOption signals a failed check by setting MSG, so its presence means the
            // range is incomplete and no task is started.
            if (option.containsVariable(MSG)) {
                this.getView().showTipNotification(option.getVariableValue(MSG));
                return;
            }
            option.setVariableValue("archiveplan", "0");
            // A fresh task id becomes the page id prefixing every cache key for this run; it is
            // stored in the page cache for onProgress and also under the bare "pageId" cache key.
            String pageId = Task.createTaskId();
            this.setPageId(pageId);
            // Disables the archive button and shows the progress labels, so a second run cannot
            // start from this page while one is active.
            this.setPage(false);
            cache.put("pageId", pageId);
            // Counters are seeded with "0" and isFinish with "false" before the task starts, so
            // the first progress tick sees a running state rather than missing keys; an earlier
            // export url under this id is removed.
            cache.put(pageId + "finishedBill", "0");
            cache.put(pageId + "isFinish", "false");
            cache.put(pageId + "hasarchievecount", "0");
            cache.put(pageId + "allcount", "0");
            cache.remove(pageId + "exporturl");
            // 在线程池中异步执行归档任务
            Task archive = new Task(pageId, () -> {
                // The option carries the page id and the merge-report flag into the archive
                // operation, run on a new empty aef_archive object.
                option.setVariableValue("pageId", this.getPageId());
                option.setVariableValue("mergeRptArchivePage", "1");
                DynamicObject data = BusinessDataServiceHelper.newDynamicObject("aef_archive");
                OperationResult operationResult = null;
                try {
                    operationResult = OperationServiceHelper.executeOperate("fi_archive", "aef_archive", new DynamicObject[]{data}, option);
                } finally {
                    // isSuccess is written before isFinish, and a thrown operation counts as failed, so
                    // polling always ends on this run's real outcome.
                    cache.put(pageId + "isSuccess", String.valueOf(operationResult != null && operationResult.isSuccess()));
                    cache.put(pageId + "isFinish", "true");
                }
            });
            // Starting the bar right after submitting the task makes onProgress poll the cache
            // until the task writes isFinish.
            threadPool.execute(archive);
            ProgressBar bar = this.getView().getControl("progressbarap");
            bar.start();
        }
    }

    /**
     * 将页面选择的归档范围放到option中，校验不通过时把提示信息写入msg
     */
    private OperateOption getOperateOption() {
        // Checks run in a fixed order: model, organizations, reports, amount unit, currency,
        // scene, fiscal year, periods. The first missing item puts its message under MSG and
        // returns at once, so the user sees one message at a time.
        OperateOption option = OperateOption.create();
        ArchiveRangeInfo info = new ArchiveRangeInfo();
        option.setVariableValue("archivetype", REPORT_FORM);
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(MODEL);
        if (Objects.isNull(modelDyn)) {
            option.setVariableValue(MSG, ResManager.loadKDString("请先选择体系。", "ArchiveRangeReportFormPlugin_11", FI_AEF_FORMPLUGIN, new Object[0]));
            return option;
        }
        // 体系id
        Long modelId = modelDyn.getLong("id");
        info.setModelId(modelId);
        Object orgJson = this.getModel().getValue(ORG_JSON);
        // An organization JSON that is null or empty skips to the else branch with the "select
        // organization" message.
        if (!Objects.isNull(orgJson) && !StringUtils.isEmpty(orgJson.toString())) {
            // 组织
            info.setOrgJson(orgJson.toString());
            // 报表
            DynamicObjectCollection reportFormDynCollection = (DynamicObjectCollection) this.getModel().getValue(REPORT_FORM);
            if (Objects.isNull(reportFormDynCollection) || reportFormDynCollection.size() == 0) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择报表。", "ArchiveEdit_3", FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            List<Long> reportEntityIds = new ArrayList<>();
            for (DynamicObject reportForm : reportFormDynCollection) {
                // Each report row is a multi-select entry whose "fbasedataid" holds the chosen
                // report; only its id is kept.
                DynamicObject dynObj = (DynamicObject) reportForm.get("fbasedataid");
                reportEntityIds.add(dynObj.getLong("id"));
            }
            info.setReportEntityIds(reportEntityIds);
            // 金额单位
            String amountUnit = (String) this.getModel().getValue(AMOUNT_UNIT);
            if (StringUtils.isEmpty(amountUnit)) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择金额单位。", "ArchiveEdit_36", FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            // The amount unit is stored as text and parsed to an integer for the range info.
            info.setAmountUnit(Integer.parseInt(amountUnit));
            // 币别
            DynamicObject currencyDyn = (DynamicObject) this.getModel().getValue(CURRENCY);
            if (Objects.isNull(currencyDyn)) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择币别。", "ArchiveEdit_37", FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            info.setCurrencyId(currencyDyn.getLong("id"));
            // info放到option中
            option.setVariableValue("mergeRptArchiveRangeJsonInfo", SerializationUtils.toJsonString(info));
            // 情景
            Long bcmSceneId = (Long) this.getModel().getValue("bcmscene_id");
            // Reads the raw "_id" value; a null or 0 id means no scene was picked.
            if (Objects.isNull(bcmSceneId) || bcmSceneId == 0) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择情景。", "ArchiveEdit_26", FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            // 情景类型 获取number
            option.setVariableValue("bcmsceneType", ((DynamicObject) this.getModel().getValue("bcmscene")).getString("number"));
            option.setVariableValue("bcmscene", bcmSceneId.toString());
            // 财年
            Long bcmFyId = (Long) this.getModel().getValue("bcmfy_id");
            // Like the scene, a null or 0 fiscal-year id counts as not chosen; the year's name is
            // passed with its id.
            if (Objects.isNull(bcmFyId) || bcmFyId == 0) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择财年。", "ArchiveEdit_27", FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            option.setVariableValue("bcmfyName", ((DynamicObject) this.getModel().getValue("bcmfy")).getString("name"));
            option.setVariableValue("bcmfy", bcmFyId.toString());
            // 期间
            DynamicObjectCollection bcmPeriod = (DynamicObjectCollection) this.getModel().getValue("bcmperiod");
            if (Objects.isNull(bcmPeriod) || bcmPeriod.isEmpty()) {
                option.setVariableValue(MSG, ResManager.loadKDString("请选择期间。", "ArchiveEdit_28", FI_AEF_FORMPLUGIN, new Object[0]));
                return option;
            }
            // Periods become an id-to-name map, serialized to Base64; for example two periods with
            // ids 11 and 12 give a two-entry map holding both names.
            Map<Long, String> bcmPeriodMap = new HashMap<>(bcmPeriod.size());
            for (DynamicObject obj : bcmPeriod) {
                DynamicObject data = (DynamicObject) obj.get("fbasedataid");
                bcmPeriodMap.put(data.getLong("id"), data.getString("name"));
            }
            option.setVariableValue("bcmperiod", SerializationUtils.serializeToBase64(bcmPeriodMap));
        } else {
            // 组织为空
            option.setVariableValue(MSG, ResManager.loadKDString("请选择归档组织。", "ArchiveEdit_1", FI_AEF_FORMPLUGIN, new Object[0]));
            return option;
        }
        return option;
    }

    /**
     * 设置页面的状态
     */
    private void setPage(boolean finish) {
        // true re-enables the archive button and hides the progress labels; false does the reverse
        // while a run is active.
        this.getView().setEnable(finish, "doarchive");
        this.getView().setVisible(!finish, "processlable", "leftbrackets", "hasarchievecount", "percent", "allcount", "rightbrackets");
    }

    private void setPageId(String pageId) {
        // The page id lives in the page cache, so it belongs to this form view; onProgress and
        // removeCache read it back from here.
        this.getPageCache().put("pageId", pageId);
    }

    private String getPageId() {
        return this.getPageCache().get("pageId");
    }


    /**
     * 关闭回调（主要用于 成员界面选择）
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // A selector closed without returning data leaves the current organizations unchanged.
        if ("selectMember".equals(actionId) && Objects.nonNull(e.getReturnData())) {
            IDataModel model = this.getModel();
            DynamicObjectCollection returnData = (DynamicObjectCollection) e.getReturnData();
            if (Objects.nonNull(returnData) && !returnData.isEmpty()) {
                List<Map<String, String>> mapList = new ArrayList<>(returnData.size());
                StringBuilder builder = new StringBuilder();
                // Builds the display text and the JSON together: each member adds its name and a
                // full-width semicolon, and a map of id, scope, number and name.
                for (DynamicObject member : returnData) {
                    String name = member.getString("mname1");
                    builder.append(name).append("；");
                    Map<String, String> map = new HashMap<>(4);
                    map.put("id", member.getString("mid1"));
                    map.put("scope", member.getString("filltypevalue1"));
                    map.put("number", member.getString("mnum1"));
                    map.put("name", name);
                    mapList.add(map);
                }
                String names = builder.toString();
                // Drops the trailing separator: members A and B give "A；B；", which is stored as
                // "A；B".
                model.setValue(ORG, names.substring(0, names.length() - 1));
                model.setValue(ORG_JSON, SerializationUtils.toJsonString(mapList));
            } else {
                // An empty returned collection clears both the text and the JSON.
                model.setValue(ORG, "");
                model.setValue(ORG_JSON, "");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        String key = baseData.getKey();
        ListShowParameter f7List = (ListShowParameter) e.getFormShowParameter();
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(MODEL);
        // Every lookup on this form is filtered by the model, so without one the lookup is
        // cancelled.
        if (Objects.isNull(modelDyn)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ArchiveRangeReportFormPlugin_11", FI_AEF_FORMPLUGIN, new Object[0]));
            e.setCancel(true);
            return;
        }
        Long modelId = modelDyn.getLong("id");
        List<QFilter> filters = new ArrayList<>(2);
        // Reports match on "model.id"; currencies also match on "model.id" and must be leaf
        // members.
        if (REPORT_FORM.equals(key)) {
            filters.add(new QFilter("model.id", "=", modelId));
            f7List.getListFilterParameter().setQFilters(filters);
        } else if (CURRENCY.equals(key)) {
            filters.add(new QFilter("model.id", "=", modelId));
            filters.add(new QFilter("isleaf", "=", true));
            f7List.getListFilterParameter().setQFilters(filters);
        } else if ("bcmfy".equals(key) || "bcmscene".equals(key) || "bcmperiod".equals(key)) {
            filters.add(new QFilter("model", "=", modelId));
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("isleaf", "=", true));
            if ("bcmfy".equals(key)) {
                // Fiscal years must also have aggoprt "1".
                filters.add(new QFilter("aggoprt", "=", "1"));
            }
            if ("bcmscene".equals(key)) {
                // Scenes are limited to the numbers MRpt, QRpt and ARpt.
                filters.add(new QFilter("number", "in", Arrays.asList("MRpt", "QRpt", "ARpt")));
            }
            if ("bcmperiod".equals(key)) {
                IDataModel model = this.getModel();
                DynamicObject bcmScene = (DynamicObject) model.getValue("bcmscene");
                if (Objects.isNull(bcmScene)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择情景。", "ArchiveEdit_12", FI_AEF_FORMPLUGIN, new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Periods are limited to those linked to the chosen scene, which is why the scene
                // must be picked first.
                List<Long> periodIds = getPeriodIds(modelId, bcmScene.getLong("id"));
                filters.add(new QFilter("id", "in", periodIds));
            }
            f7List.getListFilterParameter().setQFilters(filters);
        }
    }

    /**
     * 获取情景下的期间id
     */
    private List<Long> getPeriodIds(long modelId, long scenarioId) {
        // Loads the bcm_scenemembertree record for this model and scene and collects the ids in
        // its "sceneperiod" multi-select; a missing record, empty list or null entry adds nothing,
        // so the result may be empty.
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("id", "=", scenarioId));
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", filters.toArray(new QFilter[0]));
        List<Long> periodIds = new ArrayList<>();
        if (Objects.nonNull(dy)) {
            DynamicObjectCollection coll = dy.getDynamicObjectCollection("sceneperiod");
            if (Objects.nonNull(coll) && !coll.isEmpty()) {
                coll.forEach(p -> {
                    DynamicObject period = p.getDynamicObject("fbasedataid");
                    if (Objects.nonNull(period)) {
                        periodIds.add(period.getLong("id"));
                    }
                });
            }
        }
        return periodIds;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        String pageId = this.getPageId();
        // isFinish is "false" until the task's finally block sets it to "true"; until then only
        // the counters are refreshed.
        boolean isFinish = Boolean.parseBoolean(cache.get(pageId + "isFinish"));
        String nothavetemplate = cache.get(pageId + "nothavetemplate");
        if (isFinish) {
            // A missing isSuccess key counts as success, so only an explicit "false" leads to the
            // failure messages.
            boolean isSuccess = cache.get(pageId + "isSuccess") == null || Boolean.parseBoolean(cache.get(pageId + "isSuccess"));
            if (!isSuccess) {
                String errorMsg = cache.get(pageId + "errorMsg");
                errorMsg = errorMsg == null ? "" : errorMsg;
                String key = pageId + "hasarchievecount";
                String hasarchievecount = cache.get(key);
                String allcount = cache.get(pageId + "allcount");
                // On failure with at least one item archived, the run is reported as a partial
                // success; for example hasarchievecount "3" and allcount "5" give "3 of 5" plus
                // the error text.
                if (hasarchievecount != null && Integer.parseInt(hasarchievecount) > 0) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("本次归档部分成功,已成功归档%1$s,共%2$s张。错误信息：%3$s", "ArchiveEdit_8", FI_AEF_FORMPLUGIN, new Object[0]), hasarchievecount, allcount, errorMsg), 200000);
                } else {
                    // With nothing archived, the failure message uses nothavetemplate when it is
                    // set and errorMsg otherwise.
                    if (StringUtils.isEmpty(nothavetemplate)) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("归档失败,%s", "ArchiveEdit_4", FI_AEF_FORMPLUGIN, new Object[0]), errorMsg));
                    } else {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("归档失败,%s", "ArchiveEdit_4", FI_AEF_FORMPLUGIN, new Object[0]), nothavetemplate));
                    }
                }
            } else {
                String key = pageId + "hasarchievecount";
                logger.info("获取归档成功的key：{}", key);
                String hasarchievecount = cache.get(key);
                logger.info("获取到的已归档的数量：{}", hasarchievecount);
                // On success without a nothavetemplate note, a missing or "0" count means there
                // was nothing to archive; any other count is reported as the number archived.
                if (StringUtils.isEmpty(nothavetemplate)) {
                    if (hasarchievecount == null || "0".equals(hasarchievecount)) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无需要归档的数据。", "ArchiveEdit_9", FI_AEF_FORMPLUGIN, new Object[0]), 30000);
                    } else {
                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("归档成功%s张。", "ArchiveEdit_10", FI_AEF_FORMPLUGIN, new Object[0]), hasarchievecount), 600000);
                    }
                } else {
                    // A nothavetemplate note turns success into a tip that shows the count (a
                    // missing count shows as "0") along with the note.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("归档成功%1$s张,%2$s", "ArchiveEdit_11", FI_AEF_FORMPLUGIN, new Object[0]), hasarchievecount == null ? "0" : hasarchievecount, nothavetemplate), 60000);
                }
            }
            // The bar is stopped only after the outcome message, so each finished run shows one
            // message before its keys are cleared.
            this.stopProgressBar();
        } else {
            // 任务执行中，把计数更新到页面
            Label archivedCountLabel = this.getControl("hasarchievecount");
            Label allCountLabel = this.getControl("allcount");
            // Labels show the raw cached strings, initially the "0" seeded in confirmCallBack.
            archivedCountLabel.setText(cache.get(pageId + "hasarchievecount"));
            allCountLabel.setText(cache.get(pageId + "allcount"));
        }
    }

    /**
     * 任务完成停止进度条，并释放缓存
     */
    private void stopProgressBar() {

        // Stops polling first, then clears this run's keys; removeCache still needs the page id
        // from the page cache, so the labels and button are reset only afterwards.
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.stop();
        // 任务执行结束之后将数据从缓存中删除
        this.removeCache();
        Label archivedCountLabel = this.getControl("hasarchievecount");
        Label allCountLabel = this.getControl("allcount");
        archivedCountLabel.setText("0");
        allCountLabel.setText("0");
        this.setPage(true);
    }

    /**
     * 删除缓存数据
     */
    private void removeCache() {
        // Removes this run's status, counter, error, export and organization keys, then drops the
        // page id from the page cache last, because every key above is built from it.
        String pageId = this.getPageId();
        cache.remove(pageId + "isFinish");
        cache.remove(pageId + "isSuccess");
        cache.remove(pageId + "hasarchievecount");
        cache.remove(pageId + "allcount");
        cache.remove(pageId + "errorMsg");
        cache.remove(pageId + "finishedBill");
        cache.remove(pageId + "exporturl");
        cache.remove(pageId + "orgUnionCode");
        this.getPageCache().remove("pageId");
    }
}
