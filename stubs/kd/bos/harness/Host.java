// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.harness;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.metadata.MetadataRepository;
import kd.bos.mvc.form.FormView;

/** Plays the host: opens a form by id with the view class its metadata kind asks for. */
public final class Host {
    private Host() {
    }

    public static FormView open(String formId) {
        return open(formId, null);
    }

    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return open(p);
    }

    /** Creates the view and runs its open lifecycle; a cancelled open is read back on the view. */
    public static FormView open(FormShowParameter p) {
        FormView view = create(p);
        view.open();
        return view;
    }

    /** Creates the view (not yet opened): list/treelist, report or plain form view. */
    public static FormView create(FormShowParameter p) {
        JSONObject meta = MetadataRepository.get(p.getFormId());
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + p.getFormId());
        }
        String kind = meta.getString("kind");
        String viewClass = "list".equals(kind) || "treelist".equals(kind) ? "kd.bos.mvc.list.ListView"
                : "report".equals(kind) ? "kd.bos.mvc.report.ReportView" : null;
        if (viewClass == null) {
            return new FormView(p);
        }
        try {
            return (FormView) Class.forName(viewClass).getConstructor(FormShowParameter.class).newInstance(p);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + viewClass, e);
        }
    }
}
