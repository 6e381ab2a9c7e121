// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.list;

import kd.bos.form.control.TreeView;

/** The tree part of a tree list. */
public interface ITreeListView {

    TreeView getTreeView();
}
