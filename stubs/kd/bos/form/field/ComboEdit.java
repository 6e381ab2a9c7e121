// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A combo field with its items. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : new ArrayList<>(comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
