// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** An operation is about to run (source: the operation); may be cancelled. */
public class BeforeDoOperationEventArgs extends CancelEventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
