/*
 * Finds which of a set of dimension members are used by adjustment bill detail rows in
 * t_eb_adjdetail whose header in t_eb_adjustbill belongs to a given model and, where given, to
 * listed business models. checkAdjustBill gives a yes/no answer for the entity column with a
 * single top-1 query. getAdjustBill returns the used member ids. It first reads member-quote
 * records of the AdjustBill resource type, and only when those find nothing does it query detail
 * columns chosen from the dimension's number and member model. The class keeps no state, so get()
 * simply builds a new instance.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class CheckAdjustUtils {

    /**
     * Returns a fresh instance on each call; nothing is cached or shared between callers.
     */
    public static CheckAdjustUtils get(){
        return new CheckAdjustUtils();
    }

    // 是否调整单使用
    public boolean checkAdjustBill(Long modelId,Set<Long> busModelIds,Object[] memberIdsAry){
        // With a null model or an empty business-model set no bill can match, so the check reports
        // false without querying.
        if(IDUtils.isNull(modelId) || busModelIds==null || busModelIds.isEmpty()){
            return false;
        }
        SqlBuilder sql = new SqlBuilder();
        // Only the fentity column is compared, so this answers for entity members; top 1 stops the
        // scan at the first matching row.
        sql.append("select top 1 e.fentity from t_eb_adjdetail e where ")
                .appendIn("e.fentity",memberIdsAry);
        // The correlated exists ties each detail row to its bill header by fid and limits it to
        // the model and the listed business models.
        sql.append(" and exists (select t.fid from t_eb_adjustbill t where t.fmodel = ? and ",modelId)
                .appendIn("fbizmodelid",busModelIds.toArray()).append(" and t.fid = e.fid)");
        try(DataSet ds = DB.queryDataSet("queryAdjustBillEntry", BgBaseConstant.epm,sql)){
            // Any row is enough to report use; try-with-resources closes the data set on both
            // return paths.
            if(ds!=null && ds.hasNext()){
                return true;
            }
        }
        return false;
    }

    public Set<Long> getAdjustBill(Long modelId,Long dimensionId,Set<Long> busModelIds,Set<Long> datasetIds,Object[] memberIdsAry, IModelCacheHelper modelCacheHelper){
        // A missing model, dimension or member list gives an immutable empty set, so callers must
        // not add to the result.
        if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || CollectionUtils.isEmpty(memberIdsAry)){
            return Collections.emptySet();
        }
        Set<Long> refMemberIds = Sets.newLinkedHashSet();
        // Quote records are tried first, and the column scan runs only when they yield nothing, so
        // the result comes from one source and never merges both.
        refMemberIds.addAll(queryRefQuote(modelId,dimensionId,datasetIds,memberIdsAry));
        if(refMemberIds.isEmpty()){
            refMemberIds.addAll(queryRefField(modelId,dimensionId,busModelIds,memberIdsAry,modelCacheHelper));
        }
        return refMemberIds;
    }

    private Set<Long> queryRefQuote(Long modelId,Long dimensionId,Set<Long> datasetIds,Object[] memberIdsAry){
        return MemberQuote.get().queryQuote(modelId, dimensionId,
                datasetIds,
                memberIdsAry,
                MemberQuoteResourceEnum.AdjustBill.getType());
    }

    private Set<Long> queryRefField(Long modelId,Long dimensionId,Set<Long> busModelIds,Object[] memberIdsAry, IModelCacheHelper modelCacheHelper){
        Set<Long> refMemberIds = Sets.newLinkedHashSet();
        // 查询维度表字段名
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId,"epm_dimension"); // 一级缓存
        String dimNumber = dimension.getString("number");
        String dimMemberModel = dimension.getString("membermodel");

        List<String> fields = Lists.newArrayListWithExpectedSize(50);
        // Entity and Account each map to one fixed column. InternalCompany maps to none and so
        // always yields an empty set. Any other dimension gets the custom-dimension columns only
        // when its member model is the user-defined tree.
        switch (dimNumber){
            case "Entity":
                fields.add("fentity");
                break;
            case "Account":
                fields.add("faccount");
                break;
            case "InternalCompany":
                break;
            default:
                if(StringUtils.equals("epm_userdefinedmembertree",dimMemberModel)){
                    fields.addAll(getFields(busModelIds, modelCacheHelper));
                }
                break;
        }
        // Columns that t_eb_adjdetail lacks are skipped, and the loop stops at the first column
        // that returns a match, so later columns are not queried.
        for(String field : fields){
            if(!DB.existColumn(BgBaseConstant.epm,"t_eb_adjdetail",field)){
                continue;
            }
            refMemberIds.addAll(queryRefMember(field,modelId,busModelIds,memberIdsAry));
            if(!refMemberIds.isEmpty()){
                break;
            }
        }

        return refMemberIds;
    }

    /**
     * Builds fcustomdim1 to fcustomdimN, where N is the count of distinct dimension numbers
     * flagged as user-defined across the given business models, or across the whole model when
     * none are given; three such dimensions give fcustomdim1, fcustomdim2 and fcustomdim3.
     */
    private List<String> getFields(Set<Long> busModelIds, IModelCacheHelper modelCacheHelper) {
        List<String> fields = Lists.newArrayListWithExpectedSize(50);
        int userDefinedSize = 50;
        Set<String> userDefinedNums = Sets.newHashSetWithExpectedSize(32);
        List<Dimension> dimensions = Lists.newArrayListWithExpectedSize(50);
        if(CollectionUtils.isNotEmpty(busModelIds)){
            for(Long busModelId : busModelIds){
                // A dimension shared by several business models is added once per model here; the
                // number set below removes duplicates before counting.
                dimensions.addAll(modelCacheHelper.getDimensionListByBusModel(busModelId));
            }
        }else{
            dimensions = modelCacheHelper.getDimensionList(); // 查询所有
        }
        
        for(Dimension dimension : dimensions){
            if(dimension.hasUserDefinedDim()){
                userDefinedNums.add(dimension.getNumber());
            }
        }
        userDefinedSize = userDefinedNums.size();
        for(int i=1;i<=userDefinedSize;i++){
            fields.add("fcustomdim"+(i));
        }

        return fields;
    }

    /**
     * Returns the distinct values of the given column that match the member ids. The column name
     * is concatenated into the SQL text, while the model and member ids are bound through
     * parameters and appendIn.
     */
    private Set<Long> queryRefMember(String field,Long modelId,Set<Long> busModelIds,Object[] memberIdsAry){
        Set<Long> refMemberIds = Sets.newLinkedHashSet();
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct e."+field+" from t_eb_adjdetail e where ")
                .appendIn("e."+field,memberIdsAry);
        sql.append(" and exists (select t.fid from t_eb_adjustbill t where t.fmodel = ?",modelId);
        // Unlike checkAdjustBill, a null or empty business-model set drops this filter, so bills
        // of every business model in the model count.
        if(CollectionUtils.isNotEmpty(busModelIds)){
            sql.append( " and ").appendIn("fbizmodelid",busModelIds.toArray());
        }
        sql.append(" and t.fid = e.fid)");
        sql.append( " and ")
                .appendIn("e."+field,memberIdsAry);
        try(DataSet ds = DB.queryDataSet("queryAdjustBillEntry", BgBaseConstant.epm,sql)){
            if(ds!=null){
                for(Row row : ds){
                    refMemberIds.add(row.getLong(0));
                }
            }
        }
        return refMemberIds;
    }

}
