// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
    /**
     * One column per field (entry fields as "entry.field", basedata as "field.displayProp" or
     * "field.name"), keys fieldName, type (the metadata type) and caption; the primary keys are left out.
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, entityType, "");
        return columns;
    }

    private void addColumns(List<Map<String, Object>> columns, DynamicObjectType type, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                addColumns(columns, ((EntryProp) p).getDynamicCollectionItemPropertyType(), p.getName() + ".");
                continue;
            }
            if ("pk".equals(p.getFieldType()) || "seq".equals(p.getName()) && !prefix.isEmpty()) {
                continue;
            }
            String name = prefix + p.getName();
            if (p instanceof BasedataProp) {
                String display = ((BasedataProp) p).getDisplayProp();
                name = name + "." + (display == null ? "name" : display);
            }
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", name);
            column.put("type", p.getFieldType());
            column.put("caption", p.getDisplayName() == null ? "" : p.getDisplayName().toString());
            if (!p.getComboItems().isEmpty()) {
                column.put("comboItems", p.getComboItems());
            }
            columns.add(column);
        }
    }
}
