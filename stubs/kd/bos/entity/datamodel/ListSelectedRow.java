// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.datamodel;

/** A selected list row. */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private int rowKey = -1;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, int rowKey) {
        this(primaryKeyValue);
        this.rowKey = rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }
}
