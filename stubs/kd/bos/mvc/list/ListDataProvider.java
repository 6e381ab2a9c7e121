// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Gives a list its rows: by default the rows of the listed entity that pass the list's filters,
 * selecting "id" and the list's column keys. Subclasses override getData.
 */
public class ListDataProvider {
    private String entityId;
    private List<String> selectFields = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields == null ? new ArrayList<>() : selectFields;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Rows start .. start+limit-1 (limit <= 0: all from start). */
    public DynamicObjectCollection getData(int start, int limit) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.addAll(selectFields);
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, String.join(",", fields),
                qFilters.toArray(new QFilter[0]), orderBy);
        int from = Math.max(0, Math.min(start, rows.size()));
        int to = limit <= 0 ? rows.size() : Math.min(rows.size(), from + limit);
        rows.subList(to, rows.size()).clear();
        rows.subList(0, from).clear();
        return rows;
    }
}
