/*
 * Queries t_eb_memberquote for which of the given members are referenced by resources of one type,
 * optionally only within some datasets.
 */
package kd.epm.eb.business.quote;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.SqlBuilder;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * 成员引用表 t_eb_memberquote：哪些资源（调整单、申报模板、规则方案...）引用了哪些成员
 */
public class MemberQuote {

    /**
     * Returns a new instance each call; it holds no state.
     */
    public static MemberQuote get() {
        return new MemberQuote();
    }

    /** 被该类型资源引用的成员；datasetIds 为空时不限数据集 */
    public Set<Long> queryQuote(Long modelId, Long dimensionId, Set<Long> datasetIds, Object[] memberIds, String resourceType) {
        // Linked set, so ids keep the order in which the query returns them.
        Set<Long> quoted = new LinkedHashSet<>();
        // No member ids means no query and an empty result, which also avoids an empty IN list.
        if (CollectionUtils.isEmpty(memberIds)) {
            return quoted;
        }
        SqlBuilder sql = new SqlBuilder();
        // The placeholders are bound in order: modelId, dimensionId, resourceType.
        sql.append("select distinct fmemberid from t_eb_memberquote where fmodelid = ? and fdimensionid = ? and fresourcetype = ? and ",
                modelId, dimensionId, resourceType).appendIn("fmemberid", memberIds);
        if (CollectionUtils.isNotEmpty(datasetIds)) {
            // The dataset condition is added only when datasetIds is non-empty; otherwise all
            // datasets count.
            sql.append(" and ").appendIn("fdatasetid", datasetIds.toArray());
        }
        try (DataSet ds = DB.queryDataSet("queryMemberQuote", BgBaseConstant.epm, sql)) {
            for (Row row : ds) {
                quoted.add(row.getLong("fmemberid"));
            }
        }
        return quoted;
    }
}
