/*
 * Offers the print templates in the formLs custom parameter (number to name) as a multi-select
 * list and returns the ticked ones as PrintTemplate objects. The pre-ticked numbers come from two
 * places: the JSON list in templatelist and the single number in oldprintsmaple.
 * afterCreateNewData collects both into a set and then builds rows sorted by number. click turns
 * each ticked row into a PrintTemplate, shows a tip when the choice is empty, and otherwise
 * returns the list to the parent and closes.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.aef.entity.PrintTemplate;

/**
 * 打印模板多选：列出 formLs（编码-名称）的模板，勾选已选的模板，确定返回 List&lt;PrintTemplate&gt;
 */
public class PrintTemplateMultipleEdit extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, String> formLs = (Map<String, String>) param.getCustomParam("formLs");
        Set<String> chosen = new HashSet<>();
        String templateList = (String) param.getCustomParam("templatelist");
        // A blank or missing templatelist adds no numbers, and only the old single template can
        // then be pre-ticked.
        if (StringUtils.isNotBlank(templateList)) {
            for (PrintTemplate t : SerializationUtils.fromJsonStringToList(templateList, PrintTemplate.class)) {
                chosen.add(t.getTemplateNumber());
            }
        }
        // The number is added even when the parameter is absent. The set then holds null, which
        // HashSet accepts and no template number from formLs matches.
        chosen.add((String) param.getCustomParam("oldprintsmaple"));
        // Without formLs the entry stays empty, and click can then only show the tip.
        if (formLs == null) {
            return;
        }
        // The TreeMap copy orders rows by template number; for example, keys 02 and 01 become rows
        // 01, 02.
        for (Map.Entry<String, String> t : new TreeMap<>(formLs).entrySet()) {
            int row = this.getModel().createNewEntryRow(ENTRY);
            this.getModel().setValue("templatenumber", t.getKey(), row);
            this.getModel().setValue("templatename", t.getValue(), row);
            this.getModel().setValue("select", chosen.contains(t.getKey()), row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The list follows entry row order, and only number and name are filled on each template.
        List<PrintTemplate> templates = new ArrayList<>();
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
            if (row.getBoolean("select")) {
                PrintTemplate t = new PrintTemplate();
                t.setTemplateNumber(row.getString("templatenumber"));
                t.setTemplateName(row.getString("templatename"));
                templates.add(t);
            }
        }
        if (templates.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择打印模板。", "PrintTemplateMultipleEdit_0", "fi-aef-formplugin"));
            return;
        }
        this.getView().returnDataToParent(templates);
        this.getView().close();
    }
}
