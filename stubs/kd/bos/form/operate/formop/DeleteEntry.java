// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.AbstractOperate;

/** Deletes the selected entry rows. */
public class DeleteEntry extends AbstractOperate {
    public DeleteEntry(String operateKey) {
        super(operateKey);
    }
}
