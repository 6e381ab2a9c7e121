// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    String appId;
    String mainOrg;
    LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
