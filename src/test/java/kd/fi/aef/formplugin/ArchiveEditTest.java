/*
 * Drives the archive form aef_archive through the harness Host as a user would, checking defaults,
 * dependent fields, F7 filters, validation tips and the asynchronous archive run. setUp builds a
 * fixed world: user 7 with permission on every org, a head org with fistax false and a branch org
 * with fistax true, six monthly periods, a Main book type, and a head-org account book whose
 * current period is P4, plus three registered bills. scheme creates an enabled archive scheme with
 * one entry, and bcm and fa add consolidation and fixed-asset data. run clicks archive, confirms,
 * waits for the task pool, writes engine results into the distributed cache under the page id, and
 * ticks progress once.
 */
package kd.fi.aef.formplugin;

import static kd.bos.servicehelper.operation.OperationServiceHelper.EXECUTED;
import static kd.bos.servicehelper.permission.PermissionServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.harness.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.common.util.DateUtil;

/** The archive form aef_archive opened through the harness and used as a user does. */
class ArchiveEditTest {
    private static final long USER = 7L;
    private static final String FORM = "aef_archive";
    private static final String PERM = "/=N=NAA4+3V2";
    /**
     * Expected tip for a tax scheme whose date range is not a whole month or a whole quarter.
     */
    private static final String WHOLE = "归档类型为税务时，日期范围必须选择是整月或者整季，请检查日期范围的配置。";
    private Object head, branch, main;
    private DynamicObject type;
    /**
     * p[0] to p[5] hold the ids of periods P1 to P6, in order.
     */
    private final Object[] p = new Object[6];

    @BeforeEach
    void setUp() {
        DataStore.clear();
        clear();
        EXECUTED.clear();
        RequestContext ctx = RequestContext.get();
        ctx.setUserId(USER);
        // Tests start with permission on every org and narrow it with setAllOrgPerm false plus
        // per-user or per-item org lists.
        setAllOrgPerm(USER, true);
        DataStore.save("bos_devportal_bizapp", "id", "aef", "number", "aef");
        head = id(DataStore.save("bos_org", "name", "Head", "number", "01", "fistax", false));
        branch = id(DataStore.save("bos_org", "name", "Branch", "number", "02", "fistax", true));
        ctx.setOrgId((Long) head);
        type = DataStore.save("bd_periodtype", "name", "months");
        for (int m = 0; m < 6; m++) {
            p[m] = id(DataStore.save("bd_period", "name", "P" + (m + 1), "periodtype", type, "isadjustperiod", false));
        }
        main = id(DataStore.save("bd_accountbookstype", "name", "Main", "accounttype", "1"));
        // The book's current period is P4, so the form defaults both start and end to P3 (p[2]),
        // the period before the current one.
        DataStore.save("gl_accountbook", "org", head, "bookstype", DataStore.get("bd_accountbookstype", main),
            "periodtype", id(type), "startperiod", p[0], "curperiod", p[3]);
        for (String bill : new String[]{"gl_voucher", "fa_card_real", "ap_finapbill"}) {
            DataStore.save("bos_entityobject", "id", bill, "number", bill);
        }
    }

    @Test
    void opensWithTheGlSchemeAndThePeriodBeforeTheCurrent() {
        Object gl = scheme("finance", "gl_voucher", null);
        FormView v = Host.open(FORM);
        assertEquals(List.of(gl, head, main, p[2], p[2]), ids(v, "archiveplan", "org", "booktype", "startperiod", "endperiod"));
        assertTrue(v.isVisible("booktype") && v.isVisible("startperiod"));
        // A GL scheme shows book type and periods, and it hides the date range and the count
        // label.
        assertFalse(v.isVisible("daterange") || v.isVisible("hasarchievecount"));
    }

    @Test
    void defaultsOfFaBillTaxAndReportSchemes() {
        Object use = fa();
        Object fa = scheme("finance", "fa_card_real", null);
        FormView v = Host.open(FORM);
        assertEquals(List.of(fa, use, p[2], p[2]), ids(v, "archiveplan", "fadepreuse", "startperiod", "endperiod"));
        assertTrue(v.isVisible("fadepreuse") && !v.isVisible("booktype"));
        // Each scheme is deleted before the next one is created, so only one scheme exists
        // whenever the form is reopened.
        DataStore.delete("aef_archivescheme", fa);
        Object tax = scheme("tax", null, null);
        v = Host.open(FORM);
        // A tax scheme clears the org and sets the range to the whole previous month; run on any
        // March day, that is Feb 1 to the last day of February.
        assertNull(v.getModel().getValue("org"));
        assertEquals(lastMonth(), dates(v));
        DataStore.delete("aef_archivescheme", tax);
        Object[] bcm = bcm();
        v = Host.open(FORM);
        // bcm[2] is FY2026 and bcm[3] is scene MRpt. The default period list holds only bcm[5],
        // which is M2.
        assertEquals(List.of(bcm[2], bcm[3]), ids(v, "bcmfy", "bcmscene"));
        assertEquals(List.of(bcm[5]), periods(v));
        assertTrue(v.isVisible("bcmperiod") && !v.isVisible("org"));
        // QRpt has no scene periods, so selecting it empties both the chosen periods and the
        // period F7.
        v.setValue("bcmscene", bcm[4]);
        assertEquals(List.of(), periods(v));
        assertEquals(List.of(), offered(v, "bcmperiod"));
        v.setValue("bcmscene", bcm[3]);
        assertEquals(List.of("M1", "M2"), offered(v, "bcmperiod"));
        // After the scene is cleared through the model, the period F7 still offers M1 and M2, and
        // the only tip raised asks for a scene first.
        v.getModel().setValue("bcmscene", null);
        assertEquals(List.of("M1", "M2"), offered(v, "bcmperiod"));
        assertEquals(List.of("请先选择情景。"), texts(v));
        // FY2027 is saved under model 0L, so only the model's two years are offered.
        assertEquals(List.of("FY2025", "FY2026"), offered(v, "bcmfy"));
        assertEquals(List.of("MRpt", "QRpt"), offered(v, "bcmscene"));
    }

    @Test
    void changesUpdateTheDependentFields() {
        Object gl = scheme("finance", "gl_voucher", null);
        Object bill = scheme("bill", "ap_finapbill", null);
        Object tax = scheme("tax", null, null);
        FormView v = Host.open(FORM);
        // A bill scheme shows the date range, which defaults to one month before today through
        // today.
        v.setValue("archiveplan", bill);
        assertTrue(v.isVisible("daterange") && !v.isVisible("booktype"));
        Calendar c = Calendar.getInstance();
        Date now = c.getTime();
        c.add(Calendar.MONTH, -1);
        assertEquals(List.of(day(c.getTime()), day(now)), dates(v));
        v.setValue("archiveplan", gl);
        // Branch has no account book, so book type and both periods become null.
        v.setValue("org", branch);
        assertEquals(Arrays.asList(null, null, null), ids(v, "booktype", "startperiod", "endperiod"));
        v.setValue("org", head);
        assertEquals(List.of(main, p[2], p[2]), ids(v, "booktype", "startperiod", "endperiod"));
        // Setting the end to P2, before the start P3, pulls the start back to P2. Setting the
        // start to P3 afterwards pushes the end forward to P3.
        v.setValue("endperiod", p[1]);
        assertEquals(p[1], ids(v, "startperiod").get(0));
        v.setValue("startperiod", p[2]);
        assertEquals(p[2], ids(v, "endperiod").get(0));
        // The second book's current period is P2, so choosing its type defaults both periods to
        // P1.
        Object second = id(DataStore.save("bd_accountbookstype", "name", "Second", "accounttype", "2"));
        DataStore.save("gl_accountbook", "org", head, "bookstype", DataStore.get("bd_accountbookstype", second),
            "periodtype", id(type), "startperiod", p[0], "curperiod", p[1]);
        v.setValue("booktype", second);
        assertEquals(List.of(p[0], p[0]), ids(v, "startperiod", "endperiod"));
        // Clearing the book type keeps the start period already chosen.
        v.setValue("booktype", null);
        assertEquals(p[0], ids(v, "startperiod").get(0));
        v.setValue("archiveplan", tax);
        assertNull(v.getModel().getValue("org"));
        assertEquals(lastMonth(), dates(v));
    }

    @Test
    void f7sOfGlSchemes() {
        scheme("finance", "gl_voucher", null);
        Object off = scheme("reportform", null, null);
        // The stored scheme object is changed in place, so the reportform scheme counts as
        // disabled from here on.
        DataStore.get("aef_archivescheme", off).set("enable", "0");
        scheme("bill", "ap_finapbill", null);
        // The user's own orgs are now only branch, while the form's permission item grants head.
        // The default org follows the former and the org F7 follows the latter.
        setAllOrgPerm(USER, false);
        setPermOrgs(USER, List.of((Long) branch));
        setPermItemOrgs(USER, FORM, PERM, List.of((Long) head));
        FormView v = Host.open(FORM);
        assertEquals(branch, ids(v, "org").get(0));
        assertEquals(List.of("Head"), offered(v, "org"));
        v.setValue("org", head);
        assertEquals(List.of("Main"), offered(v, "booktype"));
        // The start F7 lists P1 to P3, the periods before the book's current P4. After
        // controlperiodselect is saved as 0, the end F7 lists all six.
        assertEquals(List.of("P1", "P2", "P3"), offered(v, "startperiod"));
        DataStore.save("aef_sysparam", "number", "controlperiodselect", "value", "0");
        assertEquals(List.of("P1", "P2", "P3", "P4", "P5", "P6"), offered(v, "endperiod"));
        // The disabled reportform scheme is left out of the scheme F7.
        assertEquals(List.of("finance", "bill"), offered(v, "archiveplan"));
        v.setValue("booktype", null);
        // Without a book type the period F7 does not open, and for branch, which has no book, the
        // book type F7does not open; each refusal adds a tip.
        assertNull(v.openF7("startperiod"));
        v.setValue("org", branch);
        assertNull(v.openF7("booktype"));
        assertEquals(List.of("请选择账簿类型。", "该组织暂无账簿。"), texts(v));
    }

    @Test
    void f7sOfFaTaxExportAndMissingInput() {
        FormView v = Host.open(FORM);
        // On a form with no scheme, even the book type F7 refuses and asks for a scheme.
        assertNull(v.openF7("booktype"));
        assertEquals(List.of("请选择归档方案。"), texts(v));
        fa();
        scheme("finance", "fa_card_real", null);
        scheme("reportform", null, null);
        v = Host.open(FORM);
        assertEquals(List.of("Straight"), offered(v, "fadepreuse"));
        assertEquals(List.of("P1", "P2", "P3"), offered(v, "startperiod"));
        v.setValue("fadepreuse", null);
        assertNull(v.openF7("startperiod"));
        // Once exportvat is true, the reportform scheme is no longer offered.
        DataStore.save("aef_sysparam", "number", "exportvat", "value", "true");
        assertEquals(List.of("finance"), offered(v, "archiveplan"));
        v.setValue("org", null);
        assertNull(v.openF7("endperiod"));
        // The org F7 of a tax scheme offers only Branch, the org saved with fistax true.
        v.setValue("archiveplan", scheme("tax", null, null));
        assertEquals(List.of("Branch"), offered(v, "org"));
        assertEquals(List.of("请选择折旧用途。", "请选择归档组织。"), texts(v));
    }

    @Test
    void runsOnATaskThreadAndShowsCountsAndSuccess() throws InterruptedException {
        scheme("finance", "gl_voucher", null);
        // Engine state: not finished, 2 archived of 5.
        FormView v = run(Map.of("isFinish", "false", "hasarchievecount", "2", "allcount", "5"));
        var op = EXECUTED.get(0);
        assertEquals("fi_archive", op.getOperationKey());
        // Ids go into the operation as strings, and a gl_voucher scheme passes app_id gl with page
        // 1.
        assertTrue(op.getVariables().entrySet().containsAll(Map.of("archivetype", "finance", "org", "" + head, "app_id", "gl",
            "booktype", "" + main, "startperiod", "" + p[2], "endperiod", "" + p[2], "archievePage", "1").entrySet()));
        // While the run is unfinished, the archive button is disabled and the labels show
        // archived/total.
        assertFalse(v.isEnabled("doarchive"));
        assertEquals("2/5", counts(v));
        put(v, Map.of("isFinish", "true", "hasarchievecount", "5"));
        // Once finished, one more tick reports success, re-enables the button, hides the total
        // label and resets both counts to 0.
        v.tickProgress();
        assertEquals("success:归档成功5张。", last(v));
        assertTrue(v.isEnabled("doarchive") && !v.isVisible("allcount"));
        assertEquals("0/0", counts(v));
    }

    @Test
    void endOfRunMessages() throws InterruptedException {
        scheme("finance", "gl_voucher", null);
        // An empty engine result means there was nothing to archive.
        assertEquals("tip:暂无需要归档的数据。", last(run(Map.of())));
        // Failure with some rows archived gives a partial-success tip with counts and error.
        // Failure with none gives an error that uses errorMsg or the nothavetemplate text. Success
        // with a nothavetemplate note gives a tip instead of a success.
        assertEquals("tip:本次归档部分成功,已成功归档2,共4张。错误信息：x",
            last(run(Map.of("isSuccess", "false", "hasarchievecount", "2", "allcount", "4", "errorMsg", "x"))));
        assertEquals("error:归档失败,x", last(run(Map.of("isSuccess", "false", "errorMsg", "x"))));
        assertEquals("error:归档失败,nt", last(run(Map.of("isSuccess", "false", "nothavetemplate", "nt"))));
        assertEquals("tip:归档成功3张,nt", last(run(Map.of("hasarchievecount", "3", "nothavetemplate", "nt"))));
        // exportvat 1 switches to export wording: an exporturl is opened and reported as export
        // success, and without one the tip says there is nothing to export.
        DataStore.save("aef_sysparam", "number", "exportvat", "value", "1");
        FormView v = run(Map.of("hasarchievecount", "3", "exporturl", "u"));
        assertEquals(List.of("u"), v.getOpenedUrls());
        assertEquals("success:导出成功。", last(v));
        assertEquals("tip:暂无需要导出的数据。", last(run(Map.of("hasarchievecount", "3"))));
    }

    @Test
    void noPermissionOrInvalidInputStops() {
        // With no org permission, clicking archive shows a tip and asks for no confirmation.
        setAllOrgPerm(USER, false);
        FormView v = Host.open(FORM);
        v.click("doarchive");
        assertFalse(v.isConfirmPending());
        // From here the tips pile up across clicks and are compared in order at the end, and no
        // operation may run.
        setPermItemOrgs(USER, FORM, PERM, List.of((Long) head));
        yes(v);
        v.setValue("archiveplan", scheme("finance", "gl_voucher", null));
        yes(v, "booktype", null);
        yes(v, "booktype", main, "startperiod", null);
        yes(v, "startperiod", p[1], "endperiod", null);
        yes(v, "org", null);
        v.setValue("archiveplan", scheme("bill", "ap_finapbill", null));
        v.setValue("org", head);
        // The end date stays at its default, so this range is refused as crossing a year.
        yes(v, "startdate", "2025-12-01");
        v.setValue("archiveplan", scheme("tax", null, null));
        v.setValue("org", branch);
        // Jan 1 to Jan 30 is not a whole month, so the tax scheme gives WHOLE.
        yes(v, "startdate", "2026-01-01", "enddate", "2026-01-30");
        fa();
        v.setValue("org", head);
        v.setValue("archiveplan", scheme("finance", "fa_card_real", null));
        yes(v, "fadepreuse", null);
        // bcm()[6] is the report scheme bound to the consolidation model. The checks that follow
        // ask in turn for period, fiscal year and scene.
        v.setValue("archiveplan", bcm()[6]);
        yes(v, "bcmperiod", null);
        yes(v, "bcmfy", null);
        yes(v, "bcmscene", null);
        assertEquals(List.of("当前登录用户没有有权限的组织。", "您没有会计档案归档的归档操作权限。", "请选择归档方案。", "请选择账簿类型。", "请选择开始期间。", "请选择结束期间。",
            "请选择归档组织。", "日期范围不能跨年。",
            WHOLE, "请选择折旧用途。", "请选择期间。", "请选择财年。", "请选择情景。"), texts(v));
        assertTrue(EXECUTED.isEmpty());
    }

    @Test
    void dateRules() {
        scheme("finance", "gl_voucher", null);
        // The validators are called directly. yearDateDiff needs both dates with start not after
        // end and accepts Jan 1 to Jan 30. taxDateValidator accepts Jan 1 to Mar 31, a whole
        // quarter.
        ArchiveEdit edit = Host.open(FORM).getPlugin(ArchiveEdit.class);
        Date jan1 = date("2026-01-01");
        Date dec = date("2025-12-31");
        assertEquals("请填写日期范围。", edit.yearDateDiff(null, dec));
        assertEquals("开始日期不能大于结束日期。", edit.yearDateDiff(date("2026-02-01"), jan1));
        assertEquals("开始日期不能大于结束日期。", edit.taxDateValidator(jan1, dec));
        assertNull(edit.taxDateValidator(jan1, date("2026-03-31")));
        assertNull(edit.yearDateDiff(jan1, date("2026-01-30")));
    }

    /**
     * Opens a fresh form, confirms the archive, waits up to 5000 ms for the pool, feeds the engine
     * results, and expects tickProgress to return 1.
     */
    private FormView run(Map<String, String> engine) throws InterruptedException {
        FormView v = Host.open(FORM);
        v.click("doarchive");
        v.answerConfirm(MessageBoxResult.Yes);
        assertTrue(ThreadPools.awaitAll(5000));
        put(v, engine);
        assertEquals(1, v.tickProgress());
        return v;
    }

    private static void yes(FormView v, Object... kv) {
        // kv holds alternating field keys and values, which are set on the model before each
        // click.
        for (int i = 0; i < kv.length; i += 2) {
            v.getModel().setValue((String) kv[i], kv[i + 1]);
        }
        v.click("doarchive");
        v.answerConfirm(MessageBoxResult.Yes);
    }

    private static void put(FormView v, Map<String, String> values) {
        // Each key is the page's pageId cache value followed by the result name; pageId p1 and key
        // allcount give p1allcount.
        values.forEach((k, x) -> CacheHelper.getDistributeCache(CacheModule.archive).put(v.getPageCache().get("pageId") + k, x));
    }

    private Object fa() {
        // The asset book on head also has current period P4, so FA defaults match the GL case: P3
        // for both periods.
        Object use = id(DataStore.save("fa_depreuse", "name", "Straight", "enable", "1"));
        DataStore.save("fa_assetbook", "org", head, "depreuse", use, "periodtype", id(type), "startperiod", p[0], "curperiod", p[3]);
        return use;
    }

    /** Model, FY2025, FY2026, scene MRpt (M1, M2), scene QRpt, M2, a report scheme of the model. */
    private Object[] bcm() {
        // The model is only a fresh id, not a saved entity; members refer to it by value.
        Object model = DataStore.newId();
        Object[] ids = new Object[7];
        ids[0] = model;
        for (int i = 0; i < 3; i++) {
            // FY2025 and FY2026 get the model, and FY2027 gets 0L. ids[3] holds FY2027 only until
            // the MRpt scene overwrites it.
            ids[i + 1] = id(member("bcm_fymembertree", "FY202" + (5 + i), i < 2 ? model : 0L));
        } // ids[3] (another model's FY) is replaced below
        DynamicObjectCollection periods = new DynamicObjectCollection(new DynamicObjectType("sceneperiod"));
        for (String n : new String[]{"M1", "M2"}) {
            DynamicObject period = member("bcm_periodmembertree", n, model);
            periods.addNew().set("fbasedataid", period);
            // ids[5] is overwritten on each pass, so it ends as M2.
            ids[5] = id(period);
        }
        ids[3] = id(member("bcm_scenemembertree", "MRpt", model));
        DataStore.get("bcm_scenemembertree", ids[3]).set("sceneperiod", periods);
        ids[4] = id(member("bcm_scenemembertree", "QRpt", model));
        // The scheme's JSON names the model, e.g. {"modelId":12345}.
        ids[6] = scheme("reportform", null, "{\"modelId\":" + model + "}");
        return ids;
    }

    private static DynamicObject member(String entity, String name, Object model) {
        return DataStore.save(entity, "number", name, "name", name, "model", model, "enable", "1", "isleaf", true, "aggoprt", "1");
    }

    private static Object scheme(String type, String bill, String json) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("aef_archivescheme");
        // The name equals the type, so scheme F7 offers read as type names such as finance and
        // bill.
        s.set("name", type);
        s.set("archivetype", type);
        s.set("enable", "1");
        DynamicObject entry = s.getDynamicObjectCollection("entryentity").addNew();
        entry.set("billtype", bill);
        entry.set("largesamplejson_tag", json);
        DataStore.save(s);
        return id(s);
    }

    /** Names of the rows the F7 of a field offers. */
    private static List<String> offered(FormView v, String key) {
        // Re-runs the F7's list filters against DataStore, so the result reflects the filtering
        // rather than a rendered list.
        var f7 = v.openF7(key);
        return DataStore.load(f7.getBillFormId(), f7.getListFilterParameter().getAllFilters().toArray(new QFilter[0]))
            .stream().map(r -> r.getString("name")).toList();
    }

    private static List<Object> ids(FormView v, String... keys) {
        // Non-reference values map to null, so expectations that hold nulls use Arrays.asList.
        return Arrays.stream(keys).map(k -> v.getModel().getValue(k) instanceof DynamicObject o ? id(o) : null).toList();
    }

    private static List<Object> periods(FormView v) {
        return ((DynamicObjectCollection) v.getModel().getValue("bcmperiod")).stream().map(r -> r.get("fbasedataid_id")).toList();
    }

    private static List<String> texts(FormView v) {
        return v.getNotifications().stream().map(FormView.Notification::text).toList();
    }

    private static String last(FormView v) {
        FormView.Notification n = v.getNotifications().get(v.getNotifications().size() - 1);
        return n.kind() + ":" + n.text();
    }

    private static String counts(FormView v) {
        return ((Label) v.getControl("hasarchievecount")).getText() + "/" + ((Label) v.getControl("allcount")).getText();
    }

    private static List<String> lastMonth() {
        // Run in March, this yields Feb 1 and the last day of February.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DATE, 1);
        String first = day(c.getTime());
        c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
        return List.of(first, day(c.getTime()));
    }

    private static List<String> dates(FormView v) {
        return List.of(day((Date) v.getModel().getValue("startdate")), day((Date) v.getModel().getValue("enddate")));
    }

    private static String day(Date d) {
        return DateUtil.format(d, "yyyy-MM-dd");
    }

    private static Date date(String s) {
        return java.sql.Date.valueOf(s);
    }

    private static Object id(DynamicObject o) {
        return o.getPkValue();
    }
}
