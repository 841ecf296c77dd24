package kd.epm.eb.common.reportprocess.entity.domain;

/**
 * 报表进度（eb_reportprocess）：一个组织的一张模板
 */
public class ReportProcess {

    private final Long id;
    private final Long templateId;

    public ReportProcess(Long id, Long templateId) {
        this.id = id;
        this.templateId = templateId;
    }

    public Long getId() {
        return id;
    }

    public Long getTemplateId() {
        return templateId;
    }
}
