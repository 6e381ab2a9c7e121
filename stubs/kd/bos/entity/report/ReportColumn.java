// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.report;

/** A report column with its field type. */
public class ReportColumn extends AbstractReportColumn {
    private String fieldType;

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
