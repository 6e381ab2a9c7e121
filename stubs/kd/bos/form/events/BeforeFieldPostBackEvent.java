// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.events;

/** A user edit is about to reach the model; may be cancelled. */
public class BeforeFieldPostBackEvent extends CancelEventObject {
    private static final long serialVersionUID = 1L;
    private final int rowIndex;

    public BeforeFieldPostBackEvent(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
