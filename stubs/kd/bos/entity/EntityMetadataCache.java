// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.MetadataRepository;

/** Builds entity types from the JSON metadata (see MetadataRepository). */
public class EntityMetadataCache {
    private static final String PK = "{\"key\":\"id\",\"type\":\"pk\"}";
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * Entity types here are built from the JSON metadata of MetadataRepository and stay cached for
     * the life of the process, unlike the platform, which loads them from its published runtime
     * metadata.
     */
    public static MainEntityType getDataEntityType(String id) {
        MainEntityType t = TYPES.get(id);
        if (t == null) {
            JSONObject json = MetadataRepository.get(id);
            if (json == null) {
                throw new IllegalArgumentException("no metadata for entity " + id);
            }
            t = build(id, json);
            TYPES.put(id, t);
        }
        return t;
    }

    private static MainEntityType build(String id, JSONObject j) {
        String entity = j.getString("entity");
        if (entity != null && !entity.equals(id) && !j.containsKey("fields") && !j.containsKey("entries")) {
            return getDataEntityType(entity);
        }
        BillEntityType bill = "bill".equals(j.getString("kind")) || j.containsKey("billNo") ? new BillEntityType(id) : null;
        MainEntityType t = bill != null ? bill : new MainEntityType(id);
        if (bill != null) {
            bill.billNo = j.getString("billNo");
            bill.billStatus = j.getString("billStatus");
        }
        t.appId = j.getString("appId");
        t.mainOrg = j.getString("mainOrg");
        t.displayName = new LocaleString(j.getString("name"));
        addFields(t, j.getJSONArray("fields"), false);
        JSONArray entries = j.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            DynamicObjectType item = new DynamicObjectType(e.getString("key"));
            addFields(item, e.getJSONArray("fields"), true);
            EntryProp p = new EntryProp();
            init(p, e, "entry");
            p.setDynamicCollectionItemPropertyType(item);
            t.addProperty(p);
        }
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONArray fields, boolean entry) {
        if (fields == null || fields.stream().noneMatch(f -> "id".equals(((JSONObject) f).getString("key")))) {
            t.addProperty(prop(JSONObject.parseObject(PK)));
        }
        if (entry) {
            t.addProperty(prop(JSONObject.parseObject("{\"key\":\"seq\",\"type\":\"int\"}")));
        }
        for (int i = 0; fields != null && i < fields.size(); i++) {
            t.addProperty(prop(fields.getJSONObject(i)));
        }
    }

    private static DynamicProperty prop(JSONObject f) {
        String type = f.containsKey("type") ? f.getString("type") : "text";
        DynamicProperty p;
        switch (type) {
            case "long": case "pk": p = new LongProp(); break;
            case "amount": p = new AmountProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "date": case "datetime": p = new DateTimeProp(); break;
            // Org and user fields become plain BasedataProp here, while the platform uses its own
            // OrgProp and UserProp subclasses, so instanceof checks on those types never match in
            // this stub.
            case "basedata": case "org": case "user": p = new BasedataProp(); break;
            case "mulbasedata": p = new MulBasedataProp(); break;
            default: p = new FieldProp(); break;
        }
        init(p, f, type);
        String ref = f.getString("ref");
        p.setRefEntity(ref != null ? ref : "org".equals(type) ? "bos_org" : "user".equals(type) ? "bos_user" : null);
        p.setDisplayProp(f.getString("displayProp"));
        p.setMustInput(f.getBooleanValue("mustInput"));
        p.setDefValue(f.get("default"));
        JSONArray items = f.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject it = items.getJSONObject(i);
            p.getComboItems().add(new String[]{it.getString("value"), it.getString("caption")});
        }
        if (p instanceof MulBasedataProp) {
            DynamicObjectType item = new DynamicObjectType(p.getName());
            item.addProperty(prop(JSONObject.parseObject(PK)));
            BasedataProp target = new BasedataProp();
            target.setName("fbasedataid");
            target.setFieldType("basedata");
            target.setRefEntity(p.getRefEntity());
            item.addProperty(target);
            ((MulBasedataProp) p).setDynamicCollectionItemPropertyType(item);
        }
        return p;
    }

    private static void init(DynamicProperty p, JSONObject f, String type) {
        p.setName(f.getString("key"));
        p.setFieldType(type);
        p.setAlias(f.getString("alias"));
        p.setDisplayName(new LocaleString(f.getString("name")));
    }
}
