/*
 * Form plugin for choosing a consolidation model and its reports as an archive range. On open, it
 * restores an earlier choice from the largesamplejson_tag custom parameter and can lock the
 * fields. On OK, it writes the model and report ids back into that ArchiveRangeInfo. It then
 * returns the JSON and a display text to the parent and closes. The other fields pass through
 * unchanged because the incoming info is read again and updated.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.aef.entity.ArchiveRangeInfo;

/**
 * 归档范围（报表）：选择合并体系及报表，确定返回 largesamplejson_tag（ArchiveRangeInfo 的 json）与显示文本 archiverangereport
 */
public class ArchiveRangeReportEdit extends AbstractFormPlugin {

    private static final String TAG = "largesamplejson_tag";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered here, so click treats every click it receives as OK.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        ArchiveRangeInfo info = getInfo();
        // Values are restored only when a model was saved; reports are set from the saved id list.
        if (info.getModelId() != null) {
            this.getModel().setValue("bcmmodel", info.getModelId());
            this.getModel().setValue("reports", info.getReportEntityIds());
        }
        // 本行已关联归档记录时不可修改
        if (Boolean.TRUE.equals(param.getCustomParam("enable_archiverange_rpt"))) {
            this.getView().setEnable(false, "bcmmodel", "reports", "btnok");
        }
    }

    private ArchiveRangeInfo getInfo() {
        String json = (String) this.getView().getFormShowParameter().getCustomParam(TAG);
        // A blank parameter gives an empty info with a null modelId, which afterCreateNewData
        // treats as a new range.
        return StringUtils.isBlank(json) ? new ArchiveRangeInfo() : SerializationUtils.fromJsonString(json, ArchiveRangeInfo.class);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        DynamicObject model = (DynamicObject) this.getModel().getValue("bcmmodel");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ArchiveRangeReportEdit_0", "fi-aef-formplugin"));
            return;
        }
        List<Long> reportIds = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // fbasedataid_id and fbasedataid.name are the id and name of each selected report in the
        // multi-select base data field.
        for (DynamicObject row : (DynamicObjectCollection) this.getModel().getValue("reports")) {
            reportIds.add(row.getLong("fbasedataid_id"));
            names.add(row.getString("fbasedataid.name"));
        }
        // Reading the parameter again keeps orgJson, the amount unit and the currency as they came
        // in.
        ArchiveRangeInfo info = getInfo();
        info.setModelId(model.getLong("id"));
        info.setReportEntityIds(reportIds);
        Map<String, String> data = new HashMap<>(2);
        data.put(TAG, SerializationUtils.toJsonString(info));
        // For example, model "M" with reports "A" and "B" gives "M：A，B" with full-width
        // separators; with no reports the text is just "M".
        data.put("archiverangereport", names.isEmpty() ? model.getString("name") : model.getString("name") + "：" + String.join("，", names));
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
