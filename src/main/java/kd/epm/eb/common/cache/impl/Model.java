/*
 * Holds a model's id, number, name and report type. isModelByEB compares the report type exactly,
 * so a null value or a differently cased one counts as not eb.
 */
package kd.epm.eb.common.cache.impl;

/**
 * 体系（epm_model）；reporttype 为应用编码："eb" 为旧 EB 体系，"bgm"、"bg" 为按业务模型建的体系
 */
public class Model extends BaseCache {

    private final String reportType;

    public Model(Long id, String number, String name, String reportType) {
        super(id, number, name);
        this.reportType = reportType;
    }

    public String getReportType() {
        return reportType;
    }

    /** 旧 EB 体系：一张控制记录表 t_eb_bgcontrolrecord，可以没有业务模型 */
    public boolean isModelByEB() {
        return "eb".equals(reportType);
    }
}
