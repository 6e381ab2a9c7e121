/*
 * Fills a single-choice dialog with the date-time fields of the entity whose number arrives in the
 * custom parameter billtype, and returns the focused row to the caller when OK is pressed.
 * afterCreateNewData walks the entity's properties and adds one entry row, holding the key and the
 * localized display name, for each DateTimeProp. click reads the current entry row, shows a tip
 * when there is none, and otherwise returns a two-key map of text and id before closing.
 */
package kd.fi.aef.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 归档日期选择：列出 billtype 单据的日期字段，确定返回当前行的 {text: 字段名称, id: 字段标识}
 */
public class ArchiveSchemeDateEdit extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is the only control this plugin registers, so click here is always the confirm
        // action; without this registration it would never fire.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String billtype = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
        // Other property types are skipped, so an entity with no date-time fields leaves the entry
        // empty and click can only show the tip.
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(billtype).getProperties()) {
            if (p instanceof DateTimeProp) {
                int row = this.getModel().createNewEntryRow(ENTRY);
                this.getModel().setValue("fieldkey", p.getName(), row);
                this.getModel().setValue("fieldname", p.getDisplayName().getLocaleValue(), row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        DynamicObject row = this.getModel().getEntryRowEntity(ENTRY, this.getModel().getEntryCurrentRowIndex(ENTRY));
        // A null row means nothing is focused, so the dialog stays open and shows a tip instead of
        // returning.
        if (row == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择日期字段。", "ArchiveSchemeDateEdit_0", "fi-aef-formplugin"));
            return;
        }
        Map<String, Object> field = new HashMap<>(2);
        field.put("text", row.getString("fieldname"));
        field.put("id", row.getString("fieldkey"));
        this.getView().returnDataToParent(field);
        this.getView().close();
    }
}
