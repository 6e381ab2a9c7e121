/*
 * Records archive results reported by an external caller onto existing bill log rows.
 * doCustomService requires billtype, a non-empty billid list and isArchiveSuccess, and hands them
 * to updateRecords. updateRecords chooses the log table from the bill type and its business cloud,
 * then updates status and failure reason in batches of ids. Each batch goes through updateLog, and
 * the row counts are summed into the success message.
 */
package kd.fi.aef.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UpdateAcelreStatusApiService extends AbstractBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(UpdateAcelreStatusApiService.class);


    private static final String BATCHNUMBER = "batchNumber";
    private static final String BILLTYPE = "billtype";
    private static final String BILLID = "billid";
    private static final String ISARCHIVESUCCESS = "isArchiveSuccess";
    private static final String ARCHIVEFAILREASON = "archiveFailReason";

    private static final String T_AEF_ARCHIVE_LOG = "t_aef_archive_log";

    private static final String T_AEF_ACELRE_RPT_LOG = "t_aef_acelre_rpt_log";

    private static final String T_AEF_ARCHIVETAX_LOG = "t_aef_archivetax_log";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // Each required parameter is checked in turn, and the first one missing ends the call with
        // a localized failure, so no update runs on partial input.
        String billType = (String)params.get(BILLTYPE);
        if(StringUtils.isEmpty(billType)){
            return ApiResult.fail(ResManager.loadKDString("单据类型不能为空", "UpdateAcelreStatusApiService_1", "fi-aef-formplugin"));
        }
        List<Long> billIds = (List<Long>)params.get(BILLID);
        if(null == billIds || billIds.isEmpty()){
            return ApiResult.fail(ResManager.loadKDString("单据id不能为空", "UpdateAcelreStatusApiService_2", "fi-aef-formplugin"));
        }
        Boolean isArchiveSuccess = (Boolean)params.get(ISARCHIVESUCCESS);
        if(null == isArchiveSuccess){
            return ApiResult.fail(ResManager.loadKDString("是否归档成功不能为空", "UpdateAcelreStatusApiService_3", "fi-aef-formplugin"));
        }
        // The reported count is the sum of affected rows over all batches, so it can be below the
        // number of ids when some ids have no matching log row.
        int count = updateRecords(params, billType, billIds, isArchiveSuccess);
        logger.info("updateAcelreStatus接口请求参数params：{}, 更新成功{}条记录", params, count);
        return ApiResult.success(String.format(ResManager.loadKDString("更新成功%1$s条", "UpdateAcelreStatusApiService_4", "fi-aef-formplugin"), count));
    }

    private int updateRecords(Map<String, Object> params, String billType, List<Long> billIds, Boolean isArchiveSuccess) {
        String archiveFailReason = (String)params.get(ARCHIVEFAILREASON);
        String batchNumber = (String)params.get(BATCHNUMBER);
        // A null reason is stored as a single space. Reasons over 500 characters are cut to 497
        // plus "...", so an 800-character reason is stored as exactly 500 characters.
        if(null == archiveFailReason){
            archiveFailReason = " ";
        }else if(archiveFailReason.length() > 500){
            archiveFailReason = archiveFailReason.substring(0, 497) + "...";
        }
        // A successful archive is written as status "0" and a failed one as "1".
        String status = Boolean.TRUE.equals(isArchiveSuccess) ? "0" : "1";
        int updateCount = 0;
        int length = 1000;
        int size = billIds.size();
        // Ceiling division: 2500 ids with a batch length of 1000 give 3 batches, and the last one
        // covers ids 2000 to 2499.
        int count = (size + length - 1) / length;
        String sqlFormat = "update %1$s set fstatus=?,ffailreason=? where fbilltype=? and fbillid in (%2$s)";

        // Reads the business cloud of the entity's app. When billType matches no entity, cloudId
        // stays null and the default archive log table is kept.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_entityobject", "bizappid.bizcloud bizcloud", new QFilter("id", "=", billType).toArray());
        String cloudId = dynamicObject == null ? null : dynamicObject.getString("bizcloud");
        String tableName = T_AEF_ARCHIVE_LOG;
        switch (billType) {
            case "aef_rpt":
                tableName = T_AEF_ACELRE_RPT_LOG;
                break;
            default:
                // 指定业务云的单据写入 t_aef_archivetax_log
                if ("/RFOWJE1X=MZ".equals(cloudId)) {
                    tableName = T_AEF_ARCHIVETAX_LOG;
                }
                break;
        }
        // Each batch runs as its own UPDATE statement, which keeps the id placeholder list to at
        // most 1000 per statement.
        for (int i = 0; i < count; i++) {
            int start = length * i;
            int end = Math.min(length * (i + 1), size);
            List<Long> batchIds = billIds.subList(start, end);
            // 单据id以参数占位符方式传入
            String batchIdsParam = StringUtils.join(Collections.nCopies(batchIds.size(), "?"), ",");
            String updateSql = String.format(sqlFormat, tableName, batchIdsParam);
            // Parameter order must match the placeholders: status, reason and bill type first,
            // then the batch's ids in list order.
            Object[] sqlParams = new Object[3 + batchIds.size()];
            sqlParams[0] = status;
            sqlParams[1] = archiveFailReason;
            sqlParams[2] = billType;
            System.arraycopy(batchIds.toArray(), 0, sqlParams, 3, batchIds.size());
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(updateSql, sqlParams);
            // With a blank batch number the update is not restricted by batch code and touches
            // every matching row of that bill type.
            if(StringUtils.isNotBlank(batchNumber)){
                sqlBuilder.append("and fbatchcode = ?", new Object[]{batchNumber});
            }
            updateCount += updateLog(sqlBuilder);
        }
        return updateCount;
    }

    /**
     * 更新记录
     */
    private int updateLog(SqlBuilder sqlBuilder){
        // Runs on the "fi" database route and returns the number of rows the statement changed.
        return DB.update(DBRoute.of("fi"),sqlBuilder);
    }
}
