// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.events;

import java.util.EventObject;

/** The form is about to close; may be cancelled. */
public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
