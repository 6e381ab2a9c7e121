// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows a report list shows. */
public interface IReportListModel {

    DynamicObject getRowData(int rowIndex);

    int getRowCount();
}
