// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The values a list filter control holds for one field. */
public class ControlFilter {
    private final String fieldName;
    private final List<Object> value = new ArrayList<>();

    public ControlFilter(String fieldName, List<Object> values) {
        this.fieldName = fieldName;
        if (values != null) {
            value.addAll(values);
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getValue() {
        return value;
    }
}
