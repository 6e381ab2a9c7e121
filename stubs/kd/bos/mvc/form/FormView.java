// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.harness.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.MetadataRepository;
import kd.bos.orm.DataStore;

/** A form opened by the harness: plug-ins, model, controls, and what the user would see. */
public class FormView implements IFormView {
    /** A notification shown to the user: kind (tip, error, success, message) and text. */
    public record Notification(String kind, String text) {
    }

    private final FormShowParameter param;
    private final JSONObject meta;
    private final FormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, JSONObject> controlDefs = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private IFormView parentView;
    private Object returnedData;
    private boolean closed;
    private String cancelMessage;
    private boolean cancelled;
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;

    public FormView(FormShowParameter param) {
        this.param = param;
        JSONObject m = MetadataRepository.get(param.getFormId());
        this.meta = m == null ? new JSONObject() : m;
        indexControls(meta.getJSONArray("controls"));
        this.model = new FormDataModel(param.getFormId(), this);
        JSONArray names = meta.getJSONArray("plugins");
        for (int i = 0; names != null && i < names.size(); i++) {
            try {
                Object p = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
                AbstractFormPlugin plugin = (AbstractFormPlugin) p;
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + names.getString(i), e);
            }
        }
    }

    private void indexControls(JSONArray defs) {
        for (int i = 0; defs != null && i < defs.size(); i++) {
            JSONObject def = defs.getJSONObject(i);
            controlDefs.put(def.getString("key"), def);
            indexControls(def.getJSONArray("items"));
        }
    }

    // ---- lifecycle ----

    /** Runs the open lifecycle; false when preOpenForm was cancelled. */
    public boolean open() {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        for (AbstractFormPlugin p : getPlugins()) {
            p.preOpenForm(pre);
            if (pre.isCancel()) {
                cancelled = true;
                cancelMessage = pre.getCancelMessage();
                return false;
            }
        }
        return openBehindPreOpen();
    }

    /** Hook after registerListener (lists: columns, filter container, data provider). */
    protected void afterRegisterListener() {
    }

    protected List<AbstractFormPlugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    protected void firePlugins(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : getPlugins()) {
            event.accept(p);
        }
    }

    protected JSONObject getMetadata() {
        return meta;
    }

    /** The first plug-in of the given class, or null. */
    public <T> T getPlugin(Class<T> type) {
        for (AbstractFormPlugin p : plugins) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }

    public String getFormId() {
        return param.getFormId();
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void onPropertyChanged(PropertyChangedArgs args) {
        firePlugins(p -> p.propertyChanged(args));
    }

    public void onAfterAddRow(AfterAddRowEventArgs args) {
        firePlugins(p -> p.afterAddRow(args));
    }

    // ---- controls ----

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && key != null) {
            JSONObject def = controlDefs.get(key);
            c = createControl(key, def != null ? def.getString("kind") : fieldKind(key), def);
            c.setKey(key);
            controls.put(key, c);
            if (c instanceof FieldEdit) {
                IDataEntityProperty p = model.getProperty(key);
                ((FieldEdit) c).setMustInput(def != null ? def.getBooleanValue("mustInput")
                        : p instanceof DynamicProperty && ((DynamicProperty) p).isMustInput());
            }
            if (c instanceof ComboEdit && model.getProperty(key) != null) {
                List<ComboItem> items = new ArrayList<>();
                for (String[] it : model.getProperty(key).getComboItems()) {
                    items.add(new ComboItem(new LocaleString(it[1]), it[0]));
                }
                ((ComboEdit) c).setComboItems(items);
            }
            if (c instanceof Container && def != null && def.getJSONArray("items") != null) {
                for (int i = 0; i < def.getJSONArray("items").size(); i++) {
                    ((Container) c).getItems().add(getControl(def.getJSONArray("items").getJSONObject(i).getString("key")));
                }
            }
        }
        return (T) c;
    }

    private String fieldKind(String key) {
        IDataEntityProperty p = model.getProperty(key);
        return p == null ? null : p.getFieldType();
    }

    /** Creates the control of a kind (a field type or a "controls" kind); unknown kinds give a plain control. */
    protected Control createControl(String key, String kind, JSONObject def) {
        return newControl(kind, def);
    }

    public static Control newControl(String kind, JSONObject def) {
        switch (kind == null ? "" : kind.toLowerCase()) {
            case "basedata": case "org": case "user": case "mulbasedata":
                return new BasedataEdit();
            case "combo":
                return new ComboEdit();
            case "text": case "largetext": case "long": case "int": case "decimal": case "amount":
            case "boolean": case "date": case "datetime": case "pk":
                return new TextEdit();
            case "entry": case "entrygrid":
                return new EntryGrid();
            case "label":
                return new Label();
            case "html":
                return new Html();
            case "progressbar":
                return new ProgressBar();
            case "toolbar":
                return new Toolbar();
            case "attachmentpanel":
                return new AttachmentPanel();
            case "filtergrid":
                return new kd.bos.form.control.FilterGrid();
            case "treeview":
                return new kd.bos.form.control.TreeView();
            default:
                return def != null && def.containsKey("items") ? new Container() : new Control();
        }
    }

    /** The operation a button or toolbar item runs (its "operation" in the metadata), or null. */
    protected String operationOf(String key) {
        JSONObject def = controlDefs.get(key);
        return def == null ? null : def.getString("operation");
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public String getEntityId() {
        return model.getEntityId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        // Visibility is only recorded per key for isVisible to read back; unlike the platform,
        // which changes the control on the user's page, nothing is shown or hidden here.
        for (String key : keys) {
            visible.put(key, Boolean.TRUE.equals(value));
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, Boolean.TRUE.equals(value));
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, Boolean.TRUE.equals(value));
        }
    }

    @Override
    public void showTipNotification(String msg) {
        notifications.add(new Notification("tip", msg));
    }

    /**
     * The duration argument is ignored and the tip is only recorded in the notification list,
     * whereas the platform shows it to the user for that time.
     */
    @Override
    public void showTipNotification(String msg, int duration) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        notifications.add(new Notification("error", msg));
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add(new Notification("success", msg));
    }

    /**
     * The duration argument is ignored and the message is only recorded, whereas the platform
     * displays the success notification to the user for that time.
     */
    @Override
    public void showSuccessNotification(String msg, int duration) {
        showSuccessNotification(msg);
    }

    @Override
    public void showMessage(String msg) {
        notifications.add(new Notification("message", msg));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // No dialog is shown and the options argument is ignored; unlike the platform, which shows
        // a confirm box, the message and listener are only kept until answerConfirm supplies the
        // user's answer.
        confirmMessage = msg;
        confirmListener = listener;
    }

    @Override
    public void openUrl(String url) {
        // The URL is only recorded for getOpenedUrls; unlike the platform, which opens it in the
        // user's browser, nothing is opened.
        openedUrls.add(url);
    }

    /** Records the parameter; a form with metadata (not an entity, not of another app) opens as a child view. */
    @Override
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        JSONObject childMeta = MetadataRepository.get(p.getFormId());
        String appId = childMeta == null ? null : childMeta.getString("appId");
        if (childMeta == null || "entity".equals(childMeta.getString("kind"))
                || appId != null && meta.getString("appId") != null && !appId.equals(meta.getString("appId"))) {
            return;
        }
        if (p.getParentFormId() == null) {
            p.setParentFormId(getFormId());
        }
        FormView child = Host.create(p);
        child.setParentView(this);
        children.add(child);
        child.open();
    }

    @Override
    public void invokeOperation(String operateKey) {
        // Runs through doOperation. Only save, delete, newentry and deleteentry change data in
        // runOperation; any other key only fires the before and after plug-in events.
        doOperation(operateKey);
    }

    @Override
    public void updateView(String key) {
        // The key is only recorded for getUpdatedViews; unlike the platform, which refreshes that
        // control on the client, nothing is redrawn.
        updatedViews.add(key);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    /** Closes the view (beforeClosed may cancel); the parent's plug-in gets its closedCallBack. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        firePlugins(p -> p.beforeClosed(before));
        closed = true;
        CloseCallBack callBack = param.getCloseCallBack();
        if (callBack != null && parentView instanceof FormView) {
            ((FormView) parentView).fireClosedCallBack(callBack, new ClosedCallBackEvent(this, callBack.getActionId(), returnedData));
        }
    }

    private void fireClosedCallBack(CloseCallBack callBack, ClosedCallBackEvent event) {
        if (plugins.contains(callBack.getPlugin())) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(event);
        } else {
            firePlugins(p -> p.closedCallBack(event));
        }
    }

    // ---- user actions ----

    /** The user edits a field (beforeFieldPostBack may cancel); an entry field edits the given row. */
    public boolean setValue(String key, Object value, int row) {
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        int r = entry == null ? 0 : model.getEntryCurrentRowIndex(entry);
        BeforeFieldPostBackEvent before = new BeforeFieldPostBackEvent(getControl(key), r);
        firePlugins(p -> p.beforeFieldPostBack(before));
        if (before.isCancel()) {
            return false;
        }
        if (entry == null) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, r);
        }
        return true;
    }

    public boolean setValue(String key, Object value) {
        return setValue(key, value, -1);
    }

    /** Clicks a button: beforeClick (may cancel), click, then its operation if it has one. */
    public boolean click(String key) {
        Control c = getControl(key);
        List<ClickListener> listeners = c.getListeners(ClickListener.class);
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : listeners) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        EventObject evt = new EventObject(c);
        for (ClickListener l : listeners) {
            l.click(evt);
        }
        String op = operationOf(key);
        return op == null || doOperation(op);
    }

    /** Clicks the button of a text field (in an entry row when row >= 0). */
    public boolean clickTextButton(String key, int row) {
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        return click(key);
    }

    public boolean clickTextButton(String key) {
        return clickTextButton(key, -1);
    }

    /** Clicks a toolbar item: itemClick on the toolbar's listeners, then the item's operation. */
    public boolean itemClick(String toolbarKey, String itemKey) {
        Control toolbar = getControl(toolbarKey);
        ItemClickEvent evt = new ItemClickEvent(toolbar, itemKey);
        for (ItemClickListener l : toolbar.getListeners(ItemClickListener.class)) {
            l.itemClick(evt);
        }
        String op = operationOf(itemKey);
        return op == null || doOperation(op);
    }

    /** Opens the F7 of a basedata field; the parameter shows the filters set, null when cancelled. */
    public ListShowParameter openF7(String key, int row) {
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        Control edit = getControl(key);
        IDataEntityProperty prop = model.getProperty(key);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(prop == null ? null : prop.getRefEntity());
        list.setParentFormId(getFormId());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, list);
        for (BeforeF7SelectListener l : edit.getListeners(BeforeF7SelectListener.class)) {
            l.beforeF7Select(evt);
        }
        return evt.isCancel() ? null : list;
    }

    public ListShowParameter openF7(String key) {
        return openF7(key, -1);
    }

    /** Runs an operation: beforeDoOperation (may cancel), the operation, afterDoOperation. */
    public boolean doOperation(String opKey) {
        AbstractOperate op = "save".equals(opKey) ? new Save(opKey)
                : "deleteentry".equals(opKey) ? new DeleteEntry(opKey) : new AbstractOperate(opKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, getSelectedRowsForOperation());
        firePlugins(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        runOperation(op);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey);
        firePlugins(p -> p.afterDoOperation(after));
        return true;
    }

    /** The list rows an operation acts on (lists override). */
    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /** What an operation does to the form's data: save, delete, newentry, deleteentry. */
    protected void runOperation(AbstractOperate op) {
        String entry = firstEntryKey();
        switch (op.getOperateKey()) {
            case "save":
                model.save();
                break;
            case "delete":
                DataStore.delete(model.getEntityId(), model.getDataEntity().getPkValue());
                break;
            case "newentry":
                if (entry != null) {
                    addRow(entry);
                }
                break;
            case "deleteentry":
                if (entry != null) {
                    EntryGrid grid = getControl(entry);
                    deleteRows(entry, grid.getSelectRows());
                }
                break;
            default:
                break;
        }
    }

    private String firstEntryKey() {
        JSONArray entries = meta.getJSONArray("entries");
        return entries == null || entries.isEmpty() ? null : entries.getJSONObject(0).getString("key");
    }

    /** Answers the pending confirm; confirmCallBack reaches the plug-ins. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirmListener == null) {
            throw new IllegalStateException("no confirm is pending");
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, confirmListener.getCallBackId(), result);
        confirmListener = null;
        confirmMessage = null;
        firePlugins(p -> p.confirmCallBack(evt));
    }

    /** One tick of every started progress bar; returns how many bars ticked. */
    public int tickProgress() {
        int ticked = 0;
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof ProgressBar && ((ProgressBar) c).isStarted()) {
                ticked++;
                ProgressEvent evt = new ProgressEvent(c);
                for (ProgresssListener l : c.getListeners(ProgresssListener.class)) {
                    l.onProgress(evt);
                }
            }
        }
        return ticked;
    }

    /** Adds an entry row (afterAddRow reaches the plug-ins); returns its index. */
    public int addRow(String entryKey) {
        return model.createNewEntryRow(entryKey);
    }

    /** Deletes entry rows unless beforeDeleteRow cancels. */
    public boolean deleteRows(String entryKey, int... rows) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(model, rows);
        firePlugins(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return false;
        }
        model.deleteEntryRows(entryKey, rows);
        return true;
    }

    /** Selects entry rows in the grid; the first becomes the current row. */
    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).selectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    // ---- read-back ----

    public List<Notification> getNotifications() {
        return new ArrayList<>(notifications);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int row) {
        Boolean v = enabled.get(key + "#" + row);
        return v != null ? v : isEnabled(key);
    }

    public boolean isMustInput(String key) {
        Control c = getControl(key);
        return c instanceof FieldEdit && ((FieldEdit) c).isMustInput();
    }

    public List<FormShowParameter> getShownForms() {
        return new ArrayList<>(shownForms);
    }

    /** The last child view opened with this form id, or null. */
    public FormView getChild(String formId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (Objects.equals(children.get(i).getFormId(), formId)) {
                return children.get(i);
            }
        }
        return null;
    }

    public List<String> getOpenedUrls() {
        return new ArrayList<>(openedUrls);
    }

    public List<String> getUpdatedViews() {
        return new ArrayList<>(updatedViews);
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public boolean isConfirmPending() {
        return confirmListener != null;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    /** The user closes the last form shown with this id, returning data (a child view, or a recorded form with a callback). */
    public void closeChild(String formId, Object returnData) {
        FormView child = getChild(formId);
        if (child != null) {
            child.returnDataToParent(returnData);
            child.close();
            return;
        }
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter p = shownForms.get(i);
            if (Objects.equals(p.getFormId(), formId) && p.getCloseCallBack() != null) {
                fireClosedCallBack(p.getCloseCallBack(), new ClosedCallBackEvent(p, p.getCloseCallBack().getActionId(), returnData));
                return;
            }
        }
        throw new IllegalStateException("no form " + formId + " is open");
    }

    /**
     * Harness entry for tests and runs of what lies behind a preOpenForm check (e.g. a licence):
     * the lifecycle from initialize on, preOpenForm not fired; open() runs it only once preOpenForm passed.
     */
    public boolean openBehindPreOpen() {
        firePlugins(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        firePlugins(p -> p.registerListener(e));
        afterRegisterListener();
        Object pk = param.getPkId();
        if (pk != null && !"".equals(pk) && !Objects.equals(pk, 0L)) {
            if (!model.load(pk)) {
                cancelled = true;
                cancelMessage = "no " + model.getEntityId() + " with id " + pk;
                return false;
            }
            firePlugins(p -> p.afterLoadData(e));
        } else {
            model.createNewData();
            firePlugins(p -> p.afterCreateNewData(e));
        }
        firePlugins(p -> p.beforeBindData(e));
        firePlugins(p -> p.afterBindData(e));
        return true;
    }

    /** The keys of the top-level controls of a kind in the metadata, in order. */
    protected List<String> controlKeys(String kind) {
        List<String> keys = new ArrayList<>();
        JSONArray controls = meta.getJSONArray("controls");
        for (int i = 0; controls != null && i < controls.size(); i++) {
            if (kind.equals(controls.getJSONObject(i).getString("kind"))) {
                keys.add(controls.getJSONObject(i).getString("key"));
            }
        }
        return keys;
    }
}
