// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.MetadataRepository;
import kd.bos.orm.DataStore;

/** Holds one DynamicObject typed from the form's entity metadata; changes reach the view's plug-ins. */
public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;

    /** The type comes from the metadata of id (a form's own fields, or the entity it names); open if none. */
    public FormDataModel(String id, FormView view) {
        this.view = view;
        MainEntityType t = null;
        if (MetadataRepository.exists(id)) {
            try {
                t = EntityMetadataCache.getDataEntityType(id);
            } catch (IllegalArgumentException e) {
                t = null;
            }
        }
        this.type = t != null ? t : new MainEntityType(id);
    }

    public String getEntityId() {
        return type.getName();
    }

    public void createNewData() {
        data = new DynamicObject(type);
        currentRows.clear();
    }

    /** Saves the data entity (ids assigned) and keeps working on a copy, so the store keeps what was saved. */
    public void save() {
        DataStore.save(getDataEntity());
        data = DataStore.loaded(data);
    }

    /** Loads a copy of the stored row with this pk; false when there is none. */
    public boolean load(Object pkId) {
        DynamicObject stored = DataStore.get(getEntityId(), pkId);
        if (stored == null) {
            return false;
        }
        data = DataStore.loaded(stored);
        currentRows.clear();
        return true;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (data == null) {
            createNewData();
        }
        return data;
    }

    /** The entry holding the field key (or key without "_id"), null for header or unknown keys. */
    public String entryOf(String key) {
        String base = key.endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        if (type.getProperty(key) != null || type.getProperty(base) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                if (item != null && (item.getProperty(key) != null || item.getProperty(base) != null)) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    /** The declared property of a header or entry field, or null. */
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        String entry = p == null ? entryOf(key) : null;
        if (entry != null) {
            p = ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(key);
        }
        return p;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return headerValue(key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getValue(key, row);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return headerValue(key);
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            set(getDataEntity(), key, value, 0);
        } else if (getEntryCurrentRowIndex(entry) >= 0) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            set(getDataEntity(), key, value, row);
        } else {
            set(getEntryEntity(entry).get(row), key, value, row);
        }
    }

    private void set(DynamicObject target, String key, Object value, int row) {
        String name = key;
        IDataEntityProperty p = getProperty(key);
        if (p == null && key.endsWith("_id")) {
            p = getProperty(key.substring(0, key.length() - 3));
            name = p == null ? key : p.getName();
        }
        Object newValue = convert(p, value);
        Object oldValue = target.get(name);
        target.set(name, newValue);
        if (view != null && !same(oldValue, newValue)) {
            IDataEntityProperty prop = p != null ? p : new DynamicProperty(name, "text");
            ChangeData change = new ChangeData(oldValue, newValue, row);
            view.onPropertyChanged(new PropertyChangedArgs(this, prop, new ChangeData[]{change}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Collection && b instanceof Collection) {
            return ((Collection<?>) a).isEmpty() && ((Collection<?>) b).isEmpty();
        }
        return Objects.equals(a, b);
    }

    private static boolean blank(Object v) {
        return v == null || "".equals(v.toString().trim());
    }

    /** Converts a value to what the property holds; basedata ids are loaded from the store. */
    private static Object convert(IDataEntityProperty p, Object v) {
        if (p == null || p.getFieldType() == null) {
            return v;
        }
        switch (p.getFieldType()) {
            case "basedata": case "org": case "user":
                return toRef(p.getRefEntity(), v);
            case "mulbasedata":
                return toMulti((MulBasedataProp) p, v);
            case "long": case "pk":
                return blank(v) ? 0L : DynamicObject.toLong(v);
            case "int":
                return blank(v) ? 0 : (int) DynamicObject.toLong(v);
            case "decimal": case "amount":
                return blank(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "boolean":
                return DynamicObject.toBoolean(v);
            case "date": case "datetime":
                return toDate(v);
            case "text": case "largetext": case "combo":
                return v == null ? null : v.toString();
            default:
                return v;
        }
    }

    private static Object toRef(String ref, Object v) {
        if (v instanceof DynamicObject || ref == null) {
            return v;
        }
        if (blank(v) || v instanceof Number && ((Number) v).longValue() == 0L) {
            return null;
        }
        return DataStore.get(ref, v);
    }

    private static DynamicObjectCollection toMulti(MulBasedataProp p, Object v) {
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getDynamicCollectionItemPropertyType());
        Collection<?> items = v instanceof Collection ? (Collection<?>) v
                : v instanceof Object[] ? Arrays.asList((Object[]) v) : blank(v) ? Arrays.asList() : Arrays.asList(v);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                rows.add((DynamicObject) item);
                continue;
            }
            Object target = toRef(p.getRefEntity(), item);
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", target);
            row.set("fbasedataid_id", target instanceof DynamicObject ? ((DynamicObject) target).getPkValue() : item);
        }
        return rows;
    }

    private static Date toDate(Object v) {
        Date d = blank(v) ? null : DynamicObject.toDate(v);
        if (d == null && !blank(v)) {
            throw new IllegalArgumentException("not a date: " + v);
        }
        return d;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = getDataEntity().getDynamicObjectCollection(entryKey);
        if (rows == null) {
            rows = new DynamicObjectCollection(new DynamicObjectType(entryKey));
            data.set(entryKey, rows);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        if (count > 0) {
            currentRows.put(entryKey, indexes[count - 1]);
            if (view != null) {
                view.onAfterAddRow(new AfterAddRowEventArgs(this, added));
            }
        }
        return indexes;
    }

    /** Removes the given rows and renumbers seq. */
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        currentRows.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        String entryKey = null;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && (getDataEntity().get(p.getName()) == rows
                    || ((EntryProp) p).getDynamicCollectionItemPropertyType() == rows.getDynamicObjectType())) {
                entryKey = p.getName();
            }
        }
        if (entryKey == null) {
            entryKey = rows.getDynamicObjectType().getName();
        }
        if (getDataEntity().get(entryKey) != rows) {
            data.set(entryKey, rows);
        }
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            currentRows.put(entryKey, rows.size() - 1);
        }
    }

    /** "<basedata>_id" of an empty reference reads 0L, as the host's hidden id property does. */
    private Object headerValue(String key) {
        Object v = getDataEntity().get(key);
        IDataEntityProperty p = v == null && key.endsWith("_id") ? type.getProperty(key.substring(0, key.length() - 3)) : null;
        return p != null && p.getRefEntity() != null && !"mulbasedata".equals(p.getFieldType()) ? (Object) 0L : v;
    }
}
