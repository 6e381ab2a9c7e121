// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Queries the in-memory store; rows are flat, keyed by alias (see DataStore.query). */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection coll = new DynamicObjectCollection();
        coll.addAll(DataStore.query(entity, selectFields, filters, orderBy, top));
        return coll;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return DataStore.exists(entity, filters);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = DataStore.query(entity, selectFields, filters, orderBy, top);
        List<String> fields = DataStore.aliases(selectFields == null ? "" : selectFields);
        if ((fields.isEmpty() || "*".equals(selectFields.trim())) && !rows.isEmpty()) {
            fields = new ArrayList<>(rows.get(0).getValues().keySet());
        }
        return new MemDataSet(fields, rows);
    }
}
