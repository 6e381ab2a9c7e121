// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.MetadataRepository;
import kd.bos.mvc.form.FormView;

/** The control tree of a form as its metadata declares it. */
public class FormMetadataCache {
    /** A container keyed by the form id holding the entry grids and the "controls" tree. */
    public static Container getRootControl(String formId) {
        Container root = new Container(formId);
        JSONObject meta = MetadataRepository.get(formId);
        if (meta != null) {
            JSONArray entries = meta.getJSONArray("entries");
            for (int i = 0; entries != null && i < entries.size(); i++) {
                root.getItems().add(build(entries.getJSONObject(i), "entrygrid"));
            }
            addItems(root, meta.getJSONArray("controls"));
        }
        return root;
    }

    private static void addItems(Container parent, JSONArray defs) {
        for (int i = 0; defs != null && i < defs.size(); i++) {
            JSONObject def = defs.getJSONObject(i);
            Control c = build(def, def.getString("kind"));
            parent.getItems().add(c);
            if (c instanceof Container) {
                addItems((Container) c, def.getJSONArray("items"));
            }
        }
    }

    private static Control build(JSONObject def, String kind) {
        Control c = FormView.newControl(kind, def);
        c.setKey(def.getString("key"));
        return c;
    }
}
