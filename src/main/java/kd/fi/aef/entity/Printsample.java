/*
 * Plain bean describing one bill type related to a voucher archive. It holds the related bill
 * sample's name and id, its print templates as a JSON string rather than a list, and a string flag
 * for whether the related bill's attachments are needed.
 */
package kd.fi.aef.entity;

/**
 * 凭证归档的关联单据及其打印模板
 */
public class Printsample {

    /**
     * 关联单据类型（单据标识）
     */
    private String billType;
    private String refbillsampleName;
    private String refbillsampleid;
    /**
     * 打印模板列表的json（PrintTemplate）
     */
    private String printTemplateJson;
    /**
     * 是否需要关联单据附件
     */
    private String isNeedRefAttachFile;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getRefbillsampleName() {
        return refbillsampleName;
    }

    public void setRefbillsampleName(String refbillsampleName) {
        this.refbillsampleName = refbillsampleName;
    }

    public String getRefbillsampleid() {
        return refbillsampleid;
    }

    public void setRefbillsampleid(String refbillsampleid) {
        this.refbillsampleid = refbillsampleid;
    }

    public String getPrintTemplateJson() {
        return printTemplateJson;
    }

    /**
     * The JSON is stored as given; parsing it into PrintTemplate objects is left to the reader.
     */
    public void setPrintTemplateJson(String printTemplateJson) {
        this.printTemplateJson = printTemplateJson;
    }

    public String getIsNeedRefAttachFile() {
        return isNeedRefAttachFile;
    }

    /**
     * Kept as a string, so callers must agree on how the flag is written.
     */
    public void setIsNeedRefAttachFile(String isNeedRefAttachFile) {
        this.isNeedRefAttachFile = isNeedRefAttachFile;
    }
}
