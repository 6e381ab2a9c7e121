// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tick of a started progress bar. */
public class ProgressEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ProgressEvent(Object source) {
        super(source);
    }
}
