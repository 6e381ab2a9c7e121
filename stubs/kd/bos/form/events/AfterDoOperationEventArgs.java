// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.events;

import java.util.EventObject;

/** An operation ran (source: the operation). */
public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String operateKey;

    public AfterDoOperationEventArgs(Object source, String operateKey) {
        super(source);
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
