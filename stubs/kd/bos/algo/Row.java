// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.algo;

import java.util.List;

public interface Row {
    /** The field names of the data set, in select order. */
    List<String> getFieldNames();

    Object get(String field);

    String getString(String field);

    String getString(int index);

    Long getLong(String field);
}
