// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo: value and caption. */
public class ComboItem {
    private String id;
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
