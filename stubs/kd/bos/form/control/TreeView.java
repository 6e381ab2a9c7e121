// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/** A tree control: root nodes, focus and node clicks. */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(listener);
    }

    /** Adds a node under its parent when the tree has it, else as a root. */
    public void addNode(TreeNode node) {
        TreeNode parent = getNode(node.getParentid());
        if (parent != null && parent != node) {
            parent.addChild(node);
        } else {
            roots.add(node);
        }
    }

    public List<TreeNode> getRootNodes() {
        return roots;
    }

    public TreeNode getNode(String id) {
        if (id == null) {
            return null;
        }
        for (TreeNode r : roots) {
            TreeNode found = r.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        if (node != null) {
            focus.put("id", node.getId());
            focus.put("parentid", node.getParentid());
            focus.put("text", node.getText());
            focus.put("isParent", !node.getChildren().isEmpty());
        }
        treeState.setFocusNode(focus);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** A click on a node: focuses it (when known) and tells the listeners. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node != null) {
            focusNode(node);
        }
        TreeNodeEvent evt = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener l : getListeners(TreeNodeClickListener.class)) {
            l.treeNodeClick(evt);
        }
    }
}
