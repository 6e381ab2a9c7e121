// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.report.ReportListModel;

/** The grid of a report: its model (rows) and hyperlink clicks. */
public class ReportList extends Control {
    private IReportListModel reportModel = new ReportListModel();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }

    public IReportListModel getReportModel() {
        return reportModel;
    }

    public void setReportModel(IReportListModel reportModel) {
        this.reportModel = reportModel == null ? new ReportListModel() : reportModel;
    }

    /** A click on the hyperlink of a field in a row. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, rowIndex);
        for (HyperLinkClickListener l : getListeners(HyperLinkClickListener.class)) {
            l.hyperLinkClick(evt);
        }
    }
}
