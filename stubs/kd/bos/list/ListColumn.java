// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.list;

/** A list column made from the list's metadata ("listColumns"). */
public class ListColumn implements IListColumn {
    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
