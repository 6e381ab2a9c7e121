/*
 * Carries a consolidation archive range chosen on a form; ArchiveRangeReportEdit reads it from
 * JSON, fills in the model and report ids, and writes it back.
 */
package kd.fi.aef.entity;

import java.util.List;

/**
 * 合并报表归档范围：体系、组织、报表、金额单位和币别
 */
public class ArchiveRangeInfo {

    /**
     * 体系id
     */
    private Long modelId;
    /**
     * 所选组织的json
     */
    private String orgJson;
    /**
     * Ids of the chosen report entities, null until set.
     */
    private List<Long> reportEntityIds;
    /**
     * Primitive fields default to 0 when they are absent from the JSON. modelId is a Long, so a
     * missing model stays null, which ArchiveRangeReportEdit checks.
     */
    private int amountUnit;
    private long currencyId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getOrgJson() {
        return orgJson;
    }

    public void setOrgJson(String orgJson) {
        this.orgJson = orgJson;
    }

    public List<Long> getReportEntityIds() {
        return reportEntityIds;
    }

    public void setReportEntityIds(List<Long> reportEntityIds) {
        this.reportEntityIds = reportEntityIds;
    }

    public int getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(int amountUnit) {
        this.amountUnit = amountUnit;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }
}
