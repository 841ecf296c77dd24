/*
 * Deletes the member reference rows of given resources from t_eb_memberquote.
 */
package kd.epm.eb.business.quote;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 成员引用微服务（epm/eb/MemberQuoteService）：成员引用表 t_eb_memberquote
 */
public class MemberQuoteService {

    /**
     * 删除这些资源（类型为 MemberQuoteResourceEnum.getType()）的成员引用
     */
    public void delete(String resourceType, List<Object> resourceIds) {
        // A null or empty list returns without running SQL, so an empty IN list is never built.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_eb_memberquote where fresourcetype = ? and ", resourceType).appendIn("fresourceid", resourceIds.toArray());
        DB.execute(BgBaseConstant.epm, sql);
    }
}
