/*
 * Finds a control's metadata by key in a form's JSON metadata and wraps it as a ControlAp, or as
 * an AttachmentPanelAp when its kind is attachmentpanel. The lookup walks the top-level controls
 * and their nested items depth-first.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.MetadataRepository;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;

/**
 * 表单元数据工具类
 */
public class FormMetaDataUtil {

    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    private FormMetaDataUtil() {
    }

    /**
     * 表单中指定标识的控件元数据（附件面板为 AttachmentPanelAp），表单或控件不存在时返回 null
     */
    public static ControlAp getControlAp(String formId, String key) {
        JSONObject form = MetadataRepository.get(formId);
        // A missing form, a form without a controls array and an unknown key all give null.
        JSONObject control = form == null ? null : findControl(form.getJSONArray("controls"), key);
        if (control == null) {
            return null;
        }
        LocaleString name = new LocaleString(control.getString("name"));
        // Only the key and the name are carried into the returned object.
        return ATTACHMENT_PANEL.equals(control.getString("kind"))
                ? new AttachmentPanelAp(key, name) : new ControlAp(key, name);
    }

    /**
     * 在控件列表及其下级（items）中查找
     */
    private static JSONObject findControl(JSONArray controls, String key) {
        if (controls == null) {
            return null;
        }
        // Each control is compared before its own items are searched, so the first match in
        // document order is returned.
        for (int i = 0; i < controls.size(); i++) {
            JSONObject control = controls.getJSONObject(i);
            if (key.equals(control.getString("key"))) {
                return control;
            }
            JSONObject child = findControl(control.getJSONArray("items"), key);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
