// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Base of the edit controls of fields. */
public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
