// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Runs operations on data entities and records each run in {@link #EXECUTED}. */
public class OperationServiceHelper {

    /** Every executed operation, in order; the harness and tests read and clear it. */
    public static final List<ExecutedOperation> EXECUTED = new CopyOnWriteArrayList<>();

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        // The operations' engines (e.g. the archive engine of fi_archive) are not in this code: an operation
        // answers success for the given entities without doing anything to them.
        List<Object> ids = new ArrayList<>();
        OperationResult result = new OperationResult();
        if (dataEntities != null) {
            for (DynamicObject obj : dataEntities) {
                ids.add(obj == null ? null : obj.getPkValue());
                if (obj != null) {
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
            }
        }
        EXECUTED.add(new ExecutedOperation(operationKey, entityNumber, ids, option));
        result.setSuccess(true);
        return result;
    }

    /** One recorded run: operation key, entity, ids and the option's variables at that time. */
    public static class ExecutedOperation {

        private final String operationKey;
        private final String entityNumber;
        private final List<Object> ids;
        private final Map<String, String> variables;

        ExecutedOperation(String operationKey, String entityNumber, List<Object> ids, OperateOption option) {
            this.operationKey = operationKey;
            this.entityNumber = entityNumber;
            this.ids = Collections.unmodifiableList(ids);
            // The option's variables as they were when the operation ran.
            this.variables = option == null ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(option.getVariables()));
        }

        public String getOperationKey() {
            return operationKey;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public Map<String, String> getVariables() {
            return variables;
        }

        @Override
        public String toString() {
            return "ExecutedOperation(" + operationKey + ", " + entityNumber + ", ids=" + ids + ")";
        }
    }
}
