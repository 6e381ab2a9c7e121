// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.list.plugin;

/** Plug-in of a tree list form (it does not implement TreeNodeClickListener; subclasses may). */
public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
}
