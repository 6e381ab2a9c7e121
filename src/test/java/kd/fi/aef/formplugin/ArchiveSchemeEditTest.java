package kd.fi.aef.formplugin;

import static kd.fi.aef.formplugin.SchemeFixture.lastTip;
import static kd.fi.aef.formplugin.SchemeFixture.open;
import static kd.fi.aef.formplugin.SchemeFixture.row;
import static kd.fi.aef.formplugin.SchemeFixture.save;
import static kd.fi.aef.formplugin.SchemeFixture.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.harness.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** J8-J12: the archive scheme bill (ArchiveSchemeEdit) and the dialogs it opens. */
class ArchiveSchemeEditTest {

    @BeforeEach
    void setUp() {
        SchemeFixture.reset();
    }

    private static FormView load(long id) {
        return open("aef_archivescheme", id, null);
    }

    private static Object value(FormView v, String key, int row) {
        Object o = v.getModel().getValue(key, row);
        return o instanceof DynamicObject ? ((DynamicObject) o).getString("number") : o;
    }

    private static List<String> captions(FormView v) {
        return ((ComboEdit) v.getControl("aiarchive")).getComboItems().stream()
                .map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    @Test
    void j8LicenceCancelsTheSchemeAndItsList() {
        for (String form : new String[]{"aef_archivescheme", "aef_archivescheme_list"}) {
            FormView v = Host.open(form);
            assertTrue(v.isCancelled());
            assertEquals("没有会计电子档案集成专业分组许可，请联系管理员。", v.getCancelMessage());
        }
    }

    @Test
    void j9NewSchemeTakesOrgFromParameterParentOrLogin() {
        BaseDataServiceHelper.setBdCtrlStrgy("aef_archivescheme", "7", "2");
        FormView v = open("aef_archivescheme", null, Map.of("org", "7"));
        assertEquals(7L, ((DynamicObject) v.getModel().getValue("useorg")).getPkValue());
        assertEquals(7L, v.getModel().getValue("createorg_id"));
        assertEquals("2", v.getModel().getValue("ctrlstrategy"));
        assertTrue(v.isVisible("group"));
        assertFalse(v.isVisible("isxbrlpilot"), "the pilot field needs a licence");

        FormShowParameter home = new FormShowParameter();
        home.setFormId("aef_apphome");
        FormView homeView = new FormView(home);
        homeView.getModel().setValue("orgid", DataStore.get("bos_org", 8L));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("aef_archivescheme");
        FormView child = Host.create(p);
        child.setParentView(homeView);
        child.openBehindPreOpen();
        assertEquals(8L, child.getModel().getValue("org_id"));
        assertEquals("5", child.getModel().getValue("ctrlstrategy"));

        assertEquals(9L, open("aef_archivescheme", null, null).getModel().getValue("createorg_id"));
    }

    @Test
    void j9LoadedSchemeShowsItsRowsAsStored() {
        FormView bill = load(scheme("bill", row("billtype", "er_tripreimbursebill", "datefield", "auditdate")));
        assertEquals("审核日期", bill.getModel().getValue("datefieldtext", 0));
        assertEquals(List.of("上月", "上上月"), captions(bill));
        assertTrue(bill.isVisible("attachtab"));
        assertTrue(bill.isMustInput("datefieldtext"));

        FormView fin = load(scheme("finance", row("billtype", "gl_voucher"), row("billtype", "gl_rpt_generalledger")));
        assertEquals(List.of("上期", "上上期"), captions(fin));
        assertTrue(fin.isEnabled("archiverange", 0));
        assertFalse(fin.isEnabled("archiverange", 1));
        assertFalse(fin.isEnabled("isneedattachfile", 1));
        assertFalse(fin.isVisible("datefieldtext"));
    }

    @Test
    void j10RowEditing() {
        FormView v = open("aef_archivescheme", null, null);
        v.setValue("archivetype", "finance");
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        v.setValue("billtype", "gl_rpt_generalledger", 0);
        assertEquals("0", v.getModel().getValue("isneedattachfile", 0));
        assertFalse(v.isEnabled("isneedattachfile", 0));
        assertFalse(v.isEnabled("archiverange", 0));
        v.setValue("archiverange", "old range", 0);
        v.setValue("billtype", "gl_voucher", 0);
        assertEquals("", v.getModel().getValue("archiverange", 0));
        assertTrue(v.isEnabled("archiverange", 0));

        v.setValue("archivetype", "bill");
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertNull(v.getModel().getValue("billtype", 0));
        v.setValue("billtype", "er_tripreimbursebill", 0);
        assertEquals("1", v.getModel().getValue("isneedattachfile", 0));
        assertEquals(List.of("发票", "附件"), sorted((String) v.getModel().getValue("attachtab", 0)));
        v.setValue("isneedattachfile", "0", 0);
        assertEquals("", v.getModel().getValue("attachtab", 0));
        assertFalse(v.isEnabled("attachtab", 0));
        v.setValue("isneedattachfile", "1", 0);
        assertTrue(((String) v.getModel().getValue("attachtabjson", 0)).contains("\"invoicepanel\":\"发票\""));
        v.setValue("datefield", "bizdate", 0);
        v.setValue("datefieldtext", "业务日期", 0);
        v.setValue("datefieldtext", "", 0);
        assertEquals("", v.getModel().getValue("datefield", 0));

        v.setValue("isxbrlpilot", true);
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("bei_elecstatement", value(v, "billtype", 0));
    }

    private static List<String> sorted(String text) {
        List<String> parts = new ArrayList<>(List.of(text.split("，")));
        Collections.sort(parts);
        return parts;
    }

    @Test
    void j10TaxRowsStartAsIncomeTaxDeclarations() {
        FormView v = open("aef_archivescheme", null, null);
        v.setValue("archivetype", "tax");
        assertEquals("tccit", v.getModel().getValue("taxarchivedata", 0));
        assertEquals("tcvat_nsrxx", value(v, "billtype", 0));
        assertFalse(v.isEnabled("billtype", 0));
        assertTrue(v.isVisible("taxticcttype"));
        assertFalse(v.isMustInput("billtype"));
        v.setValue("taxticcttype", 31L, 0);
        v.setValue("taxarchivedata", "bill", 0);
        assertNull(v.getModel().getValue("billtype", 0));
        assertNull(v.getModel().getValue("taxticcttype", 0));
        assertTrue(v.isEnabled("billtype", 0));
        assertFalse(v.isEnabled("taxticcttype", 0));
        int added = v.addRow("entryentity");
        assertEquals("tcvat_nsrxx", value(v, "billtype", added));
    }

    @Test
    void j11PrintTemplatesAndDateField() {
        FormView v = load(scheme("bill", row("billtype", "er_tripreimbursebill")));
        v.clickTextButton("printtemplate_display", 0);
        assertEquals("当前单据没有配置打印模板。", lastTip(v));

        DynamicObject tpl = save("bos_formmeta", "id", 41L, "number", "tpl_a", "name", "报销单模板", "modeltype", "PrintModel");
        save("bos_manageprinttpl", "billformid", "er_tripreimbursebill", "enable", "1", "type", "A", "printtplid", tpl);
        save("bos_manageprinttpl", "billformid", "er_tripreimbursebill", "enable", "1", "type", "A", "printtplid", 42L);
        save("bos_formmeta", "id", 42L, "number", "tpl_b", "name", "简易模板", "modeltype", "PrintModel");
        v.clickTextButton("printtemplate_display", 0);
        FormView chooser = v.getChild("aef_printtemplatemultiple");
        assertEquals(2, chooser.getModel().getEntryRowCount("entryentity"));
        chooser.setValue("select", true, 1);
        chooser.click("btnok");
        assertEquals("简易模板", v.getModel().getValue("printtemplate_display", 0));
        assertTrue(((String) v.getModel().getValue("printtemplate_tag", 0)).contains("tpl_b"));

        v.clickTextButton("datefieldtext", 0);
        FormView dates = v.getChild("aef_archivescheme_date");
        assertEquals("auditdate", dates.getModel().getValue("fieldkey", 1));
        dates.selectRows("entryentity", 1);
        dates.click("btnok");
        assertEquals("审核日期", v.getModel().getValue("datefieldtext", 0));
        assertEquals("auditdate", v.getModel().getValue("datefield", 0));

        FormView tax = open("aef_archivescheme", null, null);
        tax.setValue("archivetype", "tax");
        tax.clickTextButton("printtemplate_display", 0);
        assertEquals("申报表不需要配置打印模板。", lastTip(tax));
        tax.clickTextButton("datefieldtext", 0);
        assertEquals("申报表不需要配置归档日期。", lastTip(tax));
    }

    @Test
    void j11RangesAndAttachmentPanels() {
        FormView v = load(scheme("bill", row("billtype", "er_tripreimbursebill", "archiverangejson", "stale"),
                row("billtype", "gl_voucher")));
        v.clickTextButton("archiverange", 0);
        FormShowParameter range = v.getShownForms().get(0);
        assertEquals("aef_archiverange", range.getFormId());
        assertEquals("er_tripreimbursebill", range.getCustomParam("billtype"));
        assertEquals("", range.getCustomParam("archiverangejson"), "blank range text drops the old json");
        v.closeChild("aef_archiverange", Map.of("archiverange", "金额>100", "archiverangejson", "{}"));
        assertEquals("金额>100", v.getModel().getValue("archiverange", 0));
        assertEquals("{}", v.getModel().getValue("archiverangejson", 0));

        v.setValue("attachtab", "附件", 0);
        v.clickTextButton("attachtab", 0);
        FormView tabs = v.getChild("aef_attach_select");
        assertEquals(true, tabs.getModel().getValue("select", 0), "the shown panel starts ticked");
        tabs.setValue("select", false, 0);
        tabs.setValue("select", true, 1);
        tabs.click("btnok");
        assertEquals("发票", v.getModel().getValue("attachtab", 0));
        assertEquals("{\"invoicepanel\":\"发票\"}", v.getModel().getValue("attachtabjson", 0));
        v.clickTextButton("attachtab", 1);
        assertEquals("所有附件", v.getModel().getValue("attachtab", 1));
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
        assertEquals("合并体系：资产负债表", rpt.getModel().getValue("archiverangereport", 0));
        assertTrue(((String) rpt.getModel().getValue("largesamplejson_tag", 0)).contains("\"modelId\":51"));
        rpt.clickTextButton("archiverangereport", 0);
        assertEquals(51L, rpt.getChild("aef_archiverange_report").getModel().getValue("bcmmodel_id"));
    }
}
