// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/** DynamicObject to and from JSON text; the type gives the value classes back. */
public class DataEntitySerializer {

    public static Object deSerializerFromString(String text, DynamicObjectType type) {
        return fromJson(JSON.parseObject(text), type);
    }

    private static DynamicObject fromJson(JSONObject j, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : j.keySet()) {
            Object v = j.get(key);
            IDataEntityProperty p = type == null ? null : type.getProperty(key);
            DynamicObjectType item = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType()
                : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getDynamicCollectionItemPropertyType() : null;
            if (v instanceof JSONArray) {
                DynamicObjectCollection coll = new DynamicObjectCollection(item != null ? item : new DynamicObjectType(key));
                for (Object o : (JSONArray) v) {
                    coll.add(fromJson((JSONObject) o, coll.getDynamicObjectType()));
                }
                v = coll;
            } else if (v instanceof JSONObject) {
                String ref = p == null ? null : p.getRefEntity();
                v = fromJson((JSONObject) v, new DynamicObjectType(ref != null ? ref : key));
            } else if (v != null && p != null) {
                Class<?> cls = p.getPropertyType();
                v = cls == Date.class && v instanceof Number ? new Date(((Number) v).longValue())
                    : cls == Long.class ? (Object) DynamicObject.toLong(v)
                    : cls == BigDecimal.class ? new BigDecimal(v.toString()) : v;
            }
            obj.set(key, v);
        }
        return obj;
    }
}
