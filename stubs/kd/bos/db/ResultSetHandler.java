// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.db;

import java.sql.ResultSet;

/** Reads the result of a query into a value. */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
