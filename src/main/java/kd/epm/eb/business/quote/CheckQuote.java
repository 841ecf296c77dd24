/*
 * Request for a member reference check: the model, dimension, view, member ids and member type. An
 * optional set of business models narrows which datasets are checked.
 */
package kd.epm.eb.business.quote;

import java.util.Collections;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * 成员引用校验的请求：体系、维度、视图（0 为无）、成员、业务模型
 */
public class CheckQuote {

    private final Long modelId;
    private final Long dimensionId;
    private final Long viewId;
    private final Set<Long> memberIds;
    private final MemberTypeEnum memberType;
    /**
     * Empty by default; QuoteShrekDataCheck reads an empty set as no business-model limit and
     * checks every dataset of the model.
     */
    private Set<Long> busModelIds = Collections.emptySet();

    public CheckQuote(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds, MemberTypeEnum memberType) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
        this.viewId = viewId;
        // The member set is stored as given, not copied, so later changes by the caller are seen
        // here.
        this.memberIds = memberIds;
        this.memberType = memberType;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public Set<Long> getBusModelIds() {
        return busModelIds;
    }

    public void setBusModelIds(Set<Long> busModelIds) {
        this.busModelIds = busModelIds;
    }
}
