// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.orm;

import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entity, QFilter[] filters) {
        return DataStore.exists(entity, filters);
    }
}
