// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control.events;

/** Listens to tree node clicks. */
public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent e) {
    }
}
