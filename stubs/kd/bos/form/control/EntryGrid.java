// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control;

/** The grid of an entry; its key is the entry key. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }
}
