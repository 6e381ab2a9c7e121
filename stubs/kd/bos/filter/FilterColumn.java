// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.filter;

/** A column of a list's filter panel. */
public class FilterColumn {
    private String fieldName;
    private String caption;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName, String caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
