/*
 * Lists the fields of a bill type so the user can pick some, then hands the picks back to the form
 * that opened it. When a new record is created, the bill number comes from the caller's custom
 * parameters. initEntryEntity reads that entity's own properties from metadata and fills one grid
 * row per property, with name, key, a numeric type code and, for base data, a display-property
 * code. Pressing btnok runs returnDataToParent, which turns each selected row into a string map
 * numbered from the caller's index, returns the list and closes the form.
 */
package kd.fi.aef.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

/**
 * 凭证归档字段配置：选择单据字段
 **/
public class FieldChooseEdit extends AbstractBillPlugIn {

    /**
     * 单据类型
     */
    public static final String BILLTYPE = "billtype";
    /**
     * 字段名称
     */
    public static final String FIELDNAME = "fieldname";
    /**
     * 字段标识
     */
    public static final String FIELDNUMBER = "fieldnumber";
    /**
     * 归档字段标识
     */
    public static final String XMLFILED = "xmlfiled";
    /**
     * 是否预置数据
     */
    public static final String ISSYSPRESET = "issyspreset";
    /**
     * 分录
     */
    public static final String ENTRYENTITY = "entryentity";

    /**
     * 字段类型
     */
    public static final String FIELDTYPE = "fieldtype";

    /**
     * 归档属性
     */
    public static final String DISPLAYPROP = "displayprop";

    /**
     * 注册监听
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button is the one control registered here whose clicks reach click below.
        addClickListeners("btnok");
    }

    /**
     * 创建后事件,初始化分录
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter form = this.getView().getFormShowParameter();
        Map<String, Object> customParams = form.getCustomParams();
        // Without custom parameters there is no bill number to read metadata for, so the form
        // closes at once and the grid stays empty.
        if (customParams == null) {
            this.getView().close();
            return;
        }
        // The opener puts the bill type's number here; FieldMappingEdit.chooseField sends the
        // number of its selected bill type.
        String billNumber = (String)customParams.get("billnumber");
        initEntryEntity(billNumber);
    }

    /**
     * 点击事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            returnDataToParent();
        }

    }

    /**
     * 初始化选择字段分录
     *
     * @param billNumber 单据标识
     */
    private void initEntryEntity(String billNumber) {
        // Only the main entity's own properties are scanned. Fields inside entries are reached
        // only through an EntryProp, which is skipped below, so they never appear.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        DynamicPropertyCollection dcps = dataEntityType.getProperties();
        //获取分录属性
        DynamicObjectType entryType = this.getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType();
        //获取分录
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(ENTRYENTITY);
        // Cleared first so that the grid holds just the rows built here.
        entryColl.clear();
        for (IDataEntityProperty property : dcps) {
            //跳过长整型、分录及无别名的属性
            if (property instanceof LongProp) {
                continue;
            }
            if (property instanceof EntryProp) {
                continue;
            }
            if (StringUtils.isBlank(property.getAlias())) {
                continue;
            }
            DynamicObject entryObj = new DynamicObject(entryType);
            String number = property.getName();
            String localeValue = "";
            // A row is kept only when the display name, its Chinese text and the property key are
            // all non-blank; any blank one drops the property through continue.
            if (StringUtils.isNotBlank(property.getDisplayName())) {
                localeValue = property.getDisplayName().getLocaleValue_zh_CN();
                if (StringUtils.isBlank(localeValue)) {
                    continue;
                }
                if (StringUtils.isBlank(number)) {
                    continue;
                }
                // 字段名称、字段标识和类型加上
                entryObj.set("number", number);
                entryObj.set("name", localeValue);
                // Type codes are 3 for base data, 2 for amount, 4 for boolean, 5 for date-time and
                // 1 for anything else. The saving form treats code 3 as base data that needs a
                // display property.
                if (property instanceof BasedataProp) {
                    String displayProp = ((BasedataProp)property).getDisplayProp();
                    entryObj.set("showtype", getDisplayProp(displayProp));
                    entryObj.set("type", 3);
                } else if (property instanceof AmountProp) {
                    entryObj.set("type", 2);
                } else if (property instanceof BooleanProp) {
                    entryObj.set("type", 4);
                } else if (property instanceof DateTimeProp) {
                    entryObj.set("type", 5);
                } else {
                    entryObj.set("type", 1);
                }
            } else {
                continue;
            }

            entryColl.add(entryObj);
        }
        // The rows are pushed into the entry cache and the grid redrawn, so the new rows show on
        // the page.
        this.getModel().updateEntryCache(entryColl);
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 返回前端数据
     */
    public void returnDataToParent() {
        ArrayList<Map<String, String>> selectedFields = new ArrayList<>();
        IFormView view = this.getView();
        //获取参数
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // 起始行号
        int index = (Integer)customParams.get("index");
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // An empty selection raises a business exception, which stops the method before anything
        // is returned or the form closes.
        if (selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请至少选择一条数据。", "FieldChooseEdit_1", "fi-aef-formplugin", new Object[0]));
        }
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRYENTITY);
        if (selectRows != null && selectRows.length > 0) {
            // Indexes are handed out one per row, in the order of selectRows: with index 4 and
            // rows 0, 7 and 9 chosen, the maps carry 4, 5 and 6.
            for (int selectRow : selectRows) {
                DynamicObject dynamicRow = entryRows.get(selectRow);
                Map<String, String> rowInfo = new HashMap<>(10);
                rowInfo.put("index", String.valueOf(index++));
                rowInfo.put("fieldname", dynamicRow.getString("name"));
                rowInfo.put("fieldnumber", dynamicRow.getString("number"));
                // The numeric type code is read back as a string, e.g. 3 becomes "3", matching the
                // string codes the opener compares against.
                rowInfo.put("fieldtype", dynamicRow.getString("type"));
                rowInfo.put("displayprop", dynamicRow.getString("showtype"));
                selectedFields.add(rowInfo);
            }
        }
        view.returnDataToParent(selectedFields);
        view.close();
    }

    /**
     * Maps a base-data display property to a code: number gives "1", name gives "2" and any other
     * value gives "3".
     */
    public static String getDisplayProp(String prop) {
        String res = "";
        switch (prop) {
            case "number":
                res = "1";
                break;
            case "name":
                res = "2";
                break;
            default:
                res = "3";
                break;
        }

        return res;

    }
}
