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
        List<Object> ids = new ArrayList<>();
        List<DynamicObject> data = new ArrayList<>();
        if (dataEntities != null) {
            for (DynamicObject obj : dataEntities) {
                data.add(obj);
                ids.add(obj == null ? null : obj.getPkValue());
            }
        }
        EXECUTED.add(new ExecutedOperation(operationKey, entityNumber, ids, data, option));
        return runOperation(operationKey, entityNumber, data, option);
    }

    // The operations' engines (e.g. the archive engine of fi_archive) are not in this code: an operation
    // answers success for the given entities without doing anything to them.
    private static OperationResult runOperation(String operationKey, String entityNumber, List<DynamicObject> data,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : data) {
            if (obj != null) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        result.setSuccess(true);
        return result;
    }

    /** One recorded run: operation key, entity, ids, the option and its variables at that time. */
    public static class ExecutedOperation {

        private final String operationKey;
        private final String entityNumber;
        private final List<Object> ids;
        private final List<DynamicObject> dataEntities;
        private final OperateOption option;
        private final Map<String, String> variables;

        ExecutedOperation(String operationKey, String entityNumber, List<Object> ids, List<DynamicObject> dataEntities,
                OperateOption option) {
            this.operationKey = operationKey;
            this.entityNumber = entityNumber;
            this.ids = Collections.unmodifiableList(ids);
            this.dataEntities = Collections.unmodifiableList(dataEntities);
            this.option = option;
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

        public List<Object> getIds() {
            return ids;
        }

        public List<DynamicObject> getDataEntities() {
            return dataEntities;
        }

        public OperateOption getOption() {
            return option;
        }

        public Map<String, String> getVariables() {
            return variables;
        }

        /** A variable of the option when the operation ran, or null. */
        public String getVariableValue(String name) {
            return variables.get(name);
        }

        @Override
        public String toString() {
            return "ExecutedOperation(" + operationKey + ", " + entityNumber + ", ids=" + ids + ")";
        }
    }
}
