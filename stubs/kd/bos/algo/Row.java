// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public interface Row {
    /** The field names of the data set, in select order. */
    List<String> getFieldNames();

    Object get(String field);

    Object get(int index);

    String getString(String field);

    String getString(int index);

    Long getLong(String field);

    Integer getInteger(String field);

    Boolean getBoolean(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);
}
