// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

/** The list's columns before they are created; plug-ins may remove or add columns. */
public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public IListColumn getListColumn(String key) {
        for (IListColumn c : listColumns) {
            if (c != null && key != null && key.equals(c.getListFieldKey())) {
                return c;
            }
        }
        return null;
    }
}
