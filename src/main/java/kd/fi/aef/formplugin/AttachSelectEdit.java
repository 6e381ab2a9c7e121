/*
 * Lists attachment tabs from the formLs custom parameter as a multi-select list and returns the
 * ticked tabs to the parent as JSON. formLs maps tab key to tab name and also carries an
 * attachString entry that holds the currently displayed text. afterCreateNewData removes that
 * entry, turns the rest into rows sorted by key, and pre-ticks each tab whose name appears in the
 * text. click gathers the ticked rows into a key-to-name map, shows a tip when none is ticked, and
 * otherwise serializes the map, returns it and closes.
 */
package kd.fi.aef.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 附件页签选择：列出 formLs（页签标识-名称，attachString 为当前显示文本）的页签，确定返回所选页签标识-名称的 json
 */
public class AttachSelectEdit extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";
    private static final String ATTACH_STRING = "attachString";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The TreeMap copy sorts rows by tab key, and it lets the remove below work without
        // touching the caller's map.
        Map<String, String> formLs = new TreeMap<>((Map<String, String>) this.getView().getFormShowParameter().getCustomParam("formLs"));
        String attachString = formLs.remove(ATTACH_STRING);
        // 当前显示文本中的页签默认勾选
        List<String> chosen = Arrays.asList(attachString == null ? new String[0] : attachString.split("，"));
        for (Map.Entry<String, String> tab : formLs.entrySet()) {
            int row = this.getModel().createNewEntryRow(ENTRY);
            this.getModel().setValue("attachkey", tab.getKey(), row);
            this.getModel().setValue("attachname", tab.getValue(), row);
            this.getModel().setValue("select", chosen.contains(tab.getValue()), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // LinkedHashMap keeps entry row order in the JSON. A repeated key keeps its first position
        // but takes the later name.
        Map<String, String> tabs = new LinkedHashMap<>();
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
            if (row.getBoolean("select")) {
                tabs.put(row.getString("attachkey"), row.getString("attachname"));
            }
        }
        if (tabs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择附件页签。", "AttachSelectEdit_0", "fi-aef-formplugin"));
            return;
        }
        this.getView().returnDataToParent(SerializationUtils.toJsonString(tabs));
        this.getView().close();
    }
}
