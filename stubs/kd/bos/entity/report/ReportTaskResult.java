// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** The result of a report query: its rows, read a range at a time. */
public class ReportTaskResult {
    private final List<DynamicObject> rows;

    public ReportTaskResult(List<DynamicObject> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    public ReportRowSet getData(int start, int limit) {
        int from = Math.max(0, Math.min(start, rows.size()));
        int to = Math.max(from, Math.min(rows.size(), from + Math.max(0, limit)));
        return new ReportRowSet(new ArrayList<>(rows.subList(from, to)));
    }
}
