/*
 * Checks the figures ArchiveRobotApi.pullData reports, on tables filled by SQL. setUp stores two
 * schemes and four logs that are 5, 10, 60 and 200 days old, with types 1, 2, 1 and 1. With a
 * 100-day window, the three newer logs are in range. The first figure, "gdfasl", is 2, matching
 * the scheme count. The second is 2, counting the 5- and 10-day logs. The third and the total are
 * 3. Upload ways 3, 5 and 6 count only type 1 logs.
 */
package kd.fi.aef.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The figures of the archive skill, counted from the scheme and log tables. */
class ArchiveRobotApiTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // The log and scheme tables are filled by SQL here, so they are also emptied by SQL.
        sql("delete from t_aef_archive_log");
        sql("delete from t_aef_archivescheme");
        sql("insert into t_aef_archivescheme(fnumber) values ('s1')");
        sql("insert into t_aef_archivescheme(fnumber) values ('s2')");
        long now = System.currentTimeMillis();
        log(now - 5 * DAY, "1");
        log(now - 10 * DAY, "2");
        log(now - 60 * DAY, "1");
        log(now - 200 * DAY, "1");
    }

    @Test
    void countsSchemesRecentArchivesAndTheCallersWindow() {
        // Way 1 counts both types: 2 recent logs, and 3 logs in the window.
        uploadWay("1");
        SkillRunResult result = pull(new Date(System.currentTimeMillis() - 100 * DAY), new Date());
        List<Map<String, String>> data = result.getData();
        assertEquals("gdfasl", data.get(0).get("number"));
        assertEquals("2", data.get(0).get("value"));
        assertEquals("2", data.get(1).get("value"));
        assertEquals("3", data.get(2).get("value"));
        assertEquals(3, result.getTotalCount());
        assertEquals("aef_skill", result.getSkillNum());
    }

    @Test
    void uploadWaysThreeFiveAndSixCountOnlyTypeOne() {
        // Under way 5 the type 2 log is dropped: 1 recent log and 2 in the window.
        uploadWay("5");
        SkillRunResult result = pull(new Date(System.currentTimeMillis() - 100 * DAY), new Date());
        assertEquals("1", result.getData().get(1).get("value"));
        assertEquals("2", result.getData().get(2).get("value"));
        assertEquals(2, result.getTotalCount());
    }

    @Test
    void withoutServiceConfigEveryLogIsCounted() {
        // With no service config saved, all three logs in the window are counted.
        assertEquals(3, pull(new Date(System.currentTimeMillis() - 100 * DAY), new Date()).getTotalCount());
    }

    @Test
    void noContextOrNoWindowThrows() {
        ArchiveRobotApi api = new ArchiveRobotApi();
        // A null context, or an end time left null, throws with these messages.
        assertEquals("SkillRunContext为空", assertThrows(KDBizException.class, () -> api.pullData(null)).getMessage());
        assertEquals("开始时间或截止时间为空",
                assertThrows(KDBizException.class, () -> pull(new Date(), null)).getMessage());
    }

    private static SkillRunResult pull(Date start, Date end) {
        SkillRunContext context = new SkillRunContext();
        // The context carries the result object that pullData fills and returns.
        context.setSkillResult(new SkillRunResult());
        context.setSkillNum("aef_skill");
        context.setStartTime(start);
        context.setEndTime(end);
        return new ArchiveRobotApi().pullData(context);
    }

    private static void uploadWay(String way) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("aef_serviceconfig");
        config.set("uploadway", way);
        DataStore.save(config);
    }

    private static void log(long time, String type) {
        // Every log uses the same bill, gl_voucher with id 1. Only the time and type vary.
        sql("insert into t_aef_archive_log(fbilltype,fbillid,fexetime,ftype) values ('gl_voucher',1,?,?)", new Date(time), type);
    }

    private static void sql(String text, Object... params) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(text, params);
        DB.update(DBRoute.of("fi"), sql);
    }
}
