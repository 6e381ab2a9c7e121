// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.events;

import java.util.EventObject;

/** An event a listener may cancel. */
public class CancelEventObject extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public CancelEventObject(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
