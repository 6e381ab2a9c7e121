// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String id) {
        return EntityMetadataCache.getDataEntityType(id);
    }
}
