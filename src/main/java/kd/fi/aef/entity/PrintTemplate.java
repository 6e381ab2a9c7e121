/*
 * Plain bean pairing a print template's number with its name; Printsample stores a list of these
 * as JSON.
 */
package kd.fi.aef.entity;

/**
 * 打印模板：编码和名称
 */
public class PrintTemplate {

    private String templateNumber;
    private String templateName;

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
