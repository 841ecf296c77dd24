/*
 * Finds which dimension members are still used by budget control data. There are two sources:
 * control record tables, which are a single shared table for EB models or one table per business
 * model otherwise, and member-mapping rows in t_eb_membermapping under dimension mappings in
 * t_eb_dimmembermapping. checkControlMapping and checkControlRecord give yes/no answers for entity
 * members using top-1 queries. getControlRecord returns the used ids, trying ControlRecord first
 * and ControlMapping only when no record matched. The outer and nested classes keep no state and
 * are created fresh by their get() methods.
 */
package kd.epm.eb.formplugin.dimension.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;

public class CheckControlUtils {
    public static CheckControlUtils get(){
        return new CheckControlUtils();
    }

    /**
     * Works in two steps: it collects the ids of entity dimension mappings for the model and
     * business models, then looks for any member-mapping row under them whose member id is in the
     * list.
     */
    public boolean checkControlMapping(Long modelId,Set<Long> busModelIds,Object[] memberIdsAry){
        // A null model, an empty business-model set or an empty member list returns false before
        // any query runs.
        if(IDUtils.isNull(modelId) || busModelIds==null || busModelIds.isEmpty()){
            return false;
        }

        if(memberIdsAry == null || memberIdsAry.length==0){
            return false;
        }
        Set<Long> itemMappingIds = new HashSet<>();
        SqlBuilder sql = new SqlBuilder();
        // fdim is compared with the Entity dimension number, so only entity mappings are
        // considered here.
        sql.append("select fid from t_eb_dimmembermapping where fmodel = ? and fdim = ? and ",modelId,SysDimensionEnum.Entity.getNumber());
        sql.appendIn("fbussmodelid",busModelIds.toArray());

        try(DataSet ds = DB.queryDataSet("queryControlMapping", BgBaseConstant.epm,sql)){
            if(ds!=null){
                for(Row row : ds){
                    itemMappingIds.add(row.getLong("fid"));
                }
            }
        }

        // When no mapping is found the second query is skipped and the method falls through to
        // false.
        if(!itemMappingIds.isEmpty()){
            sql = new SqlBuilder();
            sql.append("select top 1 fdimmemberid from t_eb_membermapping where ")
                    .appendIn("fid",itemMappingIds.toArray());
            sql.append(" and ")
                    .appendIn("fdimmemberid",memberIdsAry);
            try(DataSet ds = DB.queryDataSet("queryControlMapping", BgBaseConstant.epm,sql)){
                if(ds!=null && ds.hasNext()){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each business model's control record table is checked for any forgunitid in the member list.
     * Table names come from BgControlUtils per model and business model, tables absent from the
     * database are skipped, and the first table with a match returns true.
     */
    public boolean checkControlRecord(Long modelId,Set<Long> busModelIds,Object[] memberIdsAry){
        if(busModelIds==null || busModelIds.isEmpty()){
            return false;
        }

        List<String> tables = Lists.newArrayListWithExpectedSize(busModelIds.size());
        for(Long busModelId : busModelIds){
            tables.add(BgControlUtils.getBgControlRecordTable(modelId,busModelId));
        }

        for(String table : tables){
            if(!DB.exitsTable(BgBaseConstant.epm,table)){
                continue;
            }
            SqlBuilder sql = new SqlBuilder();
            // The table name is concatenated into the SQL text; only the model id and member ids
            // are bound.
            sql.append("select top 1 forgunitid from "+table+" where fmodelid = ? and ",modelId);
            sql.appendIn("forgunitid",memberIdsAry);
            try(DataSet ds = DB.queryDataSet("queryControlOrg",BgBaseConstant.epm, sql)){
                if(ds!=null && ds.hasNext()){
                    return true;
                }
            }
        }

        return false;
    }


    public Set<Long> getControlRecord(Long modelId,Long dimensionId,Set<Long> busModelIds,Object[] memberIdsAry, IModelCacheHelper modelCacheHelper){
        if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId) || CollectionUtils.isEmpty(memberIdsAry)){
            return Collections.emptySet();
        }
        // Non-EB models need a business-model set, because their record tables and mappings are
        // chosen per business model; without one the result is empty.
        if (!modelCacheHelper.getModelobj().isModelByEB()  && CollectionUtils.isEmpty(busModelIds)){// 新模型处理
            return Collections.emptySet();
        }
        Set<Long> refMemberIds = Sets.newLinkedHashSet();
        // Control records are queried first, and mappings only when no record matched, so the
        // result comes from one source.
        refMemberIds.addAll(ControlRecord.get().queryControlRecord(modelId,dimensionId,busModelIds,memberIdsAry,modelCacheHelper));
        if(refMemberIds.isEmpty()){
            refMemberIds.addAll(ControlMapping.get().queryMapping(modelId,dimensionId,busModelIds,memberIdsAry,modelCacheHelper));
        }
        return refMemberIds;
    }

    public static class ControlRecord {

        public static ControlRecord get(){
            return new ControlRecord();
        }

        /**
         * EB models read the single t_eb_bgcontrolrecord table, and other models read one table
         * per business model. Entity and Account map to one fixed column, while InternalCompany
         * and other dimensions start with none; checkFields may then replace the list for
         * user-defined dimensions.
         */
        public Set<Long> queryControlRecord(Long modelId, Long dimensionId, Set<Long> busModelIds, Object[] memberIdsAry, IModelCacheHelper modelCacheHelper){
            if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId)||busModelIds == null  || memberIdsAry == null || memberIdsAry.length ==0|| modelCacheHelper == null){
                return Collections.emptySet();
            }
            Set<Long> refMemberIds = Sets.newLinkedHashSet();
            List<String> tables = Lists.newArrayListWithExpectedSize(busModelIds.size());
            List<String> fields = Lists.newArrayListWithExpectedSize(32);
            if (modelCacheHelper.getModelobj().isModelByEB()){
                tables.add("t_eb_bgcontrolrecord");
            } else {
                for(Long busModelId : busModelIds){
                    tables.add(BgControlUtils.getBgControlRecordTable(modelId,busModelId));
                }
            }

            Dimension dimension = modelCacheHelper.getDimension(dimensionId);
            switch (dimension.getNumber()){
                case "Entity":
                    fields.add("forgunitid");
                    break;
                case "Account":
                    fields.add("faccountid");
                    break;
                case "InternalCompany":
                    break;
            }

            for(String table : tables){
                // Tables that are missing or hold no data are skipped before any column check or
                // query.
                if(!DB.exitsTable(BgBaseConstant.epm,table) || !SqlBatchUtils.hasData(table)){
                    continue;
                }
                // checkFields runs per table because the number of user-defined columns depends on
                // the table being read; it clears and refills the shared field list each time.
                checkFields(dimension,table,fields);
                for(String field : fields){
                    refMemberIds.addAll(queryRefMember(table,field,modelId,memberIdsAry));
                    // Once a column produces ids the inner loop stops, but the outer loop carries
                    // on through the remaining tables and keeps adding to the same set.
                    if(!refMemberIds.isEmpty()){
                        break;
                    }
                }
            }

            return refMemberIds;
        }

        /**
         * For user-defined dimensions only, replaces the field list with fuserdefinedid1 upward,
         * up to 10 columns for t_eb_bgcontrolrecord and up to 20 for other tables. It stops at the
         * first column the table lacks, so a table with columns 1 to 7 yields seven fields. For
         * other member models the list is left untouched.
         */
        private void checkFields(Dimension dimension, String table,List<String> fields) {
            if(StringUtils.equals("epm_userdefinedmembertree",dimension.getMemberModel())){
                fields.clear();
                int userDefinedSize;

                if(StringUtils.equals("t_eb_bgcontrolrecord",table)){
                    userDefinedSize = 10;
                }else{
                    userDefinedSize = 20;
                }

                for(int i=1;i<=userDefinedSize;i++){
                    String column = "fuserdefinedid"+(i);
                    if(!DB.existColumn(BgBaseConstant.epm,table,column)){
                        return;
                    }
                    fields.add("fuserdefinedid"+(i));
                }
            }
        }

        private Set<Long> queryRefMember(String table,String field,Long modelId,Object[] memberIdsAry){
            Set<Long> refMemberIds = Sets.newLinkedHashSet();
            SqlBuilder sql = new SqlBuilder();
            // Selects the distinct values of the column, limited to the model and to the member
            // ids, so each id found appears once.
            sql.append("select distinct "+field+" from "+table+" where fmodelid = ? and ",modelId);
            sql.appendIn(field,memberIdsAry);
            try(DataSet ds = DB.queryDataSet("queryControlRef", BgBaseConstant.epm,sql)){
                for(Row row : ds){
                    refMemberIds.add(row.getLong(0));
                }
            }

            return refMemberIds;
        }
    }

    public static class ControlMapping{
        public static ControlMapping get(){
            return new ControlMapping();
        }

        /**
         * Reads the ids of dimension mappings matching this dimension's number in the model,
         * filtered by business model only for non-EB models. It then returns the member ids under
         * those mappings in t_eb_membermapping that are in the given list.
         */
        public Set<Long> queryMapping(Long modelId, Long dimensionId, Set<Long> busModelIds, Object[] memberIdsAry, IModelCacheHelper modelCacheHelper){
            if(IDUtils.isNull(modelId) || IDUtils.isNull(dimensionId)||busModelIds == null  || memberIdsAry == null || memberIdsAry.length ==0 || modelCacheHelper == null){
                return Collections.emptySet();
            }
            Set<Long> itemMappingIds = new HashSet<>();

            Dimension dimension = modelCacheHelper.getDimension(dimensionId);
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid from t_eb_dimmembermapping where fmodel = ? and fdim = ?",modelId,dimension.getNumber());
            if (!modelCacheHelper.getModelobj().isModelByEB()){
                sql.append(" and ").appendIn("fbussmodelid",busModelIds.toArray());
            }

            try(DataSet ds = DB.queryDataSet("queryControlMapping", BgBaseConstant.epm,sql)){
                if(ds!=null){
                    for(Row row : ds){
                        itemMappingIds.add(row.getLong("fid"));
                    }
                }
            }

            Set<Long> refMemberIds = Sets.newLinkedHashSet();
            // With no mapping no member can be used, so the second query is skipped and the empty
            // set is returned.
            if(!itemMappingIds.isEmpty()){
                sql = new SqlBuilder();
                sql.append("select fdimmemberid from t_eb_membermapping where ")
                        .appendIn("fid",itemMappingIds.toArray());
                sql.append(" and ")
                        .appendIn("fdimmemberid",memberIdsAry);
                try(DataSet ds = DB.queryDataSet("queryControlMapping", BgBaseConstant.epm,sql)){
                    if(ds!=null){
                        for(Row row : ds){
                            refMemberIds.add(row.getLong("fdimmemberid"));
                        }
                    }
                }
            }

            return refMemberIds;
        }

    }

}
