// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.MetadataRepository;

/** A type made from a name only is open: it declares nothing and its objects take any key. */
public class DynamicObjectType {
    private final String name;
    private final DynamicPropertyCollection properties = new DynamicPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The declared property, or for an open type the property of the entity of the same name. */
    public IDataEntityProperty findProperty(String prop) {
        IDataEntityProperty p = properties.get(prop);
        if (p == null && properties.isEmpty() && name != null && MetadataRepository.exists(name)) {
            p = EntityMetadataCache.getDataEntityType(name).getProperty(prop);
        }
        return p;
    }

    @Override
    public String toString() {
        return name;
    }
}
