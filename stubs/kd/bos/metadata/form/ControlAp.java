// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/** Metadata of a control: key and display name. */
public class ControlAp {
    private String key;
    private LocaleString name;

    public ControlAp() {
    }

    public ControlAp(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}
