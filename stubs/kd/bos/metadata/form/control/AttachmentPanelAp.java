// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

/** Metadata of an attachment panel. */
public class AttachmentPanelAp extends ControlAp {

    public AttachmentPanelAp(String key, LocaleString name) {
        super(key, name);
    }
}
