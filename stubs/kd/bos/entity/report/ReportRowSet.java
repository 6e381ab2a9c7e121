// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** A forward cursor over report rows. */
public class ReportRowSet {
    private final List<DynamicObject> rows;
    private int index = -1;

    public ReportRowSet(List<DynamicObject> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    public boolean next() {
        if (index + 1 < rows.size()) {
            index++;
            return true;
        }
        index = rows.size();
        return false;
    }

    public Object getObject(String field) {
        if (index < 0 || index >= rows.size()) {
            throw new IllegalStateException("no current row");
        }
        return rows.get(index).get(field);
    }
}
