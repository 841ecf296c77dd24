/*
 * Carries the inputs for changing report progress states; ReportProcessAggService either uses
 * reportProcessId alone or filters by model, entity, templates, period, data type and version.
 * Every selection field is final, and only the modification date can be set afterwards.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.Date;
import java.util.Set;

import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * 改报表进度的状态：体系、组织、模板、期间、数据类型、版本的报表进度改为目标状态
 */
public class UpdateRptProcessStatusRequest {

    private final Long modelId;
    /**
     * Matched with an in filter, so rows of any listed template are updated.
     */
    private final Set<Long> templateIds;
    private final Long entityId;
    private final Long periodId;
    private final Long dataTypeId;
    private final Long versionId;
    private final Long reportProcessId;
    private final BgTaskStateEnum targetState;
    /**
     * Optional; when left null the service does not touch the modifydate field.
     */
    private Date modifyDate;

    /** reportProcessId 为 0：按上面的成员找报表进度 */
    public UpdateRptProcessStatusRequest(Long modelId, Long entityViewId, Set<Long> templateIds, Long entityId, Long periodId,
                                         Long dataTypeId, Long versionId, Long reportProcessId, BgTaskStateEnum targetState) {
        this.modelId = modelId;
        this.templateIds = templateIds;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.reportProcessId = reportProcessId;
        this.targetState = targetState;
    }

    public Long getModelId() {
        return modelId;
    }

    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public BgTaskStateEnum getTargetState() {
        return targetState;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
