/*
 * Opens the archive range dialog directly with the parameters a scheme row passes: archive type,
 * bill type, saved range JSON and saved template rows. For a bill, the dialog edits a filter
 * condition on the bill entity and returns it as both text and JSON. For the finance type on a
 * voucher, it shows an entry grid of related bills and their print templates instead, and returns
 * those rows as Printsample JSON. setUp saves two bill entities, two template form metas and three
 * template registrations for ap_finapbill, two of them enabled.
 */
package kd.fi.aef.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.harness.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.entity.Printsample;

/** The archive range dialog, opened on its own with the parameters a scheme row passes. */
class ArchiveRangeFormPluginTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        DataStore.save("bos_entityobject", "id", "ap_finapbill", "name", "财务应付单", "number", "ap_finapbill");
        DataStore.save("bos_entityobject", "id", "ar_finarbill", "name", "财务应收单", "number", "ar_finarbill");
        DataStore.save("bos_formmeta", "id", 7L, "number", "tplA", "name", "模板A");
        DataStore.save("bos_formmeta", "id", 8L, "number", "tplOld", "name", "旧模板");
        DataStore.save("bos_manageprinttpl", "id", 1L, "billformid", "ap_finapbill", "enable", "1", "type", "A",
                "printtplid", DataStore.get("bos_formmeta", 7L));
        // Registration 2 refers to its template by id 8 rather than by object, and it still
        // reaches the chooser's list as tplOld.
        DataStore.save("bos_manageprinttpl", "id", 2L, "billformid", "ap_finapbill", "enable", "1", "type", "A", "printtplid", 8L);
        DataStore.save("bos_manageprinttpl", "id", 3L, "billformid", "ap_finapbill", "enable", "0", "type", "B",
                "printtplid", DataStore.get("bos_formmeta", 7L));
    }

    @Test
    void confirmReturnsTheConditionOfABillAndTheTemplateRowsOfAVoucher() {
        FormView bill = open("bill", "ap_finapbill", null, null);
        FilterCondition fc = new FilterCondition();
        fc.getFilterRow().add(new SimpleFilterRow("billstatus", "=", "C"));
        ((FilterGrid) bill.getControl("filtergridap")).SetValue(fc);
        bill.click("confirm");
        Map<?, ?> back = (Map<?, ?>) bill.getReturnedData();
        // The condition comes back twice, as a readable where-text and as the serialized
        // FilterCondition.
        assertEquals("billstatus = 'C'", back.get("archiverange"));
        assertEquals("C", SerializationUtils.fromJsonString((String) back.get("archiverangejson"), FilterCondition.class)
                .getFilterRow().get(0).getValue().get(0));
        assertTrue(bill.isClosed());
        // The advanced area stays hidden for a bill.
        assertFalse(bill.isVisible("advconap"));

        FormView voucher = open("finance", "gl_voucher", null, null);
        // For the voucher, the default condition area is hidden and the advanced area holding the
        // template grid is shown.
        assertFalse(voucher.isVisible("defconditionflex"));
        assertTrue(voucher.isVisible("advconap"));
        voucher.addRow("entryentity");
        voucher.setValue("refbill", "ap_finapbill", 0);
        voucher.clickTextButton("refbillsample", 0);
        FormShowParameter chooser = voucher.getShownForms().get(0);
        assertEquals("aef_printtemplatemultiple", chooser.getFormId());
        // The chooser receives the bill's templates as a map from number to name, together with
        // the bill type.
        assertEquals(Map.of("tplA", "模板A", "tplOld", "旧模板"), chooser.getCustomParam("formLs"));
        assertEquals("ap_finapbill", chooser.getCustomParam("billtype"));
        assertEquals(ShowType.Modal, chooser.getOpenStyle().getShowType());
        // Simulates the chooser closing with two picks. The row then shows their names joined by a
        // comma.
        choose(chooser, template("tplA", "模板A"), template("tplOld", "旧模板"));
        assertEquals("模板A,旧模板", voucher.getModel().getValue("refbillsample", 0));
        voucher.click("confirm");
        List<Printsample> rows = SerializationUtils.fromJsonStringToList(
                (String) ((Map<?, ?>) voucher.getReturnedData()).get("largesamplejson_tag"), Printsample.class);
        assertEquals("ap_finapbill", rows.get(0).getBillType());
        assertEquals("模板A,旧模板", rows.get(0).getRefbillsampleName());
        // Each returned row keeps its chosen templates as nested PrintTemplate JSON, two of them
        // here.
        assertEquals(2, SerializationUtils.fromJsonStringToList(rows.get(0).getPrintTemplateJson(), PrintTemplate.class).size());
        assertFalse(((Map<?, ?>) voucher.getReturnedData()).containsKey("archiverange"));
    }

    @Test
    void theGridLeavesOutTheMainOrgExceptForLedgerReportsAndAllDates() {
        FilterGrid bill = open("bill", "ap_finapbill", null, null).getControl("filtergridap");
        assertEquals("ap_finapbill", bill.getEntityNumber());
        // For a bill the grid holds the bill's fields without the org. For gl_rpt_generalledger
        // under finance, org.name is listed along with period.
        assertEquals(List.of("billno", "billstatus", "detailentry.amount"), names(bill));
        assertEquals(List.of("org.name", "period"), names(open("finance", "gl_rpt_generalledger", null, null).getControl("filtergridap")));
        // Without an archive type, the dialog posts a tip that the type and bill type are missing,
        // and it leaves the grid empty.
        FormView none = open(null, "ap_finapbill", null, null);
        assertEquals("异常：未获取到归档类型、单据类型。", none.getNotifications().get(0).text());
        assertTrue(names(none.getControl("filtergridap")).isEmpty());
    }

    @Test
    void aDuplicateBillOrARowWithoutTemplateKeepsTheDialogOpen() {
        FormView v = open("finance", "gl_voucher", null, null);
        v.addRow("entryentity");
        v.addRow("entryentity");
        v.setValue("refbill", "ap_finapbill", 0);
        v.setValue("refbillsample", "模板A", 0);
        v.setValue("refbill", "ap_finapbill", 1);
        v.setValue("refbillsample", "模板A", 1);
        v.click("confirm");
        // Two rows with the same bill block confirm with a tip that names the bill.
        assertEquals("存在重复的关联单据[财务应付单],请修改。", v.getNotifications().get(0).text());
        v.setValue("refbill", "ar_finarbill", 0);
        // Changing a row's bill clears the templates picked for the previous bill.
        assertEquals("", v.getModel().getValue("refbillsample", 0));
        // Row 1 now has no bill at all. Row 2's templates were cleared when its bill changed, so
        // confirm reports that row 2 has no template.
        v.setValue("refbill", null, 0);
        v.setValue("refbill", "ar_finarbill", 1);
        v.click("confirm");
        assertEquals("第2行没有配置模板。", v.getNotifications().get(1).text());
        // Either failure leaves the dialog open and returns nothing.
        assertFalse(v.isClosed());
        assertNull(v.getReturnedData());
    }

    @Test
    void theTemplateButtonAndTheBillF7() {
        FormView v = open("finance", "gl_voucher", null, null);
        v.addRow("entryentity");
        // The first click is on a row with no bill, and the second on a bill with no template
        // registrations. Each posts its own tip, and neither opens the chooser.
        v.clickTextButton("refbillsample", 0);
        v.setValue("refbill", "ar_finarbill", 0);
        v.clickTextButton("refbillsample", 0);
        assertEquals(List.of("当前单据行单据类型为空。", "当前单据没有配置打印模板。"),
                v.getNotifications().stream().map(FormView.Notification::text).collect(Collectors.toList()));
        assertTrue(v.getShownForms().isEmpty());
        // The bill F7 lists bill-form entities only and leaves out the listed ledger, statement,
        // receipt and voucher numbers.
        assertEquals("[number not in [cas_balanceadjust, cas_bankstatement, gl_rpt_generalledger, gl_rpt_subledger, gl_voucher, "
                + "bei_elecstatement, bei_elecreceipt], modeltype = BillFormModel]",
                v.openF7("refbill", 0).getListFilterParameter().getQFilters().toString());
    }

    @Test
    void aSavedConditionAndSavedVoucherRowsAreShownAgain() {
        FilterCondition fc = new FilterCondition();
        fc.getFilterRow().add(new SimpleFilterRow("billno", "like", "AP%"));
        // A saved condition passed as archiverangejson is loaded back into the grid with its
        // compare type and value.
        FilterGrid grid = open("tax", "ap_finapbill", SerializationUtils.toJsonString(fc), null).getControl("filtergridap");
        assertEquals("like", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getCompareType());
        assertEquals(List.of("AP%"), grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getValue());

        Printsample s = new Printsample();
        s.setBillType("ar_finarbill");
        s.setRefbillsampleName("模板A");
        s.setRefbillsampleid("7");
        s.setPrintTemplateJson("[]");
        s.setIsNeedRefAttachFile("true");
        // Each saved Printsample comes back as one entry row. The empty second one gives a row
        // whose attachment flag is false.
        FormView v = open("finance", "gl_voucher", null, SerializationUtils.toJsonString(List.of(s, new Printsample())));
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        DynamicObject row = v.getModel().getEntryRowEntity("entryentity", 0);
        // The bill name is resolved from bos_entityobject, and the saved string "true" becomes a
        // boolean flag.
        assertEquals("财务应收单", row.getString("refbill.name"));
        assertEquals("模板A", row.getString("refbillsample"));
        assertEquals("7", row.getString("refbillsampleid"));
        assertEquals("[]", row.getString("printtemplate_tag"));
        assertTrue(row.getBoolean("isneedrefattachfile"));
        assertFalse(v.getModel().getEntryRowEntity("entryentity", 1).getBoolean("isneedrefattachfile"));
    }

    /**
     * Null values are put into the map too, so the dialog sees every key even when it is absent.
     */
    private static FormView open(String archivetype, String billtype, String rangeJson, String samples) {
        Map<String, Object> p = new HashMap<>();
        p.put("archivetype", archivetype);
        p.put("billtype", billtype);
        p.put("archiverangejson", rangeJson);
        p.put("largesamplejson_tag", samples);
        return Host.open("aef_archiverange", p);
    }

    /** The chooser returns the picked templates to the dialog through the callback it was opened with. */
    private static void choose(FormShowParameter chooser, PrintTemplate... picked) {
        AbstractFormPlugin plugin = (AbstractFormPlugin) chooser.getCloseCallBack().getPlugin();
        plugin.closedCallBack(new ClosedCallBackEvent(chooser, chooser.getCloseCallBack().getActionId(), List.of(picked)));
    }

    private static PrintTemplate template(String number, String name) {
        PrintTemplate t = new PrintTemplate();
        t.setTemplateNumber(number);
        t.setTemplateName(name);
        return t;
    }

    /**
     * Reads the field name of each filter column, in grid order.
     */
    private static List<Object> names(FilterGrid grid) {
        return grid.getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList());
    }
}
