// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;

/** Rows were added to an entry. */
public class AfterAddRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(Object source, RowDataEntity[] rowDataEntities) {
        super(source);
        this.rowDataEntities = rowDataEntities;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
