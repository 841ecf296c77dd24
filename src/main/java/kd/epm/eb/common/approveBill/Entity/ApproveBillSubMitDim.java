/*
 * Serializable set of dimensions for one submission: model, templates, organization view, period,
 * version, data type and organization.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 提交的维度：体系、模板、组织视图、期间、版本、数据类型、组织
 */
public class ApproveBillSubMitDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    /**
     * Starts as an empty mutable set, so callers can add template ids without calling the setter;
     * the setter replaces the whole set.
     */
    private Set<Long> tempIds = new HashSet<>(16);
    private Long viewId;
    private Long yearPeriodId;
    private Long versionId;
    private Long dataTypeId;
    /**
     * The organization whose reports are submitted; the view above is the organization view it
     * belongs to.
     */
    private Long orgId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
