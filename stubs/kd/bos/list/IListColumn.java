// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.list;

/** A column of a list. */
public interface IListColumn {

    String getListFieldKey();
}
