// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Outcome of an operation. */
public class OperationResult {

    private boolean success;
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return "OperationResult(success=" + success + ", ids=" + successPkIds + ")";
    }
}
