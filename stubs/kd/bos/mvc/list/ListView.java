// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.MetadataRepository;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * The view of a list or tree list form. After registerListener it sets up the filter panel
 * (filterContainerInit), the columns (beforeCreateListColumns) and the data provider
 * (beforeCreateListDataProvider). Its public methods are the user's list actions and read-back.
 */
public class ListView extends FormView implements IListView, ITreeListView {
    private final ControlFilters controlFilters = new ControlFilters();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private List<IListColumn> listColumns = new ArrayList<>();
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private ListDataProvider listDataProvider;

    public ListView(FormShowParameter param) {
        super(param);
    }

    @Override
    protected void afterRegisterListener() {
        super.afterRegisterListener();
        initFilterContainer();
        createListColumns();
        createListDataProvider();
    }

    // ---- set-up ----

    private JSONObject formMeta() {
        return getMetadata();
    }

    /** List controls by kind: listgrid, treeview, filtergrid; the key "gridview" is the list grid. */
    @Override
    protected Control createControl(String key, String kind, JSONObject def) {
        String k = kind == null ? ("gridview".equals(key) ? "listgrid" : "") : kind.toLowerCase();
        switch (k) {
            case "listgrid":
                return new ListGridView();
            case "treeview":
                return new TreeView();
            case "filtergrid":
                return new FilterGrid();
            default:
                return super.createControl(key, kind, def);
        }
    }

    @Override
    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selectedRows);
        return rows;
    }

    /** The entity the list shows: the show parameter's bill form, the metadata's "entity", or the form id. */
    public String getListEntityId() {
        FormShowParameter p = getFormShowParameter();
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            return ((ListShowParameter) p).getBillFormId();
        }
        String entity = formMeta().getString("entity");
        return entity != null ? entity : p.getFormId();
    }

    private JSONArray entityFields() {
        JSONObject em = MetadataRepository.get(getListEntityId());
        JSONArray fields = em == null ? null : em.getJSONArray("fields");
        if (fields == null) {
            fields = formMeta().getJSONArray("fields");
        }
        return fields == null ? new JSONArray() : fields;
    }

    private JSONObject entityField(String key) {
        JSONArray fields = entityFields();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            if (key.equals(f.getString("key"))) {
                return f;
            }
        }
        return null;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> found = new ArrayList<>();
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                found.add((AbstractListPlugin) p);
            }
        }
        return found;
    }

    /** Filter panel columns: metadata "filterColumns", else the entity's reference (key.id) and combo fields. */
    private void initFilterContainer() {
        commonFilterColumns.clear();
        JSONArray declared = formMeta().getJSONArray("filterColumns");
        if (declared != null) {
            for (int i = 0; i < declared.size(); i++) {
                commonFilterColumns.add(newFilterColumn(declared.getString(i)));
            }
        } else {
            JSONArray fields = entityFields();
            for (int i = 0; i < fields.size(); i++) {
                JSONObject f = fields.getJSONObject(i);
                String type = f.getString("type");
                if ("basedata".equals(type) || "org".equals(type) || "user".equals(type)) {
                    commonFilterColumns.add(newFilterColumn(f.getString("key") + ".id"));
                } else if ("combo".equals(type)) {
                    commonFilterColumns.add(newFilterColumn(f.getString("key")));
                }
            }
        }
        initFilterChoices();
        FilterContainerInitArgs args = new FilterContainerInitArgs(commonFilterColumns);
        FilterContainerInitEvent evt = new FilterContainerInitEvent(this, commonFilterColumns);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
            if (p instanceof FilterContainerInitListener) {
                ((FilterContainerInitListener) p).filterContainerInit(evt);
            }
        }
        // a default value becomes the column's starting filter
        for (FilterColumn c : commonFilterColumns) {
            if (c instanceof CommonFilterColumn) {
                String dv = ((CommonFilterColumn) c).getDefaultValue();
                if (dv != null && controlFilters.getFilter(c.getFieldName()) == null) {
                    controlFilters.setFilter(c.getFieldName(), new ArrayList<>(Arrays.asList((Object) dv)));
                }
            }
        }
    }

    private CommonFilterColumn newFilterColumn(String fieldName) {
        String head = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        JSONObject field = entityField(head);
        CommonFilterColumn col = new CommonFilterColumn(fieldName, field == null ? null : field.getString("name"));
        JSONArray items = field == null ? null : field.getJSONArray("items");
        List<ComboItem> comboItems = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject it = items.getJSONObject(i);
                String cap = it.getString("caption");
                comboItems.add(new ComboItem(new LocaleString(cap == null ? "" : cap), it.getString("value")));
            }
        }
        col.setComboItems(comboItems);
        return col;
    }

    /** Columns: metadata "listColumns" (key, name), else the entity's fields; plug-ins then change them. */
    private void createListColumns() {
        List<IListColumn> cols = new ArrayList<>();
        JSONArray declared = formMeta().getJSONArray("listColumns");
        JSONArray src = declared != null ? declared : entityFields();
        for (int i = 0; i < src.size(); i++) {
            JSONObject c = src.getJSONObject(i);
            cols.add(new ListColumn(c.getString("key")));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(cols);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(args);
        }
        listColumns = args.getListColumns();
    }

    private void createListDataProvider() {
        ListDataProvider provider = new ListDataProvider();
        provider.setEntityId(getListEntityId());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(provider);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListDataProvider(args);
        }
        listDataProvider = args.getListDataProvider() == null ? provider : args.getListDataProvider();
        if (listDataProvider.getEntityId() == null) {
            listDataProvider.setEntityId(getListEntityId());
        }
    }

    /** The filters the list's rows must pass: show parameter filters and non-blank control filters. */
    public List<QFilter> getListQFilters() {
        List<QFilter> filters = new ArrayList<>();
        FormShowParameter p = getFormShowParameter();
        if (p instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) p).getListFilterParameter().getAllFilters());
        }
        for (ControlFilter cf : controlFilters.getFilters().values()) {
            List<Object> vals = new ArrayList<>();
            for (Object v : cf.getValue()) {
                if (v != null && !"".equals(v.toString())) {
                    vals.add(v);
                }
            }
            if (!vals.isEmpty()) {
                filters.add(new QFilter(cf.getFieldName(), "in", vals));
            }
        }
        return filters;
    }

    private Set<String> entityFieldKeys() {
        Set<String> keys = new HashSet<>();
        JSONArray fields = entityFields();
        for (int i = 0; i < fields.size(); i++) {
            keys.add(fields.getJSONObject(i).getString("key"));
        }
        return keys;
    }

    // ---- IListView / tree ----

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public ITreeListView getTreeListView() {
        return this;
    }

    /** The tree control: the first control of kind "treeview", else "treeview". */
    @Override
    public TreeView getTreeView() {
        List<String> keys = controlKeys("treeview");
        return getControl(keys.isEmpty() ? "treeview" : keys.get(0));
    }

    // ---- rows and selection ----

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    /** The rows the list shows now (through its data provider). */
    public List<DynamicObject> getListRows() {
        List<String> fields = new ArrayList<>();
        Set<String> keys = entityFieldKeys();
        for (IListColumn c : listColumns) {
            String k = c == null ? null : c.getListFieldKey();
            if (k != null && keys.contains(k.contains(".") ? k.substring(0, k.indexOf('.')) : k)) {
                fields.add(k);
            }
        }
        listDataProvider.setSelectFields(fields);
        listDataProvider.setQFilters(getListQFilters());
        return new ArrayList<>(listDataProvider.getData(0, 0));
    }

    /** User action: selects the rows with these primary keys; the last one becomes the current row. */
    public void selectListRows(Object... pks) {
        selectedRows.clear();
        currentRow = null;
        for (Object pk : pks) {
            currentRow = new ListSelectedRow(pk, rowIndexOf(pk));
            selectedRows.add(currentRow);
        }
    }

    /** User action: makes the row with this key the current row (a click on it). */
    public void setCurrentRow(Object pk) {
        currentRow = new ListSelectedRow(pk, rowIndexOf(pk));
        selectedRows.clear();
        selectedRows.add(currentRow);
    }

    private int rowIndexOf(Object pk) {
        List<DynamicObject> rows = getListRows();
        for (int i = 0; i < rows.size(); i++) {
            Object id = rows.get(i).getPkValue();
            if (id != null && pk != null && id.toString().equals(pk.toString())) {
                return i;
            }
        }
        return -1;
    }

    /** User action: a click on the hyperlink of a field in the row with this key; true when a plug-in cancelled it. */
    public boolean hyperLinkClick(String fieldName, Object pk) {
        setCurrentRow(pk);
        Object source = getControl(gridKey());
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(source == null ? this : source,
                fieldName, currentRow.getRowKey()));
        for (AbstractListPlugin p : listPlugins()) {
            p.billListHyperLinkClick(args);
        }
        return args.isCancel();
    }

    private String gridKey() {
        List<String> keys = controlKeys("listgrid");
        return keys.isEmpty() ? "gridview" : keys.get(0);
    }

    // ---- filters ----

    /** User action: sets a filter control's values and refreshes the list. */
    public void setControlFilter(String fieldName, Object... values) {
        controlFilters.setFilter(fieldName, new ArrayList<>(Arrays.asList(values)));
        refresh();
    }

    /** Rebuilds the columns (beforeCreateListColumns) for the current filters. */
    public void refresh() {
        createListColumns();
    }

    /**
     * User action: the filter panel's search with the given values per field. Plug-ins see them as
     * "customfilter" ({FieldName:[f], Value:[..]}) and may change them; what remains becomes the
     * control filters, then the list is refreshed.
     */
    public void filterSearch(Map<String, List<Object>> values) {
        List<Map<String, List<Object>>> customfilter = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : values.entrySet()) {
            Map<String, List<Object>> item = new HashMap<>();
            item.put("FieldName", new ArrayList<>(Arrays.asList((Object) e.getKey())));
            item.put("Value", new ArrayList<>(e.getValue() == null ? new ArrayList<>() : e.getValue()));
            customfilter.add(item);
        }
        Map<String, Object> filterValues = new HashMap<>();
        filterValues.put("customfilter", customfilter);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(filterValues);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerSearchClick(args);
        }
        controlFilters.clear();
        Object after = args.getFilterValues().get("customfilter");
        if (after instanceof List) {
            for (Object o : (List<?>) after) {
                if (o instanceof Map) {
                    Map<?, ?> item = (Map<?, ?>) o;
                    List<?> names = (List<?>) item.get("FieldName");
                    List<?> vals = (List<?>) item.get("Value");
                    if (names != null && !names.isEmpty()) {
                        controlFilters.setFilter(String.valueOf(names.get(0)),
                                vals == null ? new ArrayList<>() : new ArrayList<Object>(vals));
                    }
                }
            }
        }
        refresh();
    }

    /** User action: opens a filter column's choices; returns (and keeps) the filters the plug-ins set. */
    public List<QFilter> filterColumnSetFilter(String fieldName) {
        SetFilterEvent evt = new SetFilterEvent(fieldName);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterColumnSetFilter(evt);
        }
        return evt.getCustomQFilters();
    }

    /** User action: opens the F7 of a filter panel field; the event carries the plug-ins' filters. */
    public BeforeFilterF7SelectEvent filterContainerBeforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName);
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerBeforeF7Select(evt);
        }
        return evt;
    }

    // ---- read-back ----

    public List<String> getListColumnKeys() {
        List<String> keys = new ArrayList<>();
        for (IListColumn c : listColumns) {
            keys.add(c == null ? null : c.getListFieldKey());
        }
        return keys;
    }

    public CommonFilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : commonFilterColumns) {
            if (c instanceof CommonFilterColumn && fieldName.equals(c.getFieldName())) {
                return (CommonFilterColumn) c;
            }
        }
        return null;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    // ---- filter choices, refresh, toolbar ----

    private int refreshCount;

    /** Before filterContainerInit, each reference column (x.id) gets its choices, as the panel builds them. */
    private void initFilterChoices() {
        for (FilterColumn c : commonFilterColumns) {
            if (c.getFieldName() != null && c.getFieldName().endsWith(".id")) {
                filterChoices(c.getFieldName());
            }
        }
    }

    /**
     * User action: opens a reference filter column's choices: filterColumnSetFilter runs, and the
     * column's combo items become the referenced entity's rows (id, name) that pass the filters set.
     */
    public List<ComboItem> filterChoices(String fieldName) {
        List<QFilter> filters = filterColumnSetFilter(fieldName);
        JSONObject field = entityField(fieldName.substring(0, fieldName.indexOf('.')));
        String ref = field == null ? null : field.getString("ref") != null ? field.getString("ref")
                : "org".equals(field.getString("type")) ? "bos_org" : null;
        List<ComboItem> items = new ArrayList<>();
        if (ref != null) {
            QFilter[] f = filters == null ? null : filters.toArray(new QFilter[0]);
            for (DynamicObject row : QueryServiceHelper.query(ref, "id,name", f)) {
                items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
            }
        }
        CommonFilterColumn col = getFilterColumn(fieldName);
        if (col != null) {
            col.setComboItems(items);
        }
        return items;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /** Items of a list's toolbar reach every list plug-in (once), as on the host. */
    @Override
    public boolean itemClick(String toolbarKey, String itemKey) {
        Control bar = getControl(toolbarKey);
        if (bar instanceof Toolbar) {
            for (AbstractListPlugin p : listPlugins()) {
                if (!bar.getListeners(ItemClickListener.class).contains(p)) {
                    ((Toolbar) bar).addItemClickListener(p);
                }
            }
        }
        return super.itemClick(toolbarKey, itemKey);
    }

    /** List operations: delete removes the selected rows of the list entity; new opens its bill; refresh rebuilds the list (counted). */
    @Override
    protected void runOperation(AbstractOperate op) {
        switch (op.getOperateKey()) {
            case "delete": case "deletesingle":
                for (Object pk : selectedRows.getPrimaryKeyValues()) {
                    kd.bos.orm.DataStore.delete(getListEntityId(), pk);
                }
                selectedRows.clear();
                break;
            case "new":
                FormShowParameter p = new FormShowParameter();
                p.setFormId(getListEntityId());
                showForm(p);
                break;
            case "refresh":
                refreshCount++;
                refresh();
                break;
            default:
                super.runOperation(op);
        }
    }

    /**
     * User action: a click on a node of the tree. A tree list whose metadata names a "treeEntity"
     * (rows with id, name, parent) shows that entity's rows as nodes.
     */
    public void clickTreeNode(String nodeId) {
        TreeView tree = getTreeView();
        String entity = formMeta().getString("treeEntity");
        if (tree.getRootNodes().isEmpty() && entity != null) {
            Map<String, kd.bos.entity.tree.TreeNode> nodes = new LinkedHashMap<>();
            for (DynamicObject r : kd.bos.orm.DataStore.rows(entity)) {
                Object parent = r.get("parent_id");
                nodes.put(String.valueOf(r.getPkValue()), new kd.bos.entity.tree.TreeNode(
                        parent == null ? null : String.valueOf(parent), String.valueOf(r.getPkValue()), r.getString("name")));
            }
            for (kd.bos.entity.tree.TreeNode n : nodes.values()) {
                kd.bos.entity.tree.TreeNode parent = nodes.get(n.getParentid());
                if (parent != null) {
                    parent.addChild(n);
                } else {
                    tree.addNode(n);
                }
            }
        }
        kd.bos.entity.tree.TreeNode node = tree.getNode(nodeId);
        tree.treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }
}
