// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/** Common part of report columns and column groups. */
public abstract class AbstractReportColumn {
    private LocaleString caption;
    private String fieldKey;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
