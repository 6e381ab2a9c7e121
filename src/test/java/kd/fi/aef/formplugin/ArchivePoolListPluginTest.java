/*
 * Exercises the archive pool report through the harness, past the licence check that normally
 * cancels its open. The tests cover its default org and date range, the filter grid that follows
 * the chosen archive type, the query and its hyperlinks, and the export that zips receipts with
 * their XBRL files. setUp clears the shared stores and permission state and logs user 7 into org
 * 100 with all-org permission. It also saves two orgs, points the file directory property at a
 * temporary folder and starts a local HTTP server that answers from the served map. tearDown stops
 * the server and clears the property.
 */
package kd.fi.aef.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.harness.Host;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.aef.common.util.FileUtils;

/** The archive pool report, opened behind its licence check. */
class ArchivePoolListPluginTest {
    /**
     * This is the login org. Its credit code shows up in the export file name, and records of
     * other orgs are left out of the query.
     */
    private static final long ORG = 100L;
    @TempDir
    Path files;
    private HttpServer server;
    /**
     * Maps a raw request path to a response body. A path missing from the map gets a 404 with no
     * body.
     */
    private final Map<String, byte[]> served = new HashMap<>();

    @BeforeEach
    void setUp() throws IOException {
        DataStore.clear();
        PermissionServiceHelper.clear();
        OperationServiceHelper.EXECUTED.clear();
        RequestContext.get().setUserId(7L);
        RequestContext.get().setOrgId(ORG);
        PermissionServiceHelper.setAllOrgPerm(7L, true);
        save(open("bos_org"), "id", ORG, "number", "ORG1", "uniformsocialcreditcode", "91330000MA");
        save(open("bos_org"), "id", 200L, "number", "ORG2");
        // The export writes its zip under this directory, and exported() reads it back from there.
        System.setProperty(FileUtils.FILE_DIR_PROPERTY, files.toString());
        // Port 0 lets the system pick a free port. url() reads the bound port back so that record
        // URLs point at this server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getRawPath());
            // A length of -1 tells the HTTP server there is no response body, which is what a 404
            // needs here.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        System.clearProperty(FileUtils.FILE_DIR_PROPERTY);
    }

    @Test
    void licenceCancelsTheNormalOpen() {
        // Host.open runs the full open, including the licence check, so it ends cancelled with the
        // licence tip. pool() avoids this by using openBehindPreOpen.
        ReportView view = (ReportView) Host.open("aef_archivepool");
        assertTrue(view.isCancelled());
        assertEquals("没有电子凭证池许可，请联系管理员。", view.getCancelMessage());
    }

    @Test
    void defaultsAndFilterGridBehindTheLicence() {
        // Dropping all-org permission and granting only org 200 on the report's permission item
        // makes 200 the default q_org. It also makes 200 the only org the org F7 offers.
        PermissionServiceHelper.setAllOrgPerm(7L, false);
        PermissionServiceHelper.setPermItemOrgs(7L, "aef_archivepool", "47150e89000000ac", List.of(200L));
        ReportView view = pool();
        assertEquals(200L, ((DynamicObject) view.getModel().getValue("q_org")).getPkValue());
        // The default start date is exactly three months before the default end date.
        Calendar c = Calendar.getInstance();
        c.setTime((Date) view.getModel().getValue("enddate"));
        c.add(Calendar.MONTH, -3);
        assertEquals(c.getTime(), view.getModel().getValue("startdate"));
        FilterGrid grid = view.getControl("filtergridap");
        assertEquals("aef_bkrs", grid.getEntityNumber());
        List<Object> names = grid.getFilterColumns().stream().map(m -> m.get("fieldName")).collect(Collectors.toList());
        // The grid lists the entity's own fields, such as currency, but leaves out org.name and
        // xbrlurl.
        assertTrue(names.contains("currency") && !names.contains("org.name") && !names.contains("xbrlurl"));
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(new SimpleFilterRow("currency", "=", "USD"));
        // Switching q_type rebinds the grid to the new entity and drops the condition rows entered
        // for the old one.
        view.setValue("q_type", "aef_efi");
        assertEquals("aef_efi", grid.getEntityNumber());
        assertTrue(grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        QFilter f7 = view.openF7("q_org").getListFilterParameter().getFilter();
        // The F7 filter is the single clause id in [200], taken apart into property, compare type
        // and value.
        assertEquals(List.of("id", "in", List.of(200L)), List.of(f7.getProperty(), f7.getCP(), f7.getValue()));
        PermissionServiceHelper.setAllOrgPerm(7L, true);
        // With all-org permission again, the F7 carries no org filter at all.
        assertNull(view.openF7("q_org").getListFilterParameter().getFilter());
    }

    @Test
    void queryGivesTheTypesRowsNewestFirstWithItsColumns() {
        // Only the two org-100 rows within the default three-month range should come back. The
        // 200-day-old row and the org-200 row fall outside the query.
        long older = bkrs(ORG, daysAgo(10), "CNY");
        long newer = bkrs(ORG, daysAgo(1), "USD");
        bkrs(ORG, daysAgo(200), "CNY");
        bkrs(200L, daysAgo(1), "CNY");
        ReportView view = pool();
        assertTrue(view.search());
        // Rows are ordered newest archive date first. Each number is the type prefix BKR followed
        // by the record id.
        assertEquals(List.of("BKR" + newer, "BKR" + older), column(view, "number"));
        assertEquals("aef_bkrs", view.getReportListModel().getRowData(0).getString("type"));
        // For this type the report builds this fixed column set, which has no vouchernumber
        // column.
        assertEquals(List.of("number", "sourcebillno", "archivedate", "bkrsHeadGroup", "bkrsEndTermGroup"),
                view.getReportListModel().getColumns().stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.toList()));
        FilterGrid grid = view.getControl("filtergridap");
        // A condition in the grid narrows the next search, so only the CNY row from the date range
        // is left.
        grid.getFilterGridState().getFilterCondition().getFilterRow().add(new SimpleFilterRow("currency", "=", "CNY"));
        assertTrue(view.search());
        assertEquals(List.of("BKR" + older), column(view, "number"));
        // Clearing the org makes search fail with the tip asking the user to choose an
        // organisation.
        view.setValue("q_org", null);
        assertFalse(view.search());
        assertEquals("请选择组织", view.getLastError());
    }

    @Test
    void otherTypesKeepTheVoucherColumnAndTakeLongerPrefixesWithinInclusiveDates() {
        // This is the last millisecond of 10 March. The next row falls on the first millisecond of
        // 1 March and the third one millisecond before that. The start and end dates are then set
        // at noon, yet the first two rows come back, so the search covers whole days at both ends.
        Calendar c = Calendar.getInstance();
        c.set(2025, Calendar.MARCH, 10, 23, 59, 59);
        c.set(Calendar.MILLISECOND, 999);
        long last = invoice("aef_einvspclreceiver", c.getTime(), "{}", "V-9", 0L);
        c.set(2025, Calendar.MARCH, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        long first = invoice("aef_einvspclreceiver", c.getTime(), "{}", "V-8", 0L);
        c.add(Calendar.MILLISECOND, -1);
        invoice("aef_einvspclreceiver", c.getTime(), "{}", "V-7", 0L);
        ReportView view = pool();
        view.setValue("q_type", "aef_einvspclreceiver");
        c.set(2025, Calendar.MARCH, 1, 12, 0);
        view.setValue("startdate", c.getTime());
        c.set(2025, Calendar.MARCH, 10, 12, 0);
        view.setValue("enddate", c.getTime());
        assertTrue(view.search());
        // This type's numbers use the prefix EINVS. Rows are again ordered newest first.
        assertEquals(List.of("EINVS" + last, "EINVS" + first), column(view, "number"));
        assertEquals(List.of("V-9", "V-8"), column(view, "vouchernumber"));
        assertTrue(view.getReportListModel().getColumns().stream().anyMatch(col -> "vouchernumber".equals(col.getFieldKey())));
    }

    @Test
    void linksOpenTheRecordItsSourceBillAndVoucher() {
        // directvoucherid is 0 here, yet the voucher link still opens gl_voucher 77, which is the
        // id on the record's entry row.
        long id = invoice("aef_invordreceiver", daysAgo(1), "{}", "V-1", 0L);
        ReportView view = pool();
        view.setValue("q_type", "aef_invordreceiver");
        view.search();
        view.hyperLinkClick("number", 0);
        view.hyperLinkClick("sourcebillno", 0);
        view.hyperLinkClick("vouchernumber", 0);
        List<FormShowParameter> shown = view.getShownForms();
        assertEquals("aef_invordreceiver", shown.get(0).getFormId());
        // The record tab's caption joins the type's display name with the record number.
        assertEquals("增值税普通发票_INVOR" + id, shown.get(0).getCaption());
        assertEquals(id, shown.get(0).getPkId());
        // The record opens in a new main tab, with its id as the primary key.
        assertEquals(ShowType.MainNewTabPage, shown.get(0).getOpenStyle().getShowType());
        assertEquals(List.of("ap_invoice", 5L), List.of(shown.get(1).getFormId(), shown.get(1).getPkId()));
        assertEquals(List.of("gl_voucher", 77L), List.of(shown.get(2).getFormId(), shown.get(2).getPkId()));
    }

    @Test
    void exportZipsEachReceiptWithItsIssuerXbrlTakenOutOfThePdfOrOfd() throws Exception {
        ReportView view = pool();
        // Exporting before any search only posts a notification that there is nothing to export.
        view.itemClick("toolbarap", "exprotVAT");
        assertEquals("没有可以引出的电子凭证信息，请先查询后再引出。", view.getNotifications().get(0).text());
        DynamicObjectCollection mapping = new DynamicObjectCollection();
        // Maps gl_voucher's billno to the VoucherNumber XBRL element. Voucher 77 then supplies the
        // value PZ-0001.
        mapping.add(open("entryentity", "fieldnumber", "billno", "xmlfiled", "VoucherNumber"));
        save(open("aef_fieldmapping"), "billtype", "gl_voucher", "entryentity", mapping);
        save(open("gl_voucher"), "id", 77L, "billno", "PZ-0001");
        // The three receipts are a PDF with an embedded XBRL file, an OFD built as a zip that
        // holds it under Doc_0/Attachs, and a PDF whose name encodes a parent-directory step.
        served.put("/r1.pdf", pdfWithXbrl("<pdf-issuer/>"));
        served.put("/r2.ofd", zip("Doc_0/Attachs/r2.xbrl", "<ofd-issuer/>"));
        served.put("/..%2Fevil.pdf", pdfWithXbrl("<evil/>"));
        bker("r1.pdf");
        bker("r2.ofd");
        bker("..%2Fevil.pdf");
        view.setValue("q_type", "aef_bkerreceiver");
        view.search();
        view.itemClick("toolbarap", "exprotVAT");
        assertEquals("导出成功。", view.getNotifications().get(view.getNotifications().size() - 1).text());
        Map<String, String> out = exported(view);
        // unzip() flattens inner zips into outer/inner keys, so the count of five includes the
        // entries inside them. Two of those entries are issuer files.
        assertEquals(5, out.size(), out.keySet().toString());
        assertEquals(2, out.keySet().stream().filter(k -> k.contains(".zip/bker_issuer_")).count());
        assertTrue(out.values().contains("<pdf-issuer/>") && out.values().contains("<ofd-issuer/>"));
        // The receipt with the encoded path contributes neither content nor an entry name to the
        // export.
        assertFalse(out.values().contains("<evil/>") || out.keySet().stream().anyMatch(k -> k.contains("evil")));
        // The receiver document for r1.pdf holds an accounting-document tuple with billid 77 and
        // the voucher number taken through the mapping.
        String receiver = out.values().stream().filter(v -> v.contains("r1.pdf")).findFirst().get();
        assertTrue(receiver.contains("<aef:InformationOfAccountingDocumentsTuple>\n<aef:billid contextRef=\"ctx\">77<")
                && receiver.contains("<aef:VoucherNumber contextRef=\"ctx\">PZ-0001<"), receiver);
    }

    @Test
    void invoiceExportFetchesTheIssuerXbrlAndFormatsTheRequestTime() throws Exception {
        served.put("/issuer.xbrl", "<issuer/>".getBytes(StandardCharsets.UTF_8));
        // RequestTime is given in epoch milliseconds, and the export must write it as a 2025-03-12
        // date-time.
        invoice("aef_einvordreceiver", daysAgo(1), "{\"tickettype\":\"einv_ord_receiver\",\"RequestTime\":1741780800000,"
                + "\"xbrlUrl\":\"" + url("issuer.xbrl") + "\"}", "V-1", 77L);
        invoice("aef_einvordreceiver", daysAgo(2), "{\"tickettype\":\"einv_ord\",\"xbrlUrl\":\"" + url("issuer.xbrl") + "\"}",
                "V-2", 77L);
        // This record points at a local file: URL instead of the test server, and its content must
        // never appear in the export.
        Path local = Files.writeString(files.resolve("local.xbrl"), "<local/>");
        invoice("aef_einvordreceiver", daysAgo(3), "{\"tickettype\":\"x\",\"xbrlUrl\":\"" + local.toUri() + "\"}", "V-3", 77L);
        ReportView view = pool();
        view.setValue("q_type", "aef_einvordreceiver");
        view.search();
        view.itemClick("toolbarap", "exprotVAT");
        Map<String, String> out = exported(view);
        assertEquals(5, out.size(), out.keySet().toString());
        assertFalse(out.values().contains("<local/>"));
        // There are exactly two issuer entries with einv_ord in their name, and each holds the
        // body fetched from the server.
        assertEquals(List.of("<issuer/>", "<issuer/>"), out.entrySet().stream().filter(e -> e.getKey().contains("einv_ord_issuer_"))
                .map(Map.Entry::getValue).collect(Collectors.toList()));
        assertTrue(out.values().stream().anyMatch(v -> v.contains(">2025-03-12 ")), out.toString());
        // The download URL's file name carries the org's credit code.
        assertTrue(view.getOpenedUrls().get(0).contains("receiver_91330000MA_"));
    }

    /**
     * Creates the report without the normal open, then opens it past the pre-open step where the
     * licence check would cancel Host.open.
     */
    private ReportView pool() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("aef_archivepool");
        ReportView view = (ReportView) Host.create(p);
        assertTrue(view.openBehindPreOpen());
        return view;
    }

    /**
     * Collects one field from each report row, in row order.
     */
    private static List<Object> column(ReportView view, String key) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < view.getReportListModel().getRowCount(); i++) {
            values.add(view.getReportListModel().getRowData(i).get(key));
        }
        return values;
    }

    /**
     * Saves an aef_bkrs record for the given org, date and currency, tagged with ticket type bkrs,
     * and returns its id.
     */
    private long bkrs(long org, Date date, String currency) {
        return save(BusinessDataServiceHelper.newDynamicObject("aef_bkrs"), "org", DataStore.get("bos_org", org),
                "archivedate", date, "currency", currency, "largejson_tag", "{\"tickettype\":\"bkrs\"}");
    }

    /**
     * Saves a record of the given type for ORG with a single entry row. That row always carries
     * voucher 77, while voucherId only fills directvoucherid; the source bill is always ap_invoice
     * 5.
     */
    private long invoice(String type, Date date, String json, String voucherNo, long voucherId) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(type);
        DynamicObject entry = new DynamicObject(obj.getDynamicObjectCollection("entryentity").getDynamicObjectType());
        entry.set("vouchernumber", voucherNo);
        entry.set("voucherid", 77L);
        obj.getDynamicObjectCollection("entryentity").add(entry);
        return save(obj, "org", DataStore.get("bos_org", ORG), "archivedate", date, "largejson_tag", json,
                "billtype", "ap_invoice", "billid", 5L, "directvoucherid", voucherId);
    }

    /**
     * Saves an aef_bkerreceiver record whose JSON url points at the given file on the local
     * server.
     */
    private void bker(String file) {
        save(BusinessDataServiceHelper.newDynamicObject("aef_bkerreceiver"), "org", DataStore.get("bos_org", ORG),
                "archivedate", daysAgo(1), "directvoucherid", 77L,
                "largejson_tag", "{\"tickettype\":\"bker_receiver\",\"url\":\"" + url(file) + "\"}");
    }

    private String url(String file) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + file;
    }

    /**
     * The opened download URL names the file after path=, relative to the temp folder. That file
     * is the exported zip.
     */
    private Map<String, String> exported(ReportView view) throws IOException {
        String url = view.getOpenedUrls().get(0);
        return unzip("", Files.readAllBytes(files.resolve(url.substring(url.indexOf("path=") + 5))), new TreeMap<>());
    }

    /**
     * Works recursively. An entry whose name ends in .zip is read as a nested zip whose entries
     * are keyed as outer/inner; every other entry is decoded as UTF-8 text. The TreeMap passed in
     * keeps the keys sorted.
     */
    private static Map<String, String> unzip(String prefix, byte[] data, Map<String, String> out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".zip")) {
                    unzip(prefix + e.getName() + "/", b, out);
                } else {
                    out.put(prefix + e.getName(), new String(b, StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }

    /**
     * Builds a zip with a single text entry, which the tests use as an OFD container.
     */
    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry(name));
            zos.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * Builds a one-page PDF whose name dictionary embeds the given XBRL text as receipt.xbrl.
     */
    private static byte[] pdfWithXbrl(String xbrl) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            doc.addPage(new PDPage());
            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile("receipt.xbrl");
            spec.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream(xbrl.getBytes(StandardCharsets.UTF_8))));
            PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
            tree.setNames(Map.of("receipt.xbrl", spec));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setEmbeddedFiles(tree);
            doc.getDocumentCatalog().setNames(names);
            doc.save(bytes);
            return bytes.toByteArray();
        }
    }

    /**
     * A day is counted as 86400000 ms. The long literal keeps the multiplication from overflowing
     * int.
     */
    private static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - days * 86400000L);
    }

    /**
     * Builds an unsaved object of a bare type named entity, then sets alternating key/value pairs
     * on it.
     */
    private static DynamicObject open(String entity, Object... kv) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    /**
     * Sets the alternating pairs, saves the object, and returns the primary key the save leaves on
     * it.
     */
    private static long save(DynamicObject obj, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        DataStore.save(obj);
        return (Long) obj.getPkValue();
    }
}
