/*
 * Builds a report over the entity named by the q_type filter. query first calls initParam, which
 * stores that entity in qType and turns the organization, date-range and common filters into
 * QFilters. It then selects a field list built for that type and sorts the rows by archivedate,
 * newest first. getColumns switches on the same qType to have ArchivePoolHelper add type-specific
 * columns, so it depends on query having already run on this instance.
 */
package kd.fi.aef.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.util.DateUtil;

/**
 * 积压单据查询
 */
public class ArchivePoolListQuery extends AbstractReportListDataPlugin {
    private static final String ALGO = ArchivePoolListQuery.class.getName();
    /**
     * Set only by initParam and then read by the column switch, the field list and the literal
     * type column, so every later step works against the entity chosen in the last query.
     */
    private String qType;
    private static final String TYPE = "type";
    private static final String NUMBER = "number";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        final List<QFilter> filters = new ArrayList<>(5);
        initParam(filterInfo, filters);
        // The fifth argument, the ordering, is passed as null; the newest-first order comes from
        // calling orderBy on the returned DataSet instead.
        return QueryServiceHelper.queryDataSet(ALGO, qType, getCurSelectedFields(), filters.toArray(new QFilter[0]), null)
                .orderBy(new String[]{"archivedate desc"});
    }

    private void initParam(FilterInfo filterInfo, List<QFilter>filters) {
        qType = filterInfo.getString("q_type");
        DynamicObject org = filterInfo.getDynamicObject("q_org");
        // The organization is mandatory: a missing one aborts with a business exception. An
        // organization whose id is zero or negative passes that check but adds no org filter, so
        // rows from all organizations are returned.
        if (null != org) {
            long orgId = org.getLong("id");
            if (orgId > 0) {
                filters.add(new QFilter("org", QCP.equals, orgId));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择组织", "ArchivePoolListQuery_0",
                    "fi-aef-formplugin"));
        }
        Date startDate = filterInfo.getDate("startdate");
        Date endDate = filterInfo.getDate("enddate");
        // Each date bound is optional and inclusive. The start date goes through DateUtil with 0
        // and the end date with 999, so a single day picked for both still yields a non-empty
        // range.
        if (null != startDate) {
            filters.add(new QFilter("archivedate", QCP.large_equals, DateUtil.getDateWithSpecMills(startDate, 0)));
        }
        if (null != endDate) {
            filters.add(new QFilter("archivedate", QCP.less_equals, DateUtil.getDateWithSpecMills(endDate, 999)));
        }
        // The common filter is resolved against the entity in qType, so its fields must belong to
        // that entity.
        QFilter commFilter = filterInfo.getCommFilter(qType);
        if (null != commFilter) {
            filters.add(commFilter);
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> endColumns) {
        switch (qType) {
            case "aef_bkrs":
                ArchivePoolHelper.createColumnOfBkrs(endColumns);
                // aef_bkrs rows carry no vouchernumber field because buildSelectFieldList skips it
                // for this type, so a vouchernumber column added for it is removed here.
                endColumns.removeIf(column -> column instanceof ReportColumn &&
                        "vouchernumber".equals(((ReportColumn) column).getFieldKey()));
                break;
            case "aef_bkerreceiver":
                ArchivePoolHelper.createColumnOfBker(endColumns);
                break;
            case "aef_invordreceiver":
            case "aef_invspclreceiver":
            case "aef_einvordreceiver":
            case "aef_einvspclreceiver":
                // All four invoice entities share one builder, which receives qType to tell them
                // apart.
                ArchivePoolHelper.createColumnOfInvoice(qType, endColumns);
                break;
            case "aef_invtlfreceiver":
                ArchivePoolHelper.createColumnOfInvoiceTlf(endColumns);
                break;
            case "aef_atrreceiver":
                ArchivePoolHelper.createColumnOfAtr(endColumns);
                break;
            case "aef_raireceiver":
                ArchivePoolHelper.createColumnOfRai(endColumns);
                break;
            case "aef_ntrevgpmreceiver":
                ArchivePoolHelper.createColumnOfNtrEv(endColumns);
                break;
            case "aef_efi":
                ArchivePoolHelper.createColumnOfEfi(endColumns);
                break;
            // Any other type returns the incoming columns unchanged.
            default:
                break;
        }
        return endColumns;
    }

    /**
     * 获取查询的字段
     */
    private String getCurSelectedFields() {
        // Produces one comma-separated select clause, for example "id,billid,…".
        return String.join(",", buildSelectFieldList());
    }

    private List<String> buildSelectFieldList() {
        List<String> fieldList = new ArrayList<>(20);
        fieldList.add("id");
        fieldList.add("billid");
        // Only aef_bkrs lacks the entryentity voucher fields; every other type reads the voucher
        // number and id from its entry rows, aliased to plain names.
        if (!"aef_bkrs".equals(qType)) {
            fieldList.add(String.format("entryentity.vouchernumber %s", "vouchernumber"));
            fieldList.add(String.format("entryentity.voucherid %s", "voucherid"));
        }
        fieldList.add("billtype");
        fieldList.add("org");
        fieldList.add("archivedate");
        // The type column is a quoted literal, so with qType aef_efi every row carries 'aef_efi'
        // as type.
        fieldList.add(String.format("%s as %s", "'" + qType + "'", TYPE));
        fieldList.add(String.format("%s as %s", ArchivePoolHelper.getNumberFieldExpr(qType), NUMBER));

        // 以下根据各增量字段列表分别加入
        ArchivePoolHelper.addSelectFields(fieldList, qType);

        return fieldList;
    }
}
