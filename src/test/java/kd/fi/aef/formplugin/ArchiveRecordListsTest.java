/*
 * Covers the archive records list, the report records list and the image viewer they open, all
 * through the harness. setUp leaves user 1 with all-org permission, three orgs and entity rows for
 * five forms used as bill types. Most tests then save a service config whose upload way chooses
 * the viewer's mode, seed aef_acelre records and image paths, and open a list. They read back
 * filters, combo choices, visible buttons, links and tips. The helpers at the end save records in
 * one call and turn combo items, notifications and tree nodes into strings or lists, so one
 * assertion can check a whole shape.
 */
package kd.fi.aef.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.harness.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;

/** The archive records list, the report records list and the image viewer. */
class ArchiveRecordListsTest {

    private static final String VIEWER = "aef_showbillimage";

    @BeforeEach
    void setUp() {
        DataStore.clear();
        PermissionServiceHelper.clear();
        OperationServiceHelper.EXECUTED.clear();
        RequestContext.get().setUserId(1L);
        PermissionServiceHelper.setAllOrgPerm(1L, true);
        DataStore.save("bos_org", "id", 100L, "name", "总部");
        DataStore.save("bos_org", "id", 200L, "name", "分部");
        DataStore.save("bos_org", "id", 300L, "name", "门店");
        for (String form : new String[]{"cas_paybill", "ap_finapbill", "gl_rpt_generalledger", "gl_rpt_subledger",
                "cas_bankjournalformrpt"}) {
            DataStore.save("bos_entityobject", "id", form, "number", form, "name", form);
        }
    }

    @Test
    void recordsListJob() {
        // In these tests, upload way 2 is the mode the viewer shows as flexftp.
        config("2");
        DynamicObject rec = record(100L, "cas_paybill", 5L, "FK-1", "1", "2");
        record(200L, "ap_finapbill", 9L, "AP-9", "1", "2");
        image("cas_paybill", 5L, "FK-1.pdf", "ftp/cas/5/FK-1.pdf", "2", 1);
        ListView list = open("aef_acelre_list");
        // The org filter starts on 100. Only orgs that have records appear among the choices.
        assertEquals(Arrays.asList((Object) "100"), list.getControlFilters().getFilter("org.id"));
        assertEquals(Arrays.asList("100", "200"), values(list.getFilterColumn("org.id").getComboItems()));
        // Bill type choices come only from records of the filtered org, so org 200's ap_finapbill
        // is absent.
        assertEquals(Arrays.asList("cas_paybill"), values(list.getFilterColumn("billtype.id").getComboItems()));
        assertEquals(Arrays.asList("1", "2"), values(list.getFilterColumn("type").getComboItems()));
        // Only one row shows, because the list is filtered to org 100.
        assertEquals(1, list.getListRows().size());
        list.selectListRows(rec.getPkValue());
        list.itemClick("toolbarap", "imageview");
        FormShowParameter p = list.getShownForms().get(0);
        assertEquals(VIEWER, p.getFormId());
        assertEquals("cas_paybill", p.getCustomParam("billType"));
        assertEquals("5", p.getCustomParam("billId"));
        // The viewer receives the selected record's bill type, its bill id as a string, and its
        // upload way.
        assertEquals("2", p.getCustomParam("uploadway"));
        assertTrue(list.itemClick("toolbarap", "reversefiling"));
        // Reverse filing succeeds and refreshes the list exactly once.
        assertEquals(1, list.getRefreshCount());
    }

    @Test
    void imageViewNeedsOneRowOfAnImageUploadWay() {
        config("2");
        Object a = record(100L, "cas_paybill", 5L, "FK-1", "1", "2").getPkValue();
        Object cloud = record(100L, "cas_paybill", 6L, "FK-2", "1", "5").getPkValue();
        ListView list = open("aef_acelre_list");
        list.selectListRows(a, cloud);
        list.itemClick("toolbarap", "imageview");
        list.selectListRows(cloud);
        list.itemClick("toolbarap", "imageview");
        // Selecting two rows gives the one-row tip. The single way-5 row gives the invoice-cloud
        // tip. No viewer opens in either case.
        assertEquals(Arrays.asList("请选中列表中的一行进行查看影像。", "发票云方式归档暂不支持查看影像。"), tips(list));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void reasonColumnAndButtonsFollowTheStatusFilter() {
        config("1");
        ListView list = open("aef_acelre_list");
        assertFalse(list.getListColumnKeys().contains("reason"));
        assertFalse(list.isVisible("imageview"));
        // Status 2 shows the reason column and hides reverse filing, while status 1 does the
        // reverse. Under way 1 the image button stays hidden in both.
        list.setControlFilter("type", "2");
        assertTrue(list.getListColumnKeys().contains("reason"));
        assertFalse(list.isVisible("reversefiling"));
        list.setControlFilter("type", "1");
        assertFalse(list.getListColumnKeys().contains("reason"));
        assertTrue(list.isVisible("reversefiling"));
        assertFalse(list.isVisible("imageview"), "shown again only for the FTP upload way");
    }

    @Test
    void filterPanelWithoutServiceConfigOrForInvoiceCloud() {
        // With no service config saved, the list posts a tip to configure the archive server first
        // and sets no org filter. The status filter still keeps three choices.
        record(100L, "cas_paybill", 5L, "FK-1", "1", "2");
        ListView list = open("aef_acelre_list");
        assertEquals(Arrays.asList("请先配置归档服务器。"), tips(list));
        assertNull(list.getControlFilters().getFilter("org.id"));
        assertEquals(3, list.getFilterColumn("type").getComboItems().size());
        config("5");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("billtype", "cas_paybill");
        // With way 5, a billtype open parameter presets the bill type filter.
        ListView cloud = (ListView) Host.open("aef_acelre_list", params);
        assertEquals(Arrays.asList((Object) "cas_paybill"), cloud.getControlFilters().getFilter("billtype.id"));
        assertEquals(3, cloud.getFilterColumn("type").getComboItems().size());
    }

    @Test
    void orgAndBillTypeChoicesFollowPermissionAndRecords() {
        config("2");
        record(100L, "cas_paybill", 5L, "FK-1", "1", "2");
        record(200L, "ap_finapbill", 9L, "AP-9", "1", "2");
        record(200L, "cas_paybill", 8L, "FK-8", "1", "2");
        PermissionServiceHelper.setAllOrgPerm(1L, false);
        // User 1 may see orgs 200 and 300. Org 300 has no records, so the org choices hold only
        // 200.
        PermissionServiceHelper.setPermOrgs(1L, Arrays.asList(200L, 300L));
        ListView list = open("aef_acelre_list");
        assertEquals(Arrays.asList("200"), values(list.getFilterColumn("org.id").getComboItems()));
        assertEquals(Arrays.asList((Object) "200"), list.getControlFilters().getFilter("org.id"));
        assertEquals(Arrays.asList("ap_finapbill", "cas_paybill"), values(list.getFilterColumn("billtype.id").getComboItems()));
        // Before selection, the org F7 is limited to the permitted orgs. With all-org permission
        // again it gets no custom filter.
        assertEquals("[id in [200, 300]]", list.filterContainerBeforeF7Select("org.id").getCustomQFilters().toString());
        list.setControlFilter("org.id", 100L);
        // For org 100 the choices hold only cas_paybill, the bill type of its single record.
        assertEquals(Arrays.asList("cas_paybill"), values(list.filterChoices("billtype.id")));
        Map<String, List<Object>> search = new LinkedHashMap<>();
        search.put("org.id", new ArrayList<>(Arrays.asList((Object) 100L)));
        search.put("billtype.id", new ArrayList<>(Arrays.asList((Object) "ap_finapbill")));
        // A search that pairs org 100 with ap_finapbill drops the bill type filter, because org
        // 100 has no such record.
        list.filterSearch(search);
        assertNull(list.getControlFilters().getFilter("billtype.id"), "a bill type without records of the org is dropped");
        search.put("billtype.id", new ArrayList<>(Arrays.asList((Object) "cas_paybill")));
        list.filterSearch(search);
        assertEquals(Arrays.asList((Object) "cas_paybill"), list.getControlFilters().getFilter("billtype.id"));
        PermissionServiceHelper.setAllOrgPerm(1L, true);
        assertTrue(list.filterContainerBeforeF7Select("org.id").getCustomQFilters().isEmpty());
    }

    @Test
    void linksOpenTheSchemeTheBillOrATip() {
        config("2");
        DynamicObject rec = record(100L, "cas_paybill", 5L, "FK-1", "1", "2");
        rec.set("wayid", 77L);
        DataStore.save(rec);
        Object noType = record(100L, null, 6L, "R-6", "1", "2").getPkValue();
        ListView list = open("aef_acelre_list");
        // The scheme link opens scheme 77 as a modal view, and the billno link opens the bill in a
        // new main tab. The record without a bill type only posts a tip, so two forms open in all.
        assertTrue(list.hyperLinkClick("wayid_number", rec.getPkValue()));
        list.hyperLinkClick("billno", rec.getPkValue());
        list.hyperLinkClick("billno", noType);
        BillShowParameter scheme = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("aef_archivescheme|77|" + ShowType.Modal + "|" + OperationStatus.VIEW, show(scheme));
        BillShowParameter bill = (BillShowParameter) list.getShownForms().get(1);
        assertEquals("cas_paybill|5|" + ShowType.MainNewTabPage + "|" + OperationStatus.VIEW, show(bill));
        assertEquals(2, list.getShownForms().size());
        assertEquals(Arrays.asList("暂不支报表类型联查。"), tips(list));
    }

    @Test
    void ledgerAndJournalLinksAreBuiltFromTheUniqueKey() {
        config("2");
        // These rows feed the ledger filter: account table 7 with maxlevel 4, and an account book
        // for org 100 with book type 200 and period type 11.
        DataStore.save("bd_accounttable", "id", 7L, "maxlevel", 4);
        DataStore.save("gl_accountbook", "org", 100L, "bookstype", 200L, "periodtype", 11L, "accounttable", 7L);
        DynamicObject param = DataStore.save("aef_sysparam", "number", "support_gl_rpt_generalledger_new", "value", "true");
        // With the new-ledger parameter true, key 100-200-300-4 gives org 100, book type 200 and
        // period 300 as both start and end. The account is 4, the account level is 1, and the
        // currency is all currencies.
        assertEquals("1|4|300|300|11|7|200|100|allcurrency", items(ledger("gl_rpt_generalledger", "100-200-300-4"),
                "accountlevel", "account", "startperiod", "endperiod", "periodtype", "accounttable", "booktype", "org", "currency"));
        // With the parameter false, the account level takes the key's 4 and the account stays
        // null.
        param.set("value", "false");
        DataStore.save(param);
        assertEquals("4|null", items(ledger("gl_rpt_generalledger", "100-200-300-4"), "accountlevel", "account"));
        // For the subledger, level and account are both 4 and the search type is 1. The orgs come
        // as a Long array led by 100.
        FilterInfo sub = ledger("gl_rpt_subledger", "100-200-300-4");
        assertEquals("4|4|1", items(sub, "accountlevel", "account", "searchtype"));
        assertEquals(100L, ((Long[]) sub.getValue("orgs"))[0]);
        // A two-part journal key gives org 100 and period 300 as both begin and end, with fromAEF
        // true and data type 1.
        FormShowParameter journal = link("cas_bankjournalformrpt", "100-300");
        assertEquals("cas_bankjournalformrpt|true|100|1|300|300|" + ShowType.MainNewTabPage, journal.getFormId() + "|"
                + journal.getCustomParam("fromAEF") + "|" + journal.getCustomParam("org") + "|"
                + journal.getCustomParam("datatype") + "|" + journal.getCustomParam("beginperiod") + "|"
                + journal.getCustomParam("endperiod") + "|" + journal.getOpenStyle().getShowType());
    }

    @Test
    void reportRecordsListJob() {
        DynamicObject config = config("5");
        DynamicObject rec = DataStore.save("aef_acelre_rpt", "org", 100L, "billtype", "aef_rpt", "billid", 3L, "billno", "R-3",
                "type", "1", "uploadway", "2", "wayid", 77L, "exetime", new Date());
        image("aef_rpt", 3L, "R-3.pdf", "ftp/rpt/3/R-3.pdf", "2", 1);
        ListView list = open("aef_acelre_rpt_list");
        // The report list's status filter also offers three choices.
        assertEquals(3, list.getFilterColumn("type").getComboItems().size());
        list.setControlFilter("type", "2");
        assertTrue(list.getListColumnKeys().contains("reason"));
        // In status 2 neither image view nor reverse filing shows. Status 1 brings both back, even
        // though the config is way 5 at this point.
        assertFalse(list.isVisible("imageview") || list.isVisible("reversefiling"));
        list.setControlFilter("type", "1");
        assertTrue(list.isVisible("imageview") && list.isVisible("reversefiling"));
        assertFalse(list.getListColumnKeys().contains("reason"));
        assertTrue(list.hyperLinkClick("wayid_number", rec.getPkValue()));
        assertEquals("aef_archivescheme|77|" + ShowType.Modal + "|" + OperationStatus.VIEW,
                show((BillShowParameter) list.getShownForms().get(0)));
        // Saving the config with way 2 before the viewer opens gives a tree whose bill node holds
        // the FTP path and the file name.
        config.set("uploadway", "2");
        DataStore.save(config);
        list.selectListRows(rec.getPkValue());
        list.itemClick("toolbarap", "imageview");
        TreeNode bill = tree(list.getChild(VIEWER)).getRootNodes().get(0).getChildren().get(0);
        assertEquals("ftp/rpt/3/R-3.pdf|R-3.pdf", bill.getId() + "|" + bill.getText());
    }

    @Test
    void imageViewerJobInFtpMode() {
        config("2");
        DynamicObject rec = record(100L, "cas_paybill", 5L, "FK-1", "1", "2");
        // The type 0 text file becomes an attachment node. The type 1 xml file does not appear in
        // the tree. The upstream bill's pdf is reached through aef_billlinkup.
        image("cas_paybill", 5L, "FK-1.pdf", "ftp/cas/5/FK-1.pdf", "2", 1);
        image("cas_paybill", 5L, "note.txt", "ftp/cas/5/a.txt", "0", 2);
        image("cas_paybill", 5L, "FK-1.xml", "ftp/cas/5/FK-1.xml", "1", 2);
        image("ap_finapbill", 9L, "AP-9.pdf", "ftp/ap/9/AP-9.pdf", "2", 1);
        DataStore.save("aef_billlinkup", "billtype", "cas_paybill", "billid", 5L, "srcbilltype", "ap_finapbill", "srcbillid", 9L);
        FormView viewer = viewerOf(rec);
        TreeView tree = tree(viewer);
        // The tree is written as id:text[children]. Under root 0, the bill node holds virtual
        // nodes 1 (attachments) and 2 (upstream bills).
        assertEquals("0:单据影像[ftp/cas/5/FK-1.pdf:付款单FK-1.pdf[1:附件[ftp/cas/5/a.txt:note.txt[]], "
                + "2:上游单据[ftp/ap/9/AP-9.pdf:9ap_finapbill.pdf[]]]]", text(tree.getRootNodes().get(0)));
        // Focus and preview start on the bill's own image, and the pdf iframe gets a borderless
        // style.
        assertEquals("ftp/cas/5/FK-1.pdf", tree.getTreeState().getFocusNodeId());
        assertEquals("<iframe  style='border: none'  src='" + UrlService.getAttachmentPreviewUrl("ftp/cas/5/FK-1.pdf")
                + "' ></iframe>", html(viewer, "htmlap"));
        assertTrue(viewer.isVisible("flexftp") && !viewer.isVisible("flexdowjones"));
        tree.treeNodeClick("1", "ftp/cas/5/a.txt");
        assertTrue(html(viewer, "htmlap").startsWith("<iframe  src='"), "text files keep the border");
        // Clicking root 0 and then virtual node 2 posts one tip each, so two tips in all.
        tree.treeNodeClick("", "0");
        tree.treeNodeClick("0", "2");
        assertEquals(2, tips(viewer).size());
        assertEquals("根节点或虚拟节点下不可查看影像。", tips(viewer).get(0));
    }

    @Test
    void imageViewerOpensWithoutBillNodeForARecordWithoutImages() {
        config("2");
        // With no image rows for the bill, the root has no children.
        FormView viewer = viewerOf(record(100L, "cas_paybill", 5L, "FK-1", "2", "2"));
        assertEquals("0:单据影像[]", text(tree(viewer).getRootNodes().get(0)));
    }

    @Test
    void imageViewerOpensWithoutBillNodeForABillWithoutRecordInBothModes() {
        // Without a matching record, both modes open with an empty root.
        for (String way : new String[]{"2", "1"}) {
            FormView viewer = Host.open(VIEWER, Map.of("billType", "cas_paybill", "billId", "6", "uploadway", way));
            assertEquals("0:单据影像[]", text(tree(viewer).getRootNodes().get(0)), way);
        }
    }

    @Test
    void imageViewerInElectronicImageModeEscapesTheViewerUrl() {
        config("1");
        // In way 1 mode, nodes link to the viewer at the config's host and port. Attachments come
        // from bos_attachment: the PNG one is listed with its filename and the exe one is left
        // out.
        DynamicObject rec = record(100L, "cas_paybill", 5L, "FK-1", "1", "1");
        DataStore.save("bos_attachment", "finterid", 5L, "fbilltype", "cas_paybill", "fattachmentname", "scan.PNG", "fextname", "PNG");
        DataStore.save("bos_attachment", "finterid", 5L, "fbilltype", "cas_paybill", "fattachmentname", "run.exe", "fextname", "exe");
        DataStore.save("aef_billlinkup", "billtype", "cas_paybill", "billid", 5L, "srcbilltype", "ap_finapbill", "srcbillid", 9L);
        FormView viewer = viewerOf(rec);
        String url = "http://localhost:8090/viewer?billtype=cas_paybill&billid=5";
        assertEquals("0:单据影像[" + url + ":FK-1.pdf[1:附件[" + url + "&filename=scan.PNG:scan.PNG[]], "
                + "2:上游单据[http://localhost:8090/viewer?billtype=ap_finapbill&billid=9:9ap_finapbill.pdf[]]]]",
                text(tree(viewer).getRootNodes().get(0)));
        // Inside the iframe, the & in the URL is written as &amp;.
        assertEquals("<iframe src='http://localhost:8090/viewer?billtype=cas_paybill&amp;billid=5' ></iframe >",
                html(viewer, "htmlapdowjones"));
        assertTrue(viewer.isVisible("flexdowjones") && !viewer.isVisible("flexftp"));
    }

    // ---- data and read-back ----

    private static DynamicObject config(String uploadway) {
        // Each call saves a new config row with the local service address; only the upload way
        // changes.
        return DataStore.save("aef_serviceconfig", "serviceip", "localhost", "serviceport", "8090", "uploadway", uploadway);
    }

    private static DynamicObject record(long org, String billtype, long billId, String billno, String type, String way) {
        return DataStore.save("aef_acelre", "org", org, "billtype", billtype, "billid", billId, "billno", billno, "type", type,
                "uploadway", way, "exetime", new Date());
    }

    /**
     * archievetime is the epoch plus day days, which puts the images in a fixed time order.
     */
    private static void image(String billtype, long billId, String file, String path, String type, int day) {
        DataStore.save("aef_archieve_imagepath", "billtype", billtype, "billid", billId, "filename", file, "imagepath", path,
                "imagetype", type, "archievetime", new Date(day * 86400000L));
    }

    private static ListView open(String formId) {
        return (ListView) Host.open(formId);
    }

    /**
     * Opens the records list, selects the record and clicks image view, then returns the viewer
     * child it opened.
     */
    private static FormView viewerOf(DynamicObject rec) {
        ListView list = open("aef_acelre_list");
        list.selectListRows(rec.getPkValue());
        list.itemClick("toolbarap", "imageview");
        return list.getChild(VIEWER);
    }

    /**
     * Saves a record with the given unique key, clicks its bill number link, and requires exactly
     * one opened form.
     */
    private static FormShowParameter link(String billtype, String uniqueKey) {
        DynamicObject rec = record(100L, billtype, 1L, "L", "1", "2");
        rec.set("uniquekey", uniqueKey);
        DataStore.save(rec);
        ListView list = open("aef_acelre_list");
        list.hyperLinkClick("billno", rec.getPkValue());
        assertEquals(1, list.getShownForms().size());
        return list.getShownForms().get(0);
    }

    private static FilterInfo ledger(String billtype, String uniqueKey) {
        return ((ReportShowParameter) link(billtype, uniqueKey)).getQueryParam().getFilter();
    }

    /**
     * Joins the named filter values with "|", printing a missing value as null.
     */
    private static String items(FilterInfo filter, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(sb.length() == 0 ? "" : "|").append(filter.getValue(n));
        }
        return sb.toString();
    }

    private static String show(BillShowParameter p) {
        return p.getFormId() + "|" + p.getPkId() + "|" + p.getOpenStyle().getShowType() + "|" + p.getStatus();
    }

    /**
     * Sorts the values so that the combo order does not affect the comparisons.
     */
    private static List<String> values(List<ComboItem> items) {
        List<String> out = new ArrayList<>();
        items.forEach(it -> out.add(it.getValue()));
        out.sort(null);
        return out;
    }

    private static List<String> tips(FormView view) {
        List<String> out = new ArrayList<>();
        view.getNotifications().forEach(n -> out.add(n.text()));
        return out;
    }

    private static TreeView tree(FormView viewer) {
        return viewer.getControl("treeviewap");
    }

    private static String html(FormView viewer, String key) {
        return ((Html) viewer.getControl(key)).getContent();
    }

    /**
     * Builds the tree recursively as id:text followed by the children's own strings in list
     * brackets.
     */
    private static String text(TreeNode node) {
        List<String> children = new ArrayList<>();
        node.getChildren().forEach(c -> children.add(text(c)));
        return node.getId() + ":" + node.getText() + children;
    }
}
