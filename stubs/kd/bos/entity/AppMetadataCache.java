// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class AppMetadataCache {
    /** Apps are rows of the store entity "bos_devportal_bizapp" (id, number); an unknown app gives null. */
    public static final String APP_ENTITY = "bos_devportal_bizapp";

    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject app : DataStore.rows(APP_ENTITY)) {
            if (appNumber.equals(app.getString("number")) || appNumber.equals(app.getString("id"))) {
                return new AppInfo(app.getString("id"));
            }
        }
        return null;
    }
}
