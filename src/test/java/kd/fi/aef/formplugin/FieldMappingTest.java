/*
 * Drives the field mapping bill through the harness and checks what a user sees. setUp empties the
 * shared stores and seeds two entity objects, gl_voucher and cas_bankstatement. mapping() opens
 * aef_fieldmapping and sets billtype, which fills the entry with preset rows. The tests then work
 * on those rows with the field picker, delete, save checks, the limit on own fields and the
 * refusal of a duplicate configuration. Two further tests open the picker on its own and open the
 * list.
 */
package kd.fi.aef.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.harness.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The field mapping bill, its field picker and its list. */
class FieldMappingTest {

    /**
     * Entry key of both the bill and the picker: rows(picker) and picker.selectRows read the
     * picker's entry under this same key.
     */
    private static final String ENTRY = "entryentity";

    @BeforeEach
    void setUp() {
        // DataStore and EXECUTED are static, so they are cleared before each test to keep its
        // saves and operations from reaching other tests.
        DataStore.clear();
        OperationServiceHelper.EXECUTED.clear();
        // The form copies the number and name of the chosen entity object into its header, as
        // voucherPresetsHeaderAndClearing asserts.
        save("bos_entityobject", "gl_voucher", "number", "gl_voucher", "name", "凭证");
        save("bos_entityobject", "cas_bankstatement", "number", "cas_bankstatement", "name", "银行对账单");
    }

    /**
     * kv alternates key and value, and the id is set before them. A kv of odd length throws at
     * kv[i + 1].
     */
    private static DynamicObject save(String entity, Object id, String... kv) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(entity));
        o.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set(kv[i], kv[i + 1]);
        }
        DataStore.save(o);
        return o;
    }

    /**
     * Setting billtype is what builds the preset rows, so every view from here starts filled.
     */
    private static FormView mapping(String billType) {
        FormView view = Host.open("aef_fieldmapping");
        view.setValue("billtype", billType);
        return view;
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity(ENTRY);
    }

    private static List<String> col(FormView view, String key) {
        List<String> values = new ArrayList<>();
        rows(view).forEach(r -> values.add(r.getString(key)));
        return values;
    }

    /**
     * Gives null when nothing was notified, so a test can assert that no tip was shown.
     */
    private static String lastTip(FormView view) {
        List<FormView.Notification> n = view.getNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1).text();
    }

    /** Adds n own rows with a valid identifier at the end. */
    private static void addOwn(FormView view, int n) {
        for (int i = 0; i < n; i++) {
            int row = view.addRow(ENTRY);
            view.setValue("fieldname", "f" + i, row);
            view.setValue("fieldnumber", "f" + i, row);
            view.setValue("xmlfiled", "own_" + i, row);
            view.setValue("fieldtype", "1", row);
        }
    }

    @Test
    void voucherPresetsHeaderAndClearing() {
        FormView view = mapping("gl_voucher");
        assertEquals("gl_voucher", view.getModel().getValue("number"));
        assertEquals("凭证", view.getModel().getValue("name"));
        // A voucher gets 13 preset rows. Indexes 9 and 10 are the debit and credit amount rows.
        assertEquals(13, rows(view).size());
        assertTrue(rows(view).stream().allMatch(r -> r.getBoolean("issyspreset")));
        assertEquals("借方金额", rows(view).get(9).getString("fieldname"));
        assertEquals("totaldebitloc", rows(view).get(9).getString("xmlfiled"));
        assertEquals("贷方金额", rows(view).get(10).getString("fieldname"));
        assertEquals(List.of("1", "2"), List.of(rows(view).get(1).getString("displayprop"), rows(view).get(2).getString("displayprop")));
        assertTrue(view.getUpdatedViews().contains(ENTRY));
        // A bill holding only presets saves. Clearing billtype afterwards empties the entry.
        assertTrue(view.click("bar_save"));
        view.setValue("billtype", null);
        assertEquals(0, rows(view).size());
    }

    @Test
    void billPresetsTakeOrgFieldFromArchiveSettingElseMainOrg() {
        FormView view = mapping("cas_bankstatement");
        // The bill presets map company to both org rows when no archive org setting exists.
        assertEquals(List.of("billid", "billcode", "voucherorgnumber", "voucherorgname", "period"), col(view, "xmlfiled"));
        assertEquals(List.of("id", "billno", "company", "company", "period"), col(view, "fieldnumber"));
        // The stored orgfield is padded with spaces and comes back trimmed. Switching away and
        // back rebuilds the presets after the setting is saved.
        save("aef_archiveorgcfg", 0L, "billtype", "cas_bankstatement", "orgfield", " bizorg ");
        view.setValue("billtype", "gl_voucher");
        view.setValue("billtype", "cas_bankstatement");
        assertEquals("bizorg", rows(view).get(2).getString("fieldnumber"));
    }

    @Test
    void fieldButtonNeedsBillTypeAndPickerReturnReplacesCurrentRow() {
        FormView view = Host.open("aef_fieldmapping");
        // With no bill type, the button only tips and shows no form.
        view.clickTextButton("fieldname");
        assertEquals("请先选择单据类型再配置单据字段。", lastTip(view));
        assertTrue(view.getShownForms().isEmpty());

        view = mapping("cas_bankstatement");
        // There are 5 presets plus f0 and f1, so index 5 is f0 and the picker receives 5 as its
        // index.
        addOwn(view, 2);
        view.clickTextButton("fieldname", 5);
        FormView picker = view.getChild("aef_field_choose");
        assertEquals(5, picker.getFormShowParameter().getCustomParams().get("index"));
        // Picker rows 2 and 4 are period and amount. Period replaces f0 at 5, amount is inserted
        // at 6, and f1 moves to 7.
        picker.selectRows(ENTRY, 2, 4);
        picker.click("btnok");
        assertTrue(picker.isClosed());
        assertEquals(List.of("id", "billno", "company", "company", "period", "period", "amount", "f1"),
                col(view, "fieldnumber"));
        // A picked row takes its type and display property from the picker, is not preset, and
        // gets an empty archive field identifier.
        DynamicObject period = rows(view).get(5);
        assertEquals("3", period.getString("fieldtype"));
        assertEquals("1", period.getString("displayprop"));
        assertFalse(period.getBoolean("issyspreset"));
        assertEquals("", period.getString("xmlfiled"));
    }

    @Test
    void deleteKeepsPresetRowsAndTipsWhenOnlyPresetChosen() {
        FormView view = mapping("cas_bankstatement");
        addOwn(view, 3);
        // Row 1 is a preset, and rows 5 and 7 are f0 and f2. Only the own rows go, with no tip,
        // because own rows were also chosen.
        view.selectRows(ENTRY, 1, 5, 7);
        view.itemClick("advcontoolbarap", "deleteentry");
        assertEquals(List.of("id", "billno", "company", "company", "period", "f1"), col(view, "fieldnumber"));
        assertNull(lastTip(view));
        // When only presets are chosen, nothing is removed and a tip is shown instead.
        view.selectRows(ENTRY, 0, 2);
        view.itemClick("advcontoolbarap", "deleteentry");
        assertEquals(6, rows(view).size());
        assertEquals("预置数据不能被删除。", lastTip(view));
    }

    @Test
    void saveChecksIdentifierAndBasedataArchiveProperty() {
        FormView view = mapping("cas_bankstatement");
        addOwn(view, 2);
        // Rows 5 and 6 are f0 and f1. "1abc" starts with a digit, and type 3 needs a display
        // property. Messages count rows from 1, so index 5 appears as 第6行.
        view.setValue("xmlfiled", "1abc", 5);
        view.setValue("fieldtype", "3", 6);
        assertFalse(view.click("bar_save"));
        assertEquals(List.of("第6行分录归档字段标识不合法。", "第7行分录基础资料归档属性不能为空。"),
                view.getNotifications().stream().map(FormView.Notification::text).toList());
        // Both corrected rows pass, and one record is stored.
        view.setValue("xmlfiled", "a_1", 5);
        view.setValue("displayprop", "2", 6);
        assertTrue(view.click("bar_save"));
        assertEquals(1, DataStore.rows("aef_fieldmapping").size());
    }

    @Test
    void tenOwnFieldsPassPresetRowsUncounted() {
        FormView view = mapping("gl_voucher");
        // The 13 presets plus 10 own rows save. An eleventh own row fails, which shows that
        // presets are not counted.
        addOwn(view, 10);
        assertTrue(view.click("bar_save"));
        addOwn(view, 1);
        assertFalse(view.click("bar_save"));
        assertEquals("非预置字段数量不能超过十个。", lastTip(view));
    }

    @Test
    void secondConfigurationOfOneBillTypeIsRefused() {
        FormView first = mapping("gl_voucher");
        // Saving the same bill again updates it rather than counting as a second configuration.
        assertTrue(first.click("bar_save"));
        assertTrue(first.click("bar_save"));
        FormView second = mapping("gl_voucher");
        // A new bill for a bill type that is already configured is refused, and the store still
        // holds one record.
        assertFalse(second.click("bar_save"));
        assertEquals("单据类型为凭证的字段配置已存在，不能重复配置。", lastTip(second));
        assertEquals(1, DataStore.rows("aef_fieldmapping").size());
    }

    @Test
    void pickerListsFieldsAndReturnsChosenRows() {
        Map<String, Object> params = new HashMap<>();
        params.put("billnumber", "cas_bankstatement");
        params.put("index", 3);
        FormView picker = Host.open("aef_field_choose", params);
        // The picker lists the bill's fields with their types. Rows 1 and 3 carry show types 2 and
        // 3.
        assertEquals(List.of("billno", "company", "period", "currency", "amount", "isreconciled", "bizdate", "description"),
                col(picker, "number"));
        assertEquals(List.of("1", "3", "3", "3", "2", "4", "5", "1"), col(picker, "type"));
        assertEquals("2", rows(picker).get(1).getString("showtype"));
        assertEquals("3", rows(picker).get(3).getString("showtype"));
        assertEquals("资金组织", rows(picker).get(1).getString("name"));

        // OK with no selection throws and leaves the picker open.
        assertThrows(KDBizException.class, () -> picker.click("btnok"));
        assertFalse(picker.isClosed());
        picker.selectRows(ENTRY, 0, 4);
        picker.click("btnok");
        // One map per chosen row. Its index is the caller's index plus the row's place in the
        // selection: 3, then 4. A text field returns an empty display property.
        List<?> back = (List<?>) picker.getReturnedData();
        assertEquals(Map.of("index", "3", "fieldname", "单据编号", "fieldnumber", "billno", "fieldtype", "1",
                "displayprop", ""), back.get(0));
        assertEquals("4", ((Map<?, ?>) back.get(1)).get("index"));
        assertTrue(picker.isClosed());

        // Opened without custom params, the picker closes itself.
        FormShowParameter none = new FormShowParameter();
        none.setFormId("aef_field_choose");
        none.dropCustomParams();
        assertTrue(Host.open(none).isClosed());
    }

    @Test
    void listShowsSavedConfigurations() {
        mapping("gl_voucher").click("bar_save");
        mapping("cas_bankstatement").click("bar_save");
        // The list uses FieldMappingProvider. Rows come ordered by number, so cas_bankstatement
        // comes before gl_voucher. billtype.name resolves through the entity object, while
        // billtype alone gives its id.
        ListView list = (ListView) Host.open("aef_fieldmapping_list");
        assertTrue(list.getListDataProvider() instanceof FieldMappingProvider);
        List<DynamicObject> rows = list.getListRows();
        assertEquals(List.of("cas_bankstatement", "gl_voucher"), rows.stream().map(r -> r.getString("number")).toList());
        assertEquals("银行对账单", rows.get(0).getString("billtype.name"));
        assertEquals("gl_voucher", rows.get(1).getString("billtype"));
    }
}
