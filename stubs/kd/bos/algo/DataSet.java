// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.algo;

import java.util.Iterator;

/** Rows read once, in order; iterator() is the data set itself. */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();

    DataSet orderBy(String[] fields);

    DataSet copy();

    GroupbyDataSet groupBy(String... fields);
}
