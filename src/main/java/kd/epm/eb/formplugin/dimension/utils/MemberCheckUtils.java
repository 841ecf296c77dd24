/*
 * Decides whether the selected members of a dimension may be modified, by running a chain of
 * checks: disabled status, quotes via QuoteShrekDataCheck, adjustment bills, apply templates and
 * control data. Each chain stops at the first check that flags anything. checkIsLeaf wraps
 * $checkIsLeaf with step timing in a log line and returns a yes/no answer, while getIsLeaf returns
 * the flagged member IDs instead. Both first derive business model IDs from the view, and dataset
 * IDs from those business models, then feed them to the checks. checkIsAllLeaf works separately,
 * reading leaf flags from the structure and view-member tables.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteShrekDataCheck;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 用于校验是否允许修改明细的工具类
 */
public class MemberCheckUtils {

    private static final Log log = LogFactory.getLog(MemberCheckUtils.class);

    /**
     * Each call builds a new instance; the class has no instance fields, so instances share
     * nothing.
     */
    public static MemberCheckUtils get(){
        return new MemberCheckUtils();
    }

    /**
     * 校验明细是否允许修改
     */
    public boolean checkIsLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds){

        // Empty or missing input returns true, meaning nothing blocks modification.
        if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIds == null || memberIds.isEmpty()){
            return true ;
        }
        // The finally block writes the collected step markers to the log even when a check throws.
        LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-checkIsLeaf.") ;
        try {
            return $checkIsLeaf(modelId, dimensionId, viewId, memberIds, stats);
        }finally {
            stats.add("end-checkIsLeaf.") ;
            log.info(stats.toString()) ;
        }
    }

    /**
     * Each stage returns false on its first hit, so later checks run only when earlier ones found
     * nothing; true means all six checks passed.
     */
    private boolean $checkIsLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds, LogStats stats) {
        // The guard is repeated so this method stays correct when called without the public
        // wrapper.
        if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIds == null || memberIds.isEmpty()){
            return true ;
        }

        //比较性能消耗,先查后算
        Object[] destIdsAry = memberIds.toArray() ;
        // The business model IDs are copied into a new HashSet, so the same set can be handed to
        // the quote, adjust and control checks.
        Set<Long> busModelIds = new HashSet<>(BusinessModelServiceHelper.getInstance().getBusModelIdsByViewId(viewId));
        // With no business models, datasetIds stays empty and the apply-template check receives an
        // empty set.
        Set<Long>  datasetIds = Collections.emptySet();
        if(CollectionUtils.isNotEmpty(busModelIds)){
            datasetIds = new HashSet<>(DatasetServiceHelper.getDataSetIdByBusModelIds(busModelIds));
        }

        boolean re = CheckMemberDisableUtils.get().checkDisableMember(modelId,dimensionId,destIdsAry);
        stats.add("end-check-disable.") ;
        if(re){
            return false;
        }

        //这个最慢,可以先查询是否被引用
        CheckQuote checkQuote = new CheckQuote(modelId,dimensionId,viewId!=null?viewId:0L,memberIds,MemberTypeEnum.MEMBER);
        checkQuote.setBusModelIds(busModelIds);
        Set<Long> checkMemberIds = QuoteShrekDataCheck.get().checkQuote(checkQuote);
        // Any returned ID means at least one selected member is quoted, which blocks the change.
        re = (checkMemberIds != null && !checkMemberIds.isEmpty() );
        stats.add("end-check-quote.") ;
        if(re){
            return false;
        }


        re = CheckAdjustUtils.get().checkAdjustBill(modelId, busModelIds, destIdsAry);
        stats.add("end-check-adjustBill.") ;
        if(re){
            return false;
        }

        re = CheckApplyUtils.get().checkApplyTemplate(modelId, dimensionId, datasetIds, destIdsAry);
        stats.add("end-check-applyTemplate.") ;
        if(re){
            return false;
        }

        // One CheckControlUtils instance serves both the mapping check and the record check.
        CheckControlUtils controlUtils = CheckControlUtils.get();
        re = controlUtils.checkControlMapping(modelId,busModelIds,destIdsAry);
        stats.add("end-check-controlMapping.") ;
        if(re){
            return false;
        }

        re = controlUtils.checkControlRecord(modelId,busModelIds,destIdsAry);
        stats.add("end-check-controlRecord.") ;
        if(re){
            return false;
        }

        return true;
    }


    /**
     * 获取已选的明细中，不允许修改的成员
     */
    public Set<Long> getIsLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds) {
        // Empty input yields an empty set, meaning no member is blocked.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || CollectionUtils.isEmpty(memberIds)) {
            return Collections.emptySet();
        }

        // The model cache supplies the model object and dimension for the fallback below, and is
        // passed into the adjust and control checks.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> leafIds = Sets.newHashSet();
        // 比较性能消耗,先查后算
        Object[] destIdsAry = memberIds.toArray();
        Set<Long> busModelIds = new HashSet<>(BusinessModelServiceHelper.getInstance().getBusModelIdsByViewId(viewId));
        // 查找数据集
        Set<Long> datasetIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(busModelIds)) {
            datasetIds = new HashSet<>(DatasetServiceHelper.getDataSetIdByBusModelIds(busModelIds));
        } else {
            // Fallback used when the view gives no business models and the model is not an EB
            // model: for the Account dimension, each selected account contributes its dataset.
            // Each dataset then contributes its business model. Example: accounts a and b both in
            // dataset d1 give datasetIds {d1}, and busModelIds receives the business model of d1
            // once.
            if (!modelCacheHelper.getModelobj().isModelByEB()) {
                // 共享用
                Dimension dimension = modelCacheHelper.getDimension(dimensionId);
                if (StringUtils.equals(dimension.getNumber(), "Account")) {
                    for (Long _memberId : memberIds) {
                        Member _account = dimension.getMember(null, _memberId);
                        // Members not found in the dimension are skipped rather than failing.
                        if(_account != null){
                            datasetIds.add(_account.getDatasetId());
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(datasetIds)) {
                    for (Long _datasetId : datasetIds) {
                        busModelIds.add(DatasetServiceHelper.getBusModelIdByDataset(_datasetId));
                    }
                }
            }
        }

        // 校验是否禁用
        leafIds.addAll(CheckMemberDisableUtils.get().getDisableMember(modelId, dimensionId, destIdsAry));
        // Returning here means the result holds only the first category that flagged members, not
        // every blocked member.
        if (!leafIds.isEmpty()) {
            return leafIds;
        }

        // 这个最慢,可以先查询是否被引用
        CheckQuote checkQuote = new CheckQuote(modelId, dimensionId, viewId != null ? viewId : 0L, memberIds, MemberTypeEnum.MEMBER);
        checkQuote.setBusModelIds(busModelIds);
        Set<Long> checkMemberIds = QuoteShrekDataCheck.get().checkQuote(checkQuote);
        // A null or empty quote result adds nothing.
        if (CollectionUtils.isNotEmpty(checkMemberIds)) {
            leafIds.addAll(checkMemberIds);
        }
        if (!leafIds.isEmpty()) {
            return leafIds;
        }

        // 校验调整单
        leafIds.addAll(CheckAdjustUtils.get().getAdjustBill(modelId, dimensionId, busModelIds, datasetIds, destIdsAry, modelCacheHelper));
        // Adjustment bills are checked with the dataset IDs, including any found by the Account
        // fallback.
        if (!leafIds.isEmpty()) {
            return leafIds;
        }

        // 校验控制表
        CheckControlUtils controlUtils = CheckControlUtils.get();

        // Unlike checkIsLeaf, this path checks only control records, not apply templates or
        // control mappings.
        leafIds.addAll(controlUtils.getControlRecord(modelId, dimensionId, busModelIds, destIdsAry, modelCacheHelper));
        if (!leafIds.isEmpty()) {
            return leafIds;
        }

        return leafIds;
    }

    /**
     * 判断选择的成员，是不是都能修改（一个不能修改，都不能修改）
     */
    public boolean checkIsAllLeaf(Long modelId, Long dimensionId, Long viewId, Set<Long> memberIds){
        // Empty input returns false here, the opposite of checkIsLeaf.
        if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || memberIds == null || memberIds.isEmpty()){
            return false;
        }
        // If viewId is null or the view is not found, the structure table is used as the first
        // source.
        DynamicObject view = null;
        if (IDUtils.isNotNull(viewId)) {
            view = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview");
        }

        SqlBuilder sql = new SqlBuilder();
        Set<Long> leafIds = Sets.newHashSetWithExpectedSize(memberIds.size());

        // First query: which of the given members are leaves in the first source, which is the
        // structure table without a view or that view's member table with one.
        if (view == null) {
            sql.append("select fid from t_eb_structofent where fmodelid = ? and fdimensionid = ?",
                    new Object[]{modelId, dimensionId});
            sql.append(" and ", new Object[0]).appendIn("fid", memberIds.toArray());
            sql.append(" and fisleaf = '1'", new Object[0]);
        } else {
            sql.append("select fmemberid as fid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fviewId = ?",
                    new Object[]{modelId, dimensionId, viewId});
            sql.append(" and ", new Object[0]).appendIn("fmemberid", memberIds.toArray());
            sql.append(" and fisleaf = '1'", new Object[0]);
        }

        try (DataSet ds = DB.queryDataSet("queryLeafMember", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    leafIds.add(row.getLong("fid"));
                }
            }
        }

        // Second query: whether any of those leaves is also a leaf in the other source. Without a
        // view, it checks any top-level view (fparentid = 0). With a view, it checks the structure
        // table. Only existence matters, so top 1 is enough.
        if (!leafIds.isEmpty()) {
            sql = new SqlBuilder();
            if (view == null) {
                sql.append("select top 1 fmemberid from t_eb_viewmember where fmodelid = ? and fdimensionid = ?",
                        new Object[]{modelId, dimensionId});
                sql.append(" and fviewid in (select fid from t_eb_dimensionview where fmodelid = ? and fdimensionid = ? and fparentid = 0)",
                        new Object[]{modelId, dimensionId});
                sql.append(" and ", new Object[0]).appendIn("fmemberid", leafIds.toArray());
                sql.append(" and fisleaf = '1'", new Object[0]);
            } else {
                sql.append("select top 1 fid from t_eb_structofent where fmodelid = ? and fdimensionid = ?",
                        new Object[]{modelId, dimensionId});
                sql.append(" and ", new Object[0]).appendIn("fid", leafIds.toArray());
                sql.append(" and fisleaf = '1'", new Object[0]);
            }

            try (DataSet ds = DB.queryDataSet("queryLeafMember", BgBaseConstant.epm, sql)) {
                if (ds != null && ds.hasNext()) {
                    // One matching row is enough for true. Example: for members {1, 2}, if only 2
                    // is a leaf in the structure table and also a leaf in a root view, the result
                    // is true.
                    return true;
                }
            }
        }
        // False when the first query finds no leaves or the second finds no match.
        return false;
    }

}
