// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.algo;

public interface GroupbyDataSet {
    /** One row per distinct combination of the group fields, holding those fields. */
    DataSet finish();
}
