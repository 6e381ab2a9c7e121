// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** One entry row with its index. */
public class RowDataEntity {
    private final int rowIndex;
    private final DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
