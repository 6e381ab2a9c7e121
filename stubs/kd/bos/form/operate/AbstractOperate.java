// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.operate;

/** An operation run on a form (save, deleteentry, ...). */
public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
