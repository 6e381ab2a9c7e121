/*
 * Exercises UpdateAcelreStatusApiService.doCustomService against three log tables that are seeded
 * directly with SQL. Each test starts from empty tables and a cleared DataStore holding three form
 * registrations. It then inserts log rows with status 9 and reason x, so any row the service
 * leaves alone still reads "9|x". Helpers build the request map, insert rows, and read a row back
 * as status|reason. The cases cover refusal of missing parameters, the table a bill type selects,
 * the batch filter, reason truncation, and id lists longer than one thousand.
 */
package kd.fi.aef.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.DataStore;

/** The archive status web API on log rows of the three log tables. */
class UpdateAcelreStatusApiServiceTest {

    /**
     * Cloud id shared by the aef_rpt and tdm_taxbill registrations. ap_finapbill is registered
     * under FI instead.
     */
    private static final String TAX_CLOUD = "/RFOWJE1X=MZ";

    @BeforeEach
    void setUp() {
        // Form registrations live in DataStore and log rows in the fi database route, so both are
        // reset separately.
        DataStore.clear();
        for (String table : new String[]{"t_aef_archive_log", "t_aef_acelre_rpt_log", "t_aef_archivetax_log"}) {
            sql("delete from " + table);
        }
        registerForm("ap_finapbill", "FI");
        registerForm("aef_rpt", TAX_CLOUD);
        registerForm("tdm_taxbill", TAX_CLOUD);
    }

    @Test
    void missingParametersAreRefused() {
        ApiResult noType = call(params(null, Arrays.asList(1L), true));
        assertFalse(noType.isSuccess());
        assertEquals("单据类型不能为空", noType.getMessage());
        // Each missing parameter has its own message. An empty id list is refused just like a null
        // bill type or a null success flag.
        assertEquals("单据id不能为空", call(params("ap_finapbill", new ArrayList<>(), true)).getMessage());
        assertEquals("是否归档成功不能为空", call(params("ap_finapbill", Arrays.asList(1L), null)).getMessage());
    }

    @Test
    void setsStatusAndBlankReasonOnTheArchiveLog() {
        insert("t_aef_archive_log", "ap_finapbill", 1L, "b1");
        insert("t_aef_archive_log", "ap_finapbill", 2L, "b1");
        insert("t_aef_archive_log", "ap_finapbill", 3L, "b1");
        insert("t_aef_archivetax_log", "ap_finapbill", 1L, "b1");
        ApiResult result = call(params("ap_finapbill", Arrays.asList(1L, 2L), true));
        assertTrue(result.isSuccess());
        // Only the two named ids change, so the count is 2. Row 3 and the tax log row with the
        // same bill type and id stay "9|x", which shows that ap_finapbill updates only
        // t_aef_archive_log.
        assertEquals("更新成功2条", result.getData());
        // Success writes status 0 and replaces the reason with one blank, which reads back as "0|
        // ".
        assertEquals("0| ", row("t_aef_archive_log", 1L));
        assertEquals("0| ", row("t_aef_archive_log", 2L));
        assertEquals("9|x", row("t_aef_archive_log", 3L));
        assertEquals("9|x", row("t_aef_archivetax_log", 1L));
    }

    @Test
    void choosesTheReportLogAndTheTaxLogByBillType() {
        insert("t_aef_acelre_rpt_log", "aef_rpt", 5L, "b1");
        insert("t_aef_archivetax_log", "tdm_taxbill", 6L, "b1");
        call(params("aef_rpt", Arrays.asList(5L), false));
        call(params("tdm_taxbill", Arrays.asList(6L), false));
        // Failure writes status 1. The aef_rpt row is updated in the report log and the
        // tdm_taxbill row in the tax log; both forms are registered under TAX_CLOUD in setUp.
        assertEquals("1| ", row("t_aef_acelre_rpt_log", 5L));
        assertEquals("1| ", row("t_aef_archivetax_log", 6L));
    }

    @Test
    void batchNumberLimitsTheRowsAndLongReasonsAreCut() {
        insert("t_aef_archive_log", "ap_finapbill", 1L, "b1");
        insert("t_aef_archive_log", "ap_finapbill", 1L, "b2");
        Map<String, Object> params = params("ap_finapbill", Arrays.asList(1L), false);
        // batchNumber limits the update to batch b2, so only one of the two rows for bill id 1
        // changes.
        params.put("batchNumber", "b2");
        StringBuilder reason = new StringBuilder();
        // A 620-character reason is expected to come back as its first 497 characters plus "...",
        // which is 500 characters in all.
        for (int i = 0; i < 620; i++) {
            reason.append('r');
        }
        params.put("archiveFailReason", reason.toString());
        assertEquals("更新成功1条", call(params).getData());
        assertEquals("1|" + reason.substring(0, 497) + "...", row("t_aef_archive_log", 1L, " and fbatchcode = 'b2'"));
        assertEquals("9|x", row("t_aef_archive_log", 1L, " and fbatchcode = 'b1'"));
    }

    @Test
    void idsBeyondOneThousandGoInASecondUpdateAndAreCounted() {
        // Only ids 1 and 1500 exist, one on each side of the first thousand, so "更新成功2条" shows
        // that the rows changed by both updates are added together.
        insert("t_aef_archive_log", "ap_finapbill", 1L, "b1");
        insert("t_aef_archive_log", "ap_finapbill", 1500L, "b1");
        List<Long> ids = new ArrayList<>();
        for (long id = 1; id <= 1500; id++) {
            ids.add(id);
        }
        assertEquals("更新成功2条", call(params("ap_finapbill", ids, true)).getData());
        assertEquals("0| ", row("t_aef_archive_log", 1500L));
    }

    private static ApiResult call(Map<String, Object> params) {
        return new UpdateAcelreStatusApiService().doCustomService(params);
    }

    private static Map<String, Object> params(String billType, List<Long> ids, Boolean success) {
        Map<String, Object> params = new HashMap<>();
        params.put("billtype", billType);
        params.put("billid", ids);
        params.put("isArchiveSuccess", success);
        return params;
    }

    /** A row of the host's form registry whose app belongs to the given business cloud. */
    private static void registerForm(String number, String cloudId) {
        // Builds the chain form→app→cloud; the form's id is its number, and only the cloud carries
        // the id passed in.
        DynamicObject cloud = new DynamicObject(new DynamicObjectType("bos_devportal_bizcloud"));
        cloud.set("id", cloudId);
        DynamicObject app = new DynamicObject(new DynamicObjectType("bos_devportal_bizapp"));
        app.set("bizcloud", cloud);
        DynamicObject form = new DynamicObject(new DynamicObjectType("bos_entityobject"));
        form.set("id", number);
        form.set("bizappid", app);
        DataStore.save(form);
    }

    private static void insert(String table, String billType, long billId, String batch) {
        // Every seeded row starts as status 9 with reason x, which is the marker for "not touched"
        // in the assertions.
        sql("insert into " + table + "(fbilltype,fbillid,fstatus,ffailreason,fbatchcode) values (?,?,'9','x',?)",
                billType, billId, batch);
    }

    /**
     * The optional batch text is appended verbatim to the where clause, such as " and fbatchcode =
     * 'b2'". A missing row gives null.
     */
    private static String row(String table, long billId, String... batch) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fstatus,ffailreason from " + table + " where fbillid = ?" + String.join("", batch), billId);
        return DB.query(DBRoute.of("fi"), sql, rs -> rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null);
    }

    private static void sql(String text, Object... params) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(text, params);
        DB.update(DBRoute.of("fi"), sql);
    }
}
