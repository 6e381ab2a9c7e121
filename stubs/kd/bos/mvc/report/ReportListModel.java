// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportTaskResult;

/** The rows and columns of a report list after a search. */
public class ReportListModel implements IReportListModel {
    private List<DynamicObject> rows = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();

    public void setData(List<DynamicObject> rows, List<AbstractReportColumn> columns) {
        this.rows = rows == null ? new ArrayList<>() : rows;
        this.columns = columns == null ? new ArrayList<>() : columns;
    }

    @Override
    public DynamicObject getRowData(int rowIndex) {
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public ReportTaskResult getReportTaskResult() {
        return new ReportTaskResult(rows);
    }
}
