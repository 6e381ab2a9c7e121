// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.report;

import kd.bos.form.IFormView;

/** The view of a report form. */
public interface IReportView extends IFormView {
}
