// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

/**
 * The view of a report form. search() builds the FilterInfo from the form's fields (and the
 * filter grids' conditions as common filters), runs the data plug-in's query and getColumns,
 * and fills the report list's model.
 */
public class ReportView extends FormView implements IReportView {
    private String lastError;

    public ReportView(FormShowParameter param) {
        super(param);
    }

    private JSONObject formMeta() {
        return getMetadata();
    }

    /** Report controls by kind: reportlist, filtergrid; the key "reportlistap" is the report list. */
    @Override
    protected Control createControl(String key, String kind, JSONObject def) {
        String k = kind == null ? ("reportlistap".equals(key) ? "reportlist" : "") : kind.toLowerCase();
        switch (k) {
            case "reportlist":
                return new ReportList();
            case "filtergrid":
                return new FilterGrid();
            default:
                return super.createControl(key, kind, def);
        }
    }

    /** The report grid: the first control of kind "reportlist", else "reportlistap". */
    public ReportList getReportList() {
        List<String> keys = controlKeys("reportlist");
        return getControl(keys.isEmpty() ? "reportlistap" : keys.get(0));
    }

    /** The filter the next search uses: the show parameter's items, then the form's field values, then grid filters. */
    public FilterInfo buildFilterInfo() {
        FilterInfo filter = new FilterInfo();
        FormShowParameter p = getFormShowParameter();
        if (p instanceof ReportShowParameter && ((ReportShowParameter) p).getQueryParam() != null
                && ((ReportShowParameter) p).getQueryParam().getFilter() != null) {
            FilterInfo given = ((ReportShowParameter) p).getQueryParam().getFilter();
            for (FilterItemInfo item : given.getFilterItems()) {
                filter.addFilterItem(item.getPropName(), item.getValue());
            }
            filter.getCommFilter().putAll(given.getCommFilter());
        }
        JSONArray fields = formMeta().getJSONArray("fields");
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                String key = fields.getJSONObject(i).getString("key");
                filter.addFilterItem(key, getModel().getValue(key));
            }
        }
        for (String key : controlKeys("filtergrid")) {
            FilterGrid grid = getControl(key);
            String entity = grid.getEntityNumber();
            FilterCondition fc = grid.getFilterGridState().getFilterCondition();
            if (entity != null && fc != null && !fc.getFilterRow().isEmpty()) {
                FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entity), fc, true);
                QFilter q = builder.buildFilter(true);
                filter.setCommFilter(entity, q);
            }
        }
        return filter;
    }

    /**
     * User action: the report's search. Returns false when the data plug-in failed; its message is
     * shown as an error notification and kept as getLastError().
     */
    public boolean search() {
        lastError = null;
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(buildFilterInfo());
        FormShowParameter p = getFormShowParameter();
        param.getCustomParam().putAll(p.getCustomParams());
        String pluginClass = formMeta().getString("dataPlugin");
        List<DynamicObject> rows = new ArrayList<>();
        List<AbstractReportColumn> columns = initialColumns();
        if (pluginClass != null) {
            try {
                AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(pluginClass)
                        .getDeclaredConstructor().newInstance();
                try (DataSet ds = plugin.query(param, null)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            rows.add(toDynamicObject(row));
                        }
                    }
                }
                columns = plugin.getColumns(columns);
            } catch (Throwable t) {
                Throwable cause = t;
                while (cause instanceof java.lang.reflect.InvocationTargetException && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                lastError = cause.getMessage() == null ? cause.toString() : cause.getMessage();
                showErrorNotification(lastError);
                return false;
            }
        }
        ReportListModel model = new ReportListModel();
        model.setData(rows, columns);
        getReportList().setReportModel(model);
        return true;
    }

    private List<AbstractReportColumn> initialColumns() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONArray declared = formMeta().getJSONArray("listColumns");
        if (declared != null) {
            for (int i = 0; i < declared.size(); i++) {
                JSONObject c = declared.getJSONObject(i);
                ReportColumn col = new ReportColumn();
                col.setFieldKey(c.getString("key"));
                String name = c.getString("name");
                col.setCaption(new LocaleString(name == null ? "" : name));
                col.setFieldType(c.getString("type"));
                columns.add(col);
            }
        }
        return columns;
    }

    private static DynamicObject toDynamicObject(Row row) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(null));
        for (String field : row.getFieldNames()) {
            obj.set(field, row.get(field));
        }
        return obj;
    }

    /** User action: a click on a report hyperlink. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        getReportList().hyperLinkClick(fieldName, rowIndex);
    }

    public String getLastError() {
        return lastError;
    }

    public ReportListModel getReportListModel() {
        return getReportList().getReportModel() instanceof ReportListModel
                ? (ReportListModel) getReportList().getReportModel() : null;
    }
}
