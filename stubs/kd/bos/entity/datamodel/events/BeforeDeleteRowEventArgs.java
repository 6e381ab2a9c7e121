// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.datamodel.events;

import kd.bos.form.events.CancelEventObject;

/** Entry rows are about to be deleted; may be cancelled. */
public class BeforeDeleteRowEventArgs extends CancelEventObject {
    private static final long serialVersionUID = 1L;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(Object source, int[] rowIndexs) {
        super(source);
        this.rowIndexs = rowIndexs;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
