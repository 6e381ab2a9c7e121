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
}
