/*
 * Feeds a skill run with three archive statistics. pullData checks the context and its time
 * window, then counts archive schemes and archive-log rows. The log rows are counted over the
 * context's window and also over the last 30 and 90 days measured from the current clock. The
 * three figures are packed as name/value maps into the context's own result object, which is
 * returned. All counts are raw count(1) SQL on the fi route, and each log count first reads the
 * upload-way setting to decide on an extra type condition.
 */
package kd.fi.aef.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArchiveRobotApi implements ISkillRunnable {

    private static final Log logger = LogFactory.getLog(ArchiveRobotApi.class);

    private static DBRoute ROUTE_FI = DBRoute.of("fi");

    @Override
    public SkillRunResult pullData(SkillRunContext runContext) {
        if (runContext == null) {
            throw new KDBizException(ResManager.loadKDString("SkillRunContext为空",
                    "ArchiveQueryApi_0", "fi-aef-formplugin"));
        }
        //这就是当前拉取的结果
        SkillRunResult skillResult = runContext.getSkillResult();
        String skillNum = runContext.getSkillNum();
        Date startTime = runContext.getStartTime();
        Date endTime = runContext.getEndTime();

        // The run is rejected unless both ends of the window are present. Only the total count
        // uses that window; the 30- and 90-day figures always use today's clock.
        if (startTime != null && endTime != null) {
            //1.获取总数
            int schemeSize = getSchemeSize();
            int allTimes = getTimesBetween(startTime, endTime);
            //2.30天内归档数量
            Date currentDate = new Date();
            Calendar now = Calendar.getInstance();
            now.add(Calendar.DAY_OF_MONTH, -30);
            Date startDate = now.getTime();
            int thirtyTimes = getTimesBetween(startDate, currentDate);
            //3.90天内归档数量
            now.add(Calendar.DAY_OF_MONTH, -60);
            startDate = now.getTime();
            int ninetyTimes = getTimesBetween(startDate, currentDate);

            Map<String, String> schemeMap = new HashMap<>(4);
            schemeMap.put("name", ResManager.loadKDString("归档方案数量",
                    "ArchiveQueryApi_2", "fi-aef-formplugin"));
            schemeMap.put("value", String.valueOf(schemeSize));
            // All three entries use valueType "0".
            schemeMap.put("valueType", "0");
            schemeMap.put("number", "gdfasl");

            Map<String, String> thirtyTimesMap = new HashMap<>(4);
            thirtyTimesMap.put("name", ResManager.
                    loadKDString("30天内归档数量", "ArchiveQueryApi_4", "fi-aef-formplugin"));
            thirtyTimesMap.put("value", String.valueOf(thirtyTimes));
            thirtyTimesMap.put("valueType", "0");
            thirtyTimesMap.put("number", "30tngdsl");

            Map<String, String> ninetyTimesMap = new HashMap<>(4);

            ninetyTimesMap.put("name", ResManager.
                    loadKDString("90天内归档数量", "ArchiveQueryApi_5", "fi-aef-formplugin"));
            ninetyTimesMap.put("value", String.valueOf(ninetyTimes));
            ninetyTimesMap.put("valueType", "0");
            ninetyTimesMap.put("number", "90tngdsl");
            List<Map<String, String>> list = new ArrayList<>(4);
            list.add(schemeMap);
            list.add(thirtyTimesMap);
            list.add(ninetyTimesMap);
            skillResult.setData(list);
            skillResult.setDate(startTime);
            skillResult.setSkillNum(skillNum);
            skillResult.setFailCount(0);
            // totalCount is the log count over the context window, not the scheme count. failCount
            // is always reported as 0.
            skillResult.setTotalCount(allTimes);
            logger.info("ArchiveQueryApi pullData skillResult: {}", skillResult);
            return skillResult;
        } else {
            throw new KDBizException(ResManager.
                    loadKDString("开始时间或截止时间为空",
                            "ArchiveQueryApi_1", "fi-aef-formplugin"));
        }
    }

    private int getSchemeSize() {
        //归档方案总数
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select count(1) from  t_aef_archivescheme");
        return executeSql(sqlBuilder);
    }

    private int getTimesBetween(Date startTime, Date endTime) {
        //根据传入的起始日期和截止日期进行时间区间段的归档统计
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select count(1) from  t_aef_archive_log where");
        // Both bounds are inclusive and are bound as parameters rather than concatenated into the
        // SQL.
        sqlBuilder.append(" fexetime >= ?", new Object[]{startTime});
        sqlBuilder.append(" and fexetime <= ?", new Object[]{endTime});
        // 上传方式为3/5/6时只统计类型为1的日志
        DynamicObject serviceconfig = QueryServiceHelper.queryOne("aef_serviceconfig",
                "uploadway", null);
        // With no config row, uploadway stays null and no type condition is added, so logs of
        // every type are counted.
        String uploadway = serviceconfig == null ? null : serviceconfig.getString("uploadway");
        if ("3".equals(uploadway) || "5".equals(uploadway) || "6".equals(uploadway)) {
            sqlBuilder.append(" and ftype = '1'");
        }
        return executeSql(sqlBuilder);
    }

    private int executeSql(SqlBuilder sqlBuilder) {
        return DB.query(ROUTE_FI, sqlBuilder,
                new ResultSetHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws Exception {
                        // A count(1) without grouping always returns exactly one row, so the
                        // result of next() is not checked before reading the first column.
                        rs.next();
                        return rs.getInt(1);
                    }
                });
    }
}
