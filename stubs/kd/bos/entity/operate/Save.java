// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

/** Saves the form's data entity. */
public class Save extends AbstractOperate {
    public Save(String operateKey) {
        super(operateKey);
    }
}
