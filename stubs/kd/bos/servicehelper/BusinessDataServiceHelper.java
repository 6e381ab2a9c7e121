// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.MetadataRepository;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Loads whole objects (copies, references resolved) from the store; the select list is not needed for that. */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObjectType type = MetadataRepository.exists(entity) ? EntityMetadataCache.getDataEntityType(entity)
            : new DynamicObjectType(entity);
        return new DynamicObject(type);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return DataStore.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = loadSingle(pk, type.getName());
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.load(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = DataStore.get(entity, pk);
        return obj == null ? null : DataStore.loaded(obj);
    }

    /**
     * This stub keeps no cache and reads the same store as loadSingle, whereas the platform's
     * method serves the object from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, MainEntityType type) {
        return loadSingle(pk, type.getName());
    }
}
