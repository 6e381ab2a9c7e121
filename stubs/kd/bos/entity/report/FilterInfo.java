// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** A report's filter: items by name, and common filters (of filter grids) by entity. */
public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final Map<String, QFilter> commFilter = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item != null) {
            item.setValue(value);
        } else {
            filterItems.add(new FilterItemInfo(propName, value));
        }
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : String.valueOf(v);
    }

    public DynamicObject getDynamicObject(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public Date getDate(String propName) {
        Object v = getValue(propName);
        return v instanceof Date ? (Date) v : null;
    }

    public QFilter getCommFilter(String entity) {
        return commFilter.get(entity);
    }

    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public void setCommFilter(String entity, QFilter filter) {
        if (filter == null) {
            commFilter.remove(entity);
        } else {
            commFilter.put(entity, filter);
        }
    }
}
