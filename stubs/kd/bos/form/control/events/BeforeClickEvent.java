// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventObject;

/** Before a click reaches the click listeners; may be cancelled. */
public class BeforeClickEvent extends CancelEventObject {
    private static final long serialVersionUID = 1L;

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
