// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String fieldType = "text";
    private String alias;
    private LocaleString displayName;
    private String refEntity;
    private String displayProp;
    private boolean mustInput;
    private List<String[]> comboItems = new ArrayList<>();

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String fieldType) {
        this.name = name;
        this.fieldType = fieldType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public List<String[]> getComboItems() {
        return comboItems;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (fieldType) {
            case "long": case "pk": return Long.class;
            case "int": return Integer.class;
            case "decimal": case "amount": return BigDecimal.class;
            case "boolean": return Boolean.class;
            case "date": case "datetime": return Date.class;
            case "basedata": case "org": case "user": return DynamicObject.class;
            case "mulbasedata": case "entry": return DynamicObjectCollection.class;
            default: return String.class;
        }
    }

    /** The value a new object holds for this property. */
    public Object getDefaultValue() {
        if (defValue != null) {
            return defValue;
        }
        switch (fieldType) {
            case "long": case "pk": return 0L;
            case "int": return 0;
            case "decimal": case "amount": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "text": case "largetext": case "combo": return "";
            default: return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    // The field's default from its metadata ("default"), if any.
    private Object defValue;

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
