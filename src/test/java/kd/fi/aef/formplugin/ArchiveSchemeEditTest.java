/*
 * Exercises the archive scheme bill end to end through a test host: opening with and without a
 * licence, picking the organisation, editing entry rows, the dialogs behind the text buttons, row
 * locks from archive records, base-data F7 filters, and save and reload. Each test builds its data
 * through SchemeFixture and DataStore.save, opens the bill with load or open, drives it with
 * setValue, click and clickTextButton, and reads results through the value and captions helpers
 * and the last tip shown. Tests depend on a common reset state and not on each other.
 */
package kd.fi.aef.formplugin;

import static kd.fi.aef.formplugin.SchemeFixture.lastTip;
import static kd.fi.aef.formplugin.SchemeFixture.open;
import static kd.fi.aef.formplugin.SchemeFixture.row;
import static kd.bos.orm.DataStore.save;
import static kd.fi.aef.formplugin.SchemeFixture.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.harness.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** The archive scheme bill (ArchiveSchemeEdit), the dialogs it opens, its locks, F7 filters and save. */
class ArchiveSchemeEditTest {

    /**
     * Runs before every test so each begins from the fixture's reset state; later asserts count
     * rows and query results exactly, so they need that common start.
     */
    @BeforeEach
    void setUp() {
        SchemeFixture.reset();
    }

    /**
     * Opens the scheme bill for a stored id, or a new blank bill when id is null, as the tests
     * that call load(null) and then pick an archive type do.
     */
    private static FormView load(Long id) {
        return open("aef_archivescheme", id, null);
    }

    /**
     * Base-data fields come back as DynamicObject and are reduced to their number, so asserts
     * compare plain strings such as "gl_voucher". Any other value is returned unchanged, including
     * null for a cleared bill type.
     */
    private static Object value(FormView v, String key, int row) {
        Object o = v.getModel().getValue(key, row);
        return o instanceof DynamicObject ? ((DynamicObject) o).getString("number") : o;
    }

    /**
     * Captions of the aiarchive combo in display order; bill schemes expect month captions and
     * finance schemes expect period captions.
     */
    private static List<String> captions(FormView v) {
        return ((ComboEdit) v.getControl("aiarchive")).getComboItems().stream()
                .map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    @Test
    void licenceCancelsTheSchemeAndItsList() {
        // Both the bill and its list form are cancelled at open with the same licence message.
        for (String form : new String[]{"aef_archivescheme", "aef_archivescheme_list"}) {
            FormView v = Host.open(form);
            assertTrue(v.isCancelled());
            assertEquals("没有会计电子档案集成专业分组许可，请联系管理员。", v.getCancelMessage());
        }
    }

    @Test
    void newSchemeTakesOrgFromParameterParentOrLogin() {
        // The control strategy is registered for org 7 before opening, because the new bill reads
        // ctrlstrategy "2" for the org passed in.
        BaseDataServiceHelper.setBdCtrlStrgy("aef_archivescheme", "7", "2");
        FormView v = open("aef_archivescheme", null, Map.of("org", "7"));
        assertEquals(7L, v.getModel().getValue("useorg_id"));
        assertEquals(7L, v.getModel().getValue("createorg_id"));
        assertEquals("2", v.getModel().getValue("ctrlstrategy"));
        assertTrue(v.isVisible("group"));
        assertFalse(v.isVisible("isxbrlpilot"));

        // With no "org" parameter, the org comes from a parent app home view holding orgid 8,
        // which gives strategy "5".
        FormShowParameter home = new FormShowParameter();
        home.setFormId("aef_apphome");
        FormView homeView = new FormView(home);
        homeView.getModel().setValue("orgid", DataStore.get("bos_org", 8L));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("aef_archivescheme");
        FormView child = Host.create(p);
        // The parent is set before openBehindPreOpen so it is already there when the bill fills
        // its org during initialisation.
        child.setParentView(homeView);
        child.openBehindPreOpen();
        assertEquals(8L, child.getModel().getValue("org_id"));
        assertEquals("5", child.getModel().getValue("ctrlstrategy"));

        // With neither a parameter nor a parent, the new bill falls back to create org 9.
        assertEquals(9L, load(null).getModel().getValue("createorg_id"));
    }

    @Test
    void loadedSchemeShowsItsRowsAsStored() {
        FormView bill = load(scheme("bill", row("billtype", "er_tripreimbursebill", "datefield", "auditdate")));
        // The stored datefield key "auditdate" is shown as its caption text, and the date text
        // becomes required.
        assertEquals("审核日期", value(bill, "datefieldtext", 0));
        assertEquals(List.of("上月", "上上月"), captions(bill));
        assertTrue(bill.isMustInput("datefieldtext"));

        FormView fin = load(scheme("finance", row("billtype", "gl_voucher"), row("billtype", "gl_rpt_generalledger")));
        assertEquals(List.of("上期", "上上期"), captions(fin));
        // In a finance scheme only the voucher row keeps its range editable; the general ledger
        // report row locks range and attachments.
        assertTrue(fin.isEnabled("archiverange", 0));
        assertFalse(fin.isEnabled("archiverange", 1));
        assertFalse(fin.isEnabled("isneedattachfile", 1));
    }

    @Test
    void rowEditing() {
        FormView v = load(null);
        // Switching the archive type resets the entry to a single row.
        v.setValue("archivetype", "finance");
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        // A general ledger report row forces isneedattachfile to "0" and locks it.
        v.setValue("billtype", "gl_rpt_generalledger", 0);
        assertEquals("0", value(v, "isneedattachfile", 0));
        assertFalse(v.isEnabled("isneedattachfile", 0));
        v.setValue("archiverange", "old range", 0);
        v.setValue("printtemplate_display", "old", 0);
        v.setValue("datefieldtext", "old", 0);
        // Changing the bill type clears the range, print template and date text set for the old
        // type.
        v.setValue("billtype", "gl_voucher", 0);
        assertEquals(List.of("", "", ""), List.of(value(v, "archiverange", 0), value(v, "printtemplate_display", 0), value(v, "datefieldtext", 0)));
        assertTrue(v.isEnabled("archiverange", 0));

        v.setValue("archivetype", "bill");
        // Changing the archive type also clears the bill type on the remaining row.
        assertNull(value(v, "billtype", 0));
        v.setValue("billtype", "er_tripreimbursebill", 0);
        assertEquals("1", value(v, "isneedattachfile", 0));
        // The row lists both attachment panels, in either order, joined with a full-width comma.
        assertTrue(((String) value(v, "attachtab", 0)).matches("(附件|发票)，(附件|发票)"));
        // Turning attachments off empties and locks the tab list; turning them back on rebuilds
        // the JSON map from panel key to caption.
        v.setValue("isneedattachfile", "0", 0);
        assertEquals("", value(v, "attachtab", 0));
        assertFalse(v.isEnabled("attachtab", 0));
        v.setValue("isneedattachfile", "1", 0);
        assertTrue(((String) value(v, "attachtabjson", 0)).contains("\"invoicepanel\":\"发票\""));
        v.setValue("datefield", "bizdate", 0);
        v.setValue("datefieldtext", "业务日期", 0);
        // Clearing the date text also clears the hidden datefield key.
        v.setValue("datefieldtext", "", 0);
        assertEquals("", value(v, "datefield", 0));

        // Setting the pilot flag replaces the entry with one bei_elecstatement row.
        v.setValue("isxbrlpilot", true);
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("bei_elecstatement", value(v, "billtype", 0));
    }

    @Test
    void taxRowsStartAsIncomeTaxDeclarations() {
        FormView v = load(null);
        // A new tax row defaults to tccit data with bill type tcvat_nsrxx, and the bill type is
        // locked.
        v.setValue("archivetype", "tax");
        assertEquals("tccit", value(v, "taxarchivedata", 0));
        assertEquals("tcvat_nsrxx", value(v, "billtype", 0));
        assertFalse(v.isEnabled("billtype", 0));
        v.setValue("taxticcttype", 31L, 0);
        // Switching the row to "bill" data clears bill type and tax type, unlocks the bill type
        // and locks the tax type.
        v.setValue("taxarchivedata", "bill", 0);
        assertNull(value(v, "billtype", 0));
        assertNull(value(v, "taxticcttype", 0));
        assertTrue(v.isEnabled("billtype", 0));
        assertFalse(v.isEnabled("taxticcttype", 0));
        // A row added afterwards gets the tccit defaults again.
        int added = v.addRow("entryentity");
        assertEquals("tcvat_nsrxx", value(v, "billtype", added));
    }

    @Test
    void printTemplatesAndDateField() {
        FormView v = load(scheme("bill", row("billtype", "er_tripreimbursebill")));
        v.clickTextButton("printtemplate_display", 0);
        // With no enabled template link for the bill type, the click only shows a tip.
        assertEquals("当前单据没有配置打印模板。", lastTip(v));

        // Two links are saved: one points at a stored template object, the other at id 42, whose
        // template is saved only afterwards. The chooser still lists both rows.
        DynamicObject tpl = save("bos_formmeta", "id", 41L, "number", "tpl_a", "name", "报销单模板", "modeltype", "PrintModel");
        save("bos_manageprinttpl", "billformid", "er_tripreimbursebill", "enable", "1", "type", "A", "printtplid", tpl);
        save("bos_manageprinttpl", "billformid", "er_tripreimbursebill", "enable", "1", "type", "A", "printtplid", 42L);
        save("bos_formmeta", "id", 42L, "number", "tpl_b", "name", "简易模板", "modeltype", "PrintModel");
        v.clickTextButton("printtemplate_display", 0);
        FormView chooser = v.getChild("aef_printtemplatemultiple");
        assertEquals(2, chooser.getModel().getEntryRowCount("entryentity"));
        // Ticking chooser row 1 writes its name to the display field and its number into the tag.
        chooser.setValue("select", true, 1);
        chooser.click("btnok");
        assertEquals("简易模板", value(v, "printtemplate_display", 0));
        assertTrue(((String) value(v, "printtemplate_tag", 0)).contains("tpl_b"));

        v.clickTextButton("datefieldtext", 0);
        FormView dates = v.getChild("aef_archivescheme_date");
        // In the date chooser, row 1 holds auditdate; confirming it writes both the caption and
        // the key.
        assertEquals("auditdate", value(dates, "fieldkey", 1));
        dates.selectRows("entryentity", 1);
        dates.click("btnok");
        assertEquals("审核日期", value(v, "datefieldtext", 0));
        assertEquals("auditdate", value(v, "datefield", 0));

        FormView tax = load(null);
        tax.setValue("archivetype", "tax");
        tax.clickTextButton("printtemplate_display", 0);
        // Tax rows refuse both the print template and the date dialogs with tips.
        assertEquals("申报表不需要配置打印模板。", lastTip(tax));
        tax.clickTextButton("datefieldtext", 0);
        assertEquals("申报表不需要配置归档日期。", lastTip(tax));
    }

    @Test
    void rangesAndAttachmentPanels() {
        FormView v = load(scheme("bill", row("billtype", "er_tripreimbursebill", "archiverangejson", "stale"),
                row("billtype", "gl_voucher")));
        v.clickTextButton("archiverange", 0);
        FormShowParameter range = v.getShownForms().get(0);
        assertEquals("aef_archiverange", range.getFormId());
        assertEquals("er_tripreimbursebill", range.getCustomParam("billtype"));
        // The range dialog receives an empty archiverangejson although the row stores "stale".
        assertEquals("", range.getCustomParam("archiverangejson"));
        // The values returned when the dialog closes are written back to the row that opened it.
        v.closeChild("aef_archiverange", Map.of("archiverange", "金额>100", "archiverangejson", "{}"));
        assertEquals("金额>100", value(v, "archiverange", 0));
        assertEquals("{}", value(v, "archiverangejson", 0));

        v.setValue("attachtab", "附件", 0);
        v.clickTextButton("attachtab", 0);
        FormView tabs = v.getChild("aef_attach_select");
        // The panel chooser opens with the row's current panel already ticked.
        assertEquals(true, value(tabs, "select", 0));
        tabs.setValue("select", false, 0);
        tabs.setValue("select", true, 1);
        tabs.click("btnok");
        assertEquals("发票", value(v, "attachtab", 0));
        assertEquals("{\"invoicepanel\":\"发票\"}", value(v, "attachtabjson", 0));
        // The voucher row has a single panel, so the click sets the all-attachments text and shows
        // a tip instead of opening a chooser.
        v.clickTextButton("attachtab", 1);
        assertEquals("所有附件", value(v, "attachtab", 1));
        assertEquals("当前单据没有多个附件页签。", lastTip(v));

        save("bcm_model", "id", 51L, "name", "合并体系");
        save("bcm_templateentity", "id", 61L, "name", "资产负债表");
        FormView rpt = load(scheme("reportform", row()));
        assertTrue(rpt.isVisible("archiverangereport"));
        rpt.clickTextButton("archiverangereport", 0);
        FormView chooser = rpt.getChild("aef_archiverange_report");
        chooser.setValue("bcmmodel", 51L);
        chooser.setValue("reports", List.of(61L));
        chooser.click("btnok");
        // The report range shows as model name, full-width colon, then report names, and the tag
        // records modelId 51.
        assertEquals("合并体系：资产负债表", value(rpt, "archiverangereport", 0));
        assertTrue(((String) value(rpt, "largesamplejson_tag", 0)).contains("\"modelId\":51"));
        // Reopening the chooser prefills the model saved on the row.
        rpt.clickTextButton("archiverangereport", 0);
        assertEquals(51L, rpt.getChild("aef_archiverange_report").getModel().getValue("bcmmodel_id"));
    }

    @Test
    void recordedRowsCannotBeDeletedOrChanged() {
        long id = scheme("bill", row("billtype", "er_tripreimbursebill"), row("billtype", "bei_elecstatement"));
        // Archive records link to the scheme through wayid. The type "2" record for row 1's bill
        // type still leaves row 1 editable.
        save("aef_acelre", "wayid", id, "type", "1", "billtype", "er_tripreimbursebill");
        save("aef_acelre", "wayid", id, "type", "2", "billtype", "bei_elecstatement");
        FormView v = load(id);
        // Once records exist, the number and pilot flag in the header are locked.
        assertFalse(v.isEnabled("number"));
        assertFalse(v.isEnabled("isxbrlpilot"));
        assertFalse(v.isEnabled("billtype", 0));
        assertFalse(v.isEnabled("attachtab", 0));
        assertTrue(v.isEnabled("billtype", 1));
        // Deleting rows 1 and 0 together fails as a whole: both rows stay and the tip names row 1,
        // counting from one.
        assertFalse(v.deleteRows("entryentity", 1, 0));
        assertEquals("第[1]行分录已关联归档记录，不能删除。", lastTip(v));
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        // A newly added row with the same bill type can still be deleted.
        int added = v.addRow("entryentity");
        v.setValue("billtype", "er_tripreimbursebill", added);
        assertTrue(v.deleteRows("entryentity", added));

        // For a report scheme, a single record locks the first row against edits and deletion
        // while the second row stays deletable.
        long rptId = scheme("reportform", row(), row());
        save("aef_acelre_rpt", "wayid", rptId);
        FormView rpt = load(rptId);
        assertFalse(rpt.isEnabled("aiarchive", 0));
        assertFalse(rpt.setValue("archiverangereport", "其他范围", 0));
        assertEquals("本行分录已关联归档记录，不能修改。", lastTip(rpt));
        assertFalse(rpt.deleteRows("entryentity", 0));
        assertEquals("第[1]行分录已关联归档记录，不能删除。", lastTip(rpt));
        assertTrue(rpt.deleteRows("entryentity", 1));
    }

    @Test
    void taxRowsLockByDeclarationIncomeTaxType() {
        long id = scheme("tax", row("billtype", "tcvat_nsrxx", "taxarchivedata", "tccit", "taxticcttype", 31L),
                row("billtype", "tcvat_nsrxx", "taxarchivedata", "tccit", "taxticcttype", 32L),
                row("billtype", "itp_taxbill", "taxarchivedata", "bill"));
        // A record tagged with a tax type locks row 0's tax type but leaves row 1, of type 32,
        // open; the itp_taxbill record locks row 2's bill type.
        save("aef_acelre_tax", "wayid", id, "type", "1", "billtype", "tcvat_nsrxx", "otherdata_tag", "{\"taxticcttype\":\"T1\"}");
        save("aef_acelre_tax", "wayid", id, "type", "1", "billtype", "itp_taxbill");
        FormView v = load(id);
        assertFalse(v.isEnabled("taxticcttype", 0));
        assertTrue(v.isEnabled("taxticcttype", 1));
        assertFalse(v.isEnabled("billtype", 2));
        assertFalse(v.deleteRows("entryentity", 0, 1, 2));
        // Locked rows 0 and 2 are reported one-based and joined with a full-width comma, giving
        // "[1，3]".
        assertEquals("第[1，3]行分录已关联归档记录，不能删除。", lastTip(v));
    }

    /**
     * Sets the pilot flag, opens the bill type F7 and runs its filters against bos_entityobject
     * ordered by number, so asserts see exactly the bill types offered.
     */
    private static List<String> offered(FormView v, Object pilot) {
        v.getModel().setValue("isxbrlpilot", pilot);
        ListShowParameter f7 = v.openF7("billtype", 0);
        return QueryServiceHelper.query("bos_entityobject", "number",
                f7.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "number").stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void billTypeF7PerArchiveTypeAndPilotFlagAndGroupF7LeafOnly() {
        FormView v = load(null);
        // Without an archive type the F7 does not open and a tip asks for the type first.
        assertNull(v.openF7("billtype", 0));
        assertEquals("请先选择归档类型。", lastTip(v));
        v.getModel().setValue("archivetype", "finance");
        assertEquals(List.of("gl_rpt_generalledger", "gl_voucher"), offered(v, false));
        // The pilot flag narrows each list to the pilot bill type of that archive type.
        assertEquals(List.of("gl_voucher"), offered(v, true));
        v.getModel().setValue("archivetype", "bill");
        assertEquals(List.of("bei_elecstatement", "er_tripreimbursebill"), offered(v, false));
        assertEquals(List.of("bei_elecstatement"), offered(v, true));
        v.getModel().setValue("archivetype", "tax");
        assertEquals(List.of("itp_taxbill"), offered(v, false));

        // The group F7 offers leaf groups only, through an isleaf = true filter.
        QFilter leaf = v.openF7("group").getListFilterParameter().getFilter();
        assertEquals("isleaf", leaf.getProperty());
        assertEquals(Boolean.TRUE, leaf.getValue());
    }

    @Test
    void savePacksTaxColumnsAndLoadReadsThemBack() {
        FormView v = load(null);
        v.setValue("number", "TAX-1");
        v.setValue("archivetype", "tax");
        v.setValue("taxticcttype", 32L, 0);
        assertTrue(v.click("save"));
        long id = (Long) v.getModel().getValue("id");
        DynamicObject stored = DataStore.get("aef_archivescheme", id).getDynamicObjectCollection("entryentity").get(0);
        // On save, a tax row's tax type id 32 and data kind tccit are packed as JSON into
        // archiverangereport.
        assertEquals("{\"taxticcttype\":32,\"taxarchivedata\":\"tccit\"}", stored.getString("archiverangereport"));

        // Loading unpacks that JSON; a tccit row with no stored bill type shows tcvat_nsrxx, while
        // a "bill" row keeps its own.
        long loaded = scheme("tax", row("archiverangereport", "{\"taxarchivedata\":\"tccit\",\"taxticcttype\":31}"),
                row("billtype", "itp_taxbill", "archiverangereport", "{\"taxarchivedata\":\"bill\"}"));
        FormView r = load(loaded);
        assertEquals("tccit", value(r, "taxarchivedata", 0));
        assertEquals(31L, value(r, "taxticcttype_id", 0));
        assertEquals("tcvat_nsrxx", value(r, "billtype", 0));
        assertEquals("itp_taxbill", value(r, "billtype", 1));

        // A freshly loaded bill skips the unsaved-changes check on close, even though loading
        // filled the tax fields.
        BeforeClosedEvent close = new BeforeClosedEvent(r);
        r.getPlugin(ArchiveSchemeEdit.class).beforeClosed(close);
        assertFalse(close.isCheckDataChange());
    }

    @Test
    void printTemplateNamesPreferTheSampleIdThenTheTemplateList() {
        save("bos_formmeta", "number", "S1", "name", "样套一", "modeltype", "PrintModel");
        save("bos_formmeta", "number", "T1", "name", "模板一", "modeltype", "PrintModel");
        save("bos_print_meta", "number", "T2", "name", "模板二");
        String tags = "[{\"templateNumber\":\"T1\"},{\"templateNumber\":\"T2\"}]";
        FormView v = load(scheme("bill", row("billtype", "er_tripreimbursebill", "printsampleid", "S1", "printtemplate_tag", tags),
                row("billtype", "er_tripreimbursebill", "printtemplate_tag", tags)));
        // A row with a print sample id shows that sample's name; otherwise the names of each
        // templateNumber, found in bos_formmeta or bos_print_meta, are joined with a full-width
        // comma.
        assertEquals("样套一", value(v, "printtemplate_display", 0));
        assertEquals("模板一，模板二", value(v, "printtemplate_display", 1));
    }
}
