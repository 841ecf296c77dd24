/*
 * Checks whether any of the given dimension members are referenced by an apply template. It asks
 * the member-quote store for references of the ApplyTemplate resource type and tests for a
 * non-empty result.
 */
package kd.epm.eb.formplugin.dimension.utils;

import java.util.Set;

import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

public class CheckApplyUtils {

    /**
     * Returns a new instance on every call; the class holds no fields.
     */
    public static CheckApplyUtils get() {
        return new CheckApplyUtils();
    }

    // 是否申报模板使用（成员引用表）
    public boolean checkApplyTemplate(Long modelId, Long dimensionId, Set<Long> datasetIds, Object[] memberIdsAry) {
        return !MemberQuote.get().queryQuote(modelId, dimensionId, datasetIds, memberIdsAry,
                MemberQuoteResourceEnum.ApplyTemplate.getType()).isEmpty();
    }
}
