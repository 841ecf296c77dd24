/*
 * Checks dimension members for the disabled flag fdisable = '1' in member structure tables.
 * checkDisableMember acts as a guard: it throws a KDBizException with a localized message when any
 * listed member in t_eb_structofent is disabled. getDisableMember returns the ids of the disabled
 * members, looking them up in a table chosen from the dimension's member model.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

public class CheckMemberDisableUtils {

    public static CheckMemberDisableUtils get(){
        return new CheckMemberDisableUtils();
    }

    /**
     * Returns false when no listed member is disabled. A match throws instead of returning true,
     * so callers treat a normal return as a pass.
     */
    public boolean checkDisableMember(Long modelId, Long dimensionId,Object[] memberIdsAry){
        SqlBuilder sql = new SqlBuilder();
        sql.append("select top 1 fid from t_eb_structofent where fmodelid = ? and fdimensionId = ? and ",modelId,dimensionId)
                .appendIn("fid",memberIdsAry)
                .append(" and fdisable = '1'");
        try(DataSet ds = DB.queryDataSet("checkDisable", BgBaseConstant.epm,sql)){
            if(ds!=null&&ds.hasNext()){
                throw new KDBizException(ResManager.loadKDString("不能将成员移动到目标禁用成员下，请检查。", "MemberMoveUtils_0", "epm-eb-formplugin"));
            }
        }

        return false;
    }

    public Set<Long> getDisableMember(Long modelId, Long dimensionId, Object[] memberIdsAry){
        // A missing model, dimension or member list gives an immutable empty set without loading
        // the dimension.
        if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIdsAry==null || memberIdsAry.length==0){
            return Collections.emptySet();
        }

        Set<Long> refMemberIds = Sets.newLinkedHashSet();

        // 查询维度成员模型，确定成员表
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId,"epm_dimension","id,membermodel");
        String dimMemberModel = dimension.getString("membermodel");

        // The member table follows the dimension's member model: a system dimension uses its own
        // member tree table, and any member model the enum does not match falls back to
        // t_eb_structofdefined.
        SysDimensionEnum sysDim = SysDimensionEnum.getEnumByMemberTreemodel(dimMemberModel);
        String table = sysDim!=null ? sysDim.getMemberTreetable() : "t_eb_structofdefined";

        SqlBuilder sql = new SqlBuilder();
        // The table name is concatenated into the SQL text, while the model, dimension and ids are
        // bound; the LinkedHashSet keeps row order and drops duplicates.
        sql.append("select fid from "+table+" where fmodelid = ? and fdimensionId = ? and ",modelId,dimensionId)
                .appendIn("fid",memberIdsAry)
                .append(" and fdisable = '1'");
        try(DataSet ds = DB.queryDataSet("checkDisable", BgBaseConstant.epm,sql)){
            if(ds!=null){
                for(Row row : ds){
                    refMemberIds.add(row.getLong("fid"));
                }
            }
        }

        return refMemberIds;
    }

}
