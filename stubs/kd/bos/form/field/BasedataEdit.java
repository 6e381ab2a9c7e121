// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

/** A basedata field; opening its F7 reaches the before-F7 listeners. */
public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }
}
