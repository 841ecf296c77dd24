/*
 * Immutable snapshot of one report progress row: its id, template id and status string, all set
 * once in the constructor.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

/**
 * 报表进度（eb_reportprocess）：一张报表（模板、组织、期间、数据类型、版本）的编制状态（BgTaskStateEnum）
 */
public class ReportProcess {

    private final Long id;
    private final Long templateId;
    private final String status;

    public ReportProcess(Long id, Long templateId, String status) {
        this.id = id;
        this.templateId = templateId;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getStatus() {
        return status;
    }
}
