/*
 * Stores and queries per-user permissions on dimension members and on combined-dimension groups in
 * database tables. A member's permission is one byte of DimMembPermType bits: savePermVal replaces
 * the row, and the readers keep only rows for which permType.hasPerm holds. Id lookups feed number
 * lookups through the model cache. The qualifying-group lookup feeds both the group list and the
 * checker, which pairs granted combinations per group with a per-dimension member-id lookup. A
 * null set from the id or number lookups means unrestricted, while an empty set means nothing is
 * allowed.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 维度成员权限：t_eb_dimmembperm 中每个（体系、业务模型、视图、维度、用户、成员）一行，fpermval 为 DimMembPermType 位的并集。
 */
public class DimMembPermHelper {

    /** 保存一个用户对一个成员的权限值（0 即删除） */
    public static void savePermVal(Long modelId, Long bizModelId, Long viewId, String dimNumber, Long userId, Long memberId, byte permVal) {
        // Deleting first means saving again replaces the row instead of duplicating it; with
        // permVal 0 only the delete runs, which revokes the permission.
        DB.execute(DbUtils.EPM_DBROUTE, "delete from t_eb_dimmembperm where fmodelid = ? and fbizmodelid = ? and fviewid = ? and fdimnumber = ? and fuserid = ? and fmemberid = ?",
                new Object[]{IDUtils.toLong(modelId), IDUtils.toLong(bizModelId), IDUtils.toLong(viewId), dimNumber, IDUtils.toLong(userId), memberId});
        if (permVal != 0) {
            DB.execute(DbUtils.EPM_DBROUTE, "insert into t_eb_dimmembperm (fmodelid, fbizmodelid, fviewid, fdimnumber, fuserid, fmemberid, fpermval) values (?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{IDUtils.toLong(modelId), IDUtils.toLong(bizModelId), IDUtils.toLong(viewId), dimNumber, IDUtils.toLong(userId), memberId, permVal});
        }
    }

    /**
     * READ for the current user.
     */
    public static Set<Long> getReadPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId, boolean checkManager) {
        return getPermMembIds(dimNumber, modelId, bizModelId, viewId, DimMembPermType.READ, checkManager);
    }

    /**
     * 当前用户有该权限的成员 id；checkManager 时体系管理员不受限，返回 null。
     * 业务模型、视图为空时不按其过滤。
     */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId, DimMembPermType permType, boolean checkManager) {
        return getPermMembIds(dimNumber, modelId, bizModelId, viewId, permType, checkManager, RequestContext.get().getCurrUserId());
    }

    /** 该用户有该权限的成员 id；checkManager 时体系管理员不受限，返回 null */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, Long viewId, DimMembPermType permType, boolean checkManager, Long userId) {
        // With checkManager false the root check is skipped, so even a user with root permission
        // is filtered by the stored rows.
        if (checkManager && MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
            return null;
        }
        SqlBuilder sql = new SqlBuilder();
        // Model, dimension and user always filter; business model and view narrow the query only
        // when given.
        sql.append("select fmemberid, fpermval from t_eb_dimmembperm where fmodelid = ? and fdimnumber = ? and fuserid = ?",
                IDUtils.toLong(modelId), dimNumber, userId);
        // When the business model id is rejected by IDUtils.isNotNull, rows from every business
        // model count, so a grant in any of them is enough.
        if (IDUtils.isNotNull(bizModelId)) {
            sql.append(" and fbizmodelid = ?", bizModelId);
        }
        if (IDUtils.isNotNull(viewId)) {
            sql.append(" and fviewid = ?", viewId);
        }
        Set<Long> memberIds = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("DimMembPermHelper.getPermMembIds", DbUtils.EPM_DBROUTE, sql)) {
            for (Row row : ds) {
                // Rows whose stored bits lack the requested permission are skipped; a user with no
                // matching rows gets an empty set, not null.
                if (permType.hasPerm(row.getInteger("fpermval").byteValue())) {
                    memberIds.add(row.getLong("fmemberid"));
                }
            }
        }
        return memberIds;
    }

    /** 当前用户有该权限的成员编码（成员取自体系缓存中的该视图或维度结构）；null 为不受限 */
    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, Long viewId, DimMembPermType permType, boolean checkManager) {
        return getPermMembNumbers(dimNumber, modelId, bizModelId, viewId, permType, checkManager, RequestContext.get().getCurrUserId());
    }

    /** 该用户有该权限的成员编码；null 为不受限 */
    public static Set<String> getPermMembNumbers(String dimNumber, Long modelId, Long bizModelId, Long viewId, DimMembPermType permType, boolean checkManager, Long userId) {
        // A null here passes straight through, so callers can still tell unrestricted from empty.
        Set<Long> memberIds = getPermMembIds(dimNumber, modelId, bizModelId, viewId, permType, checkManager, userId);
        if (memberIds == null) {
            return null;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Set<String> numbers = new HashSet<>(memberIds.size());
        for (Long memberId : memberIds) {
            // Members not found in the cache for this dimension and view are dropped, so the
            // number set can be smaller than the id set.
            Member member = modelCache.getMember(dimNumber, viewId, memberId);
            if (member != null) {
                numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    /**
     * 作用于数据集的权限维度组：t_eb_permdimgroup 中体系的、维度都在数据集中、且有组合权限记录（t_eb_permdimgroupmemb）的组
     */
    public static List<PermDimGroup> getPermDimGroupWithData(Long modelId, Long datasetId) {
        return new ArrayList<>(getPermDimGroupIds(modelId, datasetId).keySet());
    }

    private static Map<PermDimGroup, Long> getPermDimGroupIds(Long modelId, Long datasetId) {
        // Dimension numbers of the data set; a group qualifies only if all its dimensions are
        // among them.
        Set<String> datasetDims = ModelCacheContext.getOrCreate(modelId).getDimensionList(datasetId).stream()
                .map(BaseCache::getNumber).collect(Collectors.toSet());
        Map<PermDimGroup, Long> groups = new LinkedHashMap<>(16);
        // The exists clause keeps only groups that have at least one combination row for any user,
        // and order by fid keeps the LinkedHashMap, and so the returned list, in id order.
        try (DataSet ds = DB.queryDataSet("DimMembPermHelper.getPermDimGroupWithData", DbUtils.EPM_DBROUTE,
                "select fid, fdimnumbers from t_eb_permdimgroup g where fmodelid = ? and exists (select 1 from t_eb_permdimgroupmemb m where m.fgroupid = g.fid) order by fid",
                new Object[]{IDUtils.toLong(modelId)})) {
            for (Row row : ds) {
                // fdimnumbers is comma-separated, and its stored order is kept in PermDimGroup,
                // the same order the combination strings follow.
                List<String> dims = Arrays.asList(row.getString("fdimnumbers").split(","));
                if (datasetDims.containsAll(dims)) {
                    groups.put(new PermDimGroup(modelId, dims), row.getLong("fid"));
                }
            }
        }
        return groups;
    }

    public static DimMemberPermChecker getWritePermChecker(Long modelId, Long datasetId) {
        return getPermChecker(modelId, datasetId, DimMembPermType.WRITE);
    }

    public static DimMemberPermChecker getReadPermChecker(Long modelId, Long datasetId) {
        return getPermChecker(modelId, datasetId, DimMembPermType.READ);
    }

    /** 当前用户的组合权限：组内维度按已授权的成员组合（fmemberids：成员 id 按组内维度次序以逗号连接），组外维度按成员权限；体系管理员不受限 */
    private static DimMemberPermChecker getPermChecker(Long modelId, Long datasetId, DimMembPermType permType) {
        // When the model is in the list from getLimitedModelListByUser, the checker gets null for
        // both arguments and no query runs.
        if (MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            return new DimMemberPermChecker(null, null);
        }
        Map<PermDimGroup, Set<String>> granted = new LinkedHashMap<>(16);
        // One query per qualifying group, always for the current user.
        for (Map.Entry<PermDimGroup, Long> group : getPermDimGroupIds(modelId, datasetId).entrySet()) {
            Set<String> combinations = new HashSet<>(16);
            try (DataSet ds = DB.queryDataSet("DimMembPermHelper.getPermChecker", DbUtils.EPM_DBROUTE,
                    "select fmemberids, fpermval from t_eb_permdimgroupmemb where fgroupid = ? and fuserid = ?",
                    new Object[]{group.getValue(), RequestContext.get().getCurrUserId()})) {
                for (Row row : ds) {
                    if (permType.hasPerm(row.getInteger("fpermval").byteValue())) {
                        // Each fmemberids string is kept verbatim as one granted combination; a
                        // group with no rows for this user still maps to an empty set.
                        combinations.add(row.getString("fmemberids"));
                    }
                }
            }
            granted.put(group.getKey(), combinations);
        }
        // Dimensions outside every group fall back to this lookup, which runs only when the
        // checker calls it, with no business-model or view filter and with checkManager false.
        return new DimMemberPermChecker(granted, dim -> getPermMembIds(dim, modelId, null, null, permType, false));
    }
}
