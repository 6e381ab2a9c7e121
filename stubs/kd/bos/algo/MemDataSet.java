// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

/** A DataSet over flat DynamicObject rows (as DataStore.query gives them). */
public class MemDataSet implements DataSet {
    private final List<String> fields;
    private final List<DynamicObject> rows;
    private int pos;

    public MemDataSet(List<String> fields, List<DynamicObject> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(rows.get(pos++));
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    private List<DynamicObject> rest() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    @Override
    public DataSet orderBy(String[] orderBys) {
        List<DynamicObject> list = rest();
        Comparator<DynamicObject> cmp = DataStore.orderBy(Arrays.asList(orderBys), f -> r -> r.get(f));
        if (cmp != null) {
            list.sort(cmp);
        }
        return new MemDataSet(fields, list);
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(fields, rest());
    }

    @Override
    public GroupbyDataSet groupBy(String... groupFields) {
        return () -> {
            Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
            DynamicObjectType type = new DynamicObjectType(null);
            for (DynamicObject r : rest()) {
                List<Object> key = new ArrayList<>();
                DynamicObject g = new DynamicObject(type);
                for (String f : groupFields) {
                    key.add(DataStore.norm(r.get(f)));
                    g.set(f, r.get(f));
                }
                groups.putIfAbsent(key, g);
            }
            pos = rows.size();
            return new MemDataSet(List.of(groupFields), new ArrayList<>(groups.values()));
        };
    }

    private final class MemRow implements Row {
        private final DynamicObject obj;

        MemRow(DynamicObject obj) {
            this.obj = obj;
        }

        @Override
        public List<String> getFieldNames() {
            return fields;
        }

        @Override
        public Object get(String field) {
            return obj.get(field);
        }

        @Override
        public String getString(String field) {
            return obj.getString(field);
        }

        @Override
        public String getString(int index) {
            return obj.getString(fields.get(index));
        }

        @Override
        public Long getLong(String field) {
            return obj.get(field) == null ? null : obj.getLong(field);
        }

        @Override
        public String toString() {
            return obj.getValues().toString();
        }
    }
}
