// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

/** A text field; its button click reaches the button-click listeners. */
public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener listener) {
        addListener(listener);
    }
}
