// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

/** State of a tree view: the focused node (id, parentid, text, isParent). */
public class TreeState {
    private Map<String, Object> focusNode = new HashMap<>();

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public void setFocusNode(Map<String, Object> focusNode) {
        this.focusNode = focusNode == null ? new HashMap<>() : focusNode;
    }

    public String getFocusNodeId() {
        Object id = focusNode.get("id");
        return id == null ? null : String.valueOf(id);
    }
}
