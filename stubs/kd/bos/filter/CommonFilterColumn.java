// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/** A common filter column: default value and combo items. */
public class CommonFilterColumn extends FilterColumn {
    private String defaultValue;
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName, String caption) {
        super(fieldName, caption);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }
}
