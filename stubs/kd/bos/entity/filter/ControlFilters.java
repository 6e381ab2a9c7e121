// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Filter values of a list's filter controls, by field name ("type", "org.id"). */
public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    public List<Object> getFilter(String fieldName) {
        ControlFilter f = filters.get(fieldName);
        return f == null ? null : f.getValue();
    }

    public void setFilter(String fieldName, List<Object> values) {
        if (values == null) {
            filters.remove(fieldName);
        } else {
            filters.put(fieldName, new ControlFilter(fieldName, values));
        }
    }

    public void clear() {
        filters.clear();
    }
}
