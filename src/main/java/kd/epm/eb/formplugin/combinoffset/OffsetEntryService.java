/*
 * Turns a stored offset entry into OLAP cell rows, works out their new values from the cells
 * already in OLAP, checks member permissions and writes the rows, restoring the earlier cells if
 * the write fails. Each row is a map of dimension number to member number. convertOlapData also
 * stores the dataset id and amount in the map under the two helper keys. handleOlapData takes
 * those keys out, queries the current cell and puts them back with the value to write. It returns
 * the cells it found, so saveOlap can hand them to rollBackOlapData on error.
 * checkMemberPermission and saveOlap need the dataset key to be present, because they group rows
 * by it. The singleton has no instance fields, so callers share no per-call state through it.
 */
package kd.epm.eb.formplugin.combinoffset;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;

public class OffsetEntryService {
    private static final Log log = LogFactory.getLog(OffsetEntryService.class);

    /**
     * Helper keys kept in the same map as the dimension entries of a row. saveOlap and
     * checkMemberPermission only read values for dimension numbers, so these keys never become
     * cell coordinates.
     */
    private final static String K_DATASETID = "datasetid!";
    private final static String K_VALUE = "value!";
    private static volatile OffsetEntryService INSTANCE = null;

    /**
     * Double-checked locking on a volatile field, so at most one instance is published across
     * threads.
     */
    public static OffsetEntryService getInstance() {
        if (INSTANCE == null) {
            synchronized (OffsetEntryService.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OffsetEntryService();
                }
            }
        }
        return INSTANCE;
    }

    private OffsetEntryService() {
    }

    /**
     * 将一套账的抵消分录转换为OLAP数据
     *
     * @param id         抵消分录Id
     * @param modelCache 缓存
     * @param viewMap    OLAP API 视图map，包含 抵消组织、自定义维度视图
     * @return 结果
     */
    public List<Map<String, String>> convertOlapData(Long id, IModelCacheHelper modelCache, Map<String, Long> viewMap) {
        // Loads the offset entry; the values in map below are shared by every row built from this
        // entry.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "eb_offsetentry");
        Map<String, String> map = new HashMap<>(16);
        map.put("Version", object.getString("version.number"));
        map.put("DataType", object.getString("datatype.number"));
        map.put("Entity", object.getString("offsetorg.number"));
        map.put("BudgetPeriod", object.getString("period.number"));
        map.put("AuditTrail", object.getString("audittrail.number"));
        map.put("ChangeType", object.getString("changetype.number"));
        map.put("Currency", object.getString("currency.number"));
        // Every row is written against the ICNone internal company member, whatever the entry
        // holds.
        map.put("InternalCompany", "ICNone");
        // Runs i = 1 to 6 over the fields selfdim1 to selfdim6. A member is keyed by the number of
        // its own dimension. Its view goes into the caller's viewMap, which acts as an output and
        // is later passed to the OLAP query.
        for (int i = 1; i < 7; i++) {
            DynamicObject selfdim = object.getDynamicObject("selfdim" + i);
            if (selfdim != null) {
                String dim = selfdim.getString("dimension.number");
                map.put(dim, selfdim.getString("number"));
                //自定义维度使用视图添加映射关系，视图Id
                DynamicObject viewObj = object.getDynamicObject("selfdim" + i + "view");
                if (viewObj != null) {
                    viewMap.put(dim, viewObj.getLong("id"));
                }
            }
        }
        //抵消组织视图
        viewMap.put(SysDimensionEnum.Entity.getNumber(), object.getLong("cslorgview_id"));
        // Decides which metric rows are emitted for each account: Money, Amount, both, or none, in
        // which case the returned list is empty.
        boolean isMoney = object.getDynamicObject("metric") != null;
        boolean isAmount = object.getDynamicObject("metricqty") != null;

        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        //按照科目分组

        Map<String, List<DynamicObject>> collect = entryentity.stream().collect(Collectors.groupingBy(e -> e.getString("account.number")));
        List<Map<String, String>> list = new ArrayList<>(10);
        for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
            BigDecimal money = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            Map<String, String> map1 = new HashMap<>(map);
            map1.put("Account", entry.getKey());
            List<DynamicObject> values = entry.getValue();
            //使用第1条记录的科目数据集
            Long datasetid = values.get(0).getLong("account.dataset.id");
            //暂时放在map中，方便后续处理使用
            map1.put(K_DATASETID, String.valueOf(datasetid));
            //数据集中未指定成员的非预置维度使用None成员

            List<Dimension> dims = modelCache.getDimensionList(datasetid).stream().filter(d -> !d.isPreset()).collect(Collectors.toList());
            // computeIfAbsent fills only the non-preset dimensions not yet set, so members taken
            // from the entry header or custom slots take precedence over None members.
            dims.forEach(d -> {
                map1.computeIfAbsent(d.getNumber(), v -> d.getNoneNumber());
            });
            //汇总金额和数量
            for (DynamicObject value : values) {
                // For example, lines with amounts 100 and -30 give a Money value of 70.
                money = money.add(value.getBigDecimal("amount"));
                amount = amount.add(value.getBigDecimal("amountqty"));
            }
            if (isMoney) {
                map1.put("Metric", "Money");
                map1.put(K_VALUE, money.toString());
                list.add(map1);
            }
            if (isAmount) {
                // Copies map1 after the Money entries are set, then overwrites Metric and the
                // value, so both rows share every other coordinate.
                Map<String, String> map2 = new HashMap<>(map1);
                map2.put("Metric", "Amount");
                map2.put(K_VALUE, amount.toString());
                list.add(map2);
            }
        }
        return list;
    }

    /**
     * 将抵消分录的数据转换，获取原有值，同时计算后的新值填入map
     *
     * @param olapData   转换后的OLAP数据
     * @param modelCache 模型缓存
     * @param viewMap    方案对应的视图
     * @param isAdd      添加还是删除(影响新数据值的计算)
     * @return 原始的抵消数据集合  id->数据集
     */
    public Map<Long, List<BGCell>> handleOlapData(List<Map<String, String>> olapData, IModelCacheHelper modelCache, Map<String, Long> viewMap, boolean isAdd) {
        //原始数据 ，按照数据集分组使用
        Map<Long, List<BGCell>> originalData = new HashMap<>(16);
        // Each map is changed in place. Afterwards K_VALUE holds the value to write rather than
        // the offset amount, so calling this twice on the same list applies the offset twice.
        for (Map<String, String> olapDatum : olapData) {
            //注意：移除 非维度数据
            String datasetId = olapDatum.remove(K_DATASETID);
            String value = olapDatum.remove(K_VALUE);

            //查询
            Map<String, Set<String>> memberInfo = new HashMap<>(olapDatum.size());
            List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(datasetId));
            for (Dimension dimension : dimensionList) {
                String dimNumber = dimension.getNumber();
                String memNumber = olapDatum.get(dimNumber);
                // One member per dimension of the dataset; a dimension absent from the row yields
                // a set holding null.
                memberInfo.put(dimNumber, Sets.newHashSet(memNumber));
            }
            //查询OLAP
            QueryRequest queryRequest = new QueryRequest(modelCache.getModelobj().getId(), IDUtils.toLong(datasetId), memberInfo);
            queryRequest.setViewMap(viewMap);
            List<BGCell> bgCellList = OlapManager.getInstance().queryList(queryRequest);
            if (CollectionUtils.isNotEmpty(bgCellList)) {
                // Only the first returned cell's value is used, while all returned cells are kept
                // for rollback under their dataset.
                BigDecimal queryValue = ConvertUtils.toDecimal(bgCellList.get(0).getValue());

                //查询得到原始对象集合，用于还原数据
                originalData.computeIfAbsent(Long.parseLong(datasetId), v -> new ArrayList<>()).addAll(bgCellList);
                // A cell that exists but has no value counts as zero.
                if (queryValue == null) {
                    queryValue = BigDecimal.ZERO;
                }
                //计算原始值
                BigDecimal inputValue = new BigDecimal(value);
                // For example, a current value of 500 and an offset of 120 give 380 when adding
                // and 620 when removing.
                if (isAdd) {
                    //如果是增加抵消数据，那么原始数据需要减去抵消数据。
                    value = queryValue.subtract(inputValue).toString();
                } else {
                    value = queryValue.add(inputValue).toString();
                }
            } else {
                //如果原始值没有，那么原始值按0计算(抵消为0-抵消数据，反抵消为0+抵消数据)
                value = isAdd ? BigDecimal.ZERO.subtract(new BigDecimal(value)).toString() : value;
            }
            // Restores the helper keys so the later grouping by dataset id still works.
            olapDatum.put(K_VALUE, value);
            olapDatum.put(K_DATASETID, datasetId);
        }
        return originalData;
    }


    /**
     * 保存OLAP数据
     *
     * @param olapData      OLAP 预备数据
     * @param modelCache    模型缓存
     * @param originalDatas 原始抵消数据，olap保存，报错时候使用
     * @param functionName  函数功能名称：反抵消或者抵消
     */
    public void saveOlap(List<Map<String, String>> olapData, IModelCacheHelper modelCache, Map<Long, List<BGCell>> originalDatas, String functionName) {
        //按照数据集，将转换的数据分组
        Map<String, List<Map<String, String>>> group = olapData.stream().collect(Collectors.groupingBy(d -> d.get(K_DATASETID)));
        //保存时 使用modelId
        Long modelId = modelCache.getModelobj().getId();
        // All datasets are saved inside one try, so a failure in any of them rolls back the
        // recorded cells of every dataset, including ones already saved.
        try {
            for (Map.Entry<String, List<Map<String, String>>> entry : group.entrySet()) {
                //组装cell
                List<Map<String, String>> values = entry.getValue();
                List<IKDCell> cells = new ArrayList<>(values.size());

                long datasetId = Long.parseLong(entry.getKey());
                //按维度顺序获取数据
                String[] dimensionNums = modelCache.getDimensionNums(datasetId);

                //维度成员值
                for (Map<String, String> value : values) {
                    String[] mems = new String[dimensionNums.length];
                    for (int i = 0; i < dimensionNums.length; i++) {
                        mems[i] = value.get(dimensionNums[i]);
                    }
                    IKDCell cell = KDCell.of(mems);
                    // A missing or non-numeric value throws here and is handled like a save
                    // failure, with rollback and rethrow.
                    BigDecimal val = new BigDecimal(value.get(K_VALUE));
                    //值为0时保存空值
                    if(BigDecimal.ZERO.compareTo(val) == 0){
                        val = null;
                    }
                    cell.setValue(KDValue.valueOf(val));
                    cells.add(cell);
                }
                List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);

                // Each cell is converted to a BGCell against the dataset's dimension list before
                // saving.
                List<BGCell> bgCellList = cells.stream()
                        .map(kdCell -> AlgoCalcUtils.toBGCell(kdCell, modelCache, dimensionList))
                        .collect(Collectors.toList());

                OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, bgCellList));
            }
        } catch (Exception e) {
            // If rollBackOlapData itself fails, the KDBizException it throws leaves this method in
            // place of the original error.
            log.error(e.getMessage(), e);
            //回滚OLAP数据
            rollBackOlapData(modelCache, originalDatas, functionName);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 回滚 OLAP数据
     *
     * @param modelCache    模型缓存
     * @param originalDatas 原始数据
     * @param functionName  抵消，反抵消之用
     */
    public void rollBackOlapData(IModelCacheHelper modelCache, Map<Long, List<BGCell>> originalDatas, String functionName) {
        // Writes the cells captured by handleOlapData back into their datasets. functionName is
        // used only in the log.
        long modelId = modelCache.getModelobj().getId();
        try {
            for (Map.Entry<Long, List<BGCell>> entry : originalDatas.entrySet()) {
                Long datasetId = entry.getKey();
                OlapManager.getInstance().saveList(new SaveRequest(modelId, datasetId, entry.getValue()));
            }
        } catch (Exception e) {
            // The operation name is logged before the exception, and the failure is then rethrown
            // as a KDBizException.
            log.error("offset :"+functionName,originalDatas);
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 反抵消和抵消约束
     * 反抵消和抵消都需要对组合键需要对成员都有权限,也就是一个组合值需要对维度所有成员都要有权限，不管成员是用户指定的，还是缺省成员，或者是自定义成员
     */
    public void checkMemberPermission(IModelCacheHelper modelCacheHelper, List<Map<String, String>> olapData, DimMembPermType permType) {
        // Returns without checking anything when the rows, cache or permission type are missing.
        if (olapData == null || olapData.isEmpty() || modelCacheHelper == null || null == permType) {
            return;
        }
        // Dimensions failing the per-dimension check are collected across all datasets and
        // reported together in one exception at the end.
        Set<String> noPermDims = new HashSet<>(16);
        //模型Id
        Long modelId = modelCacheHelper.getModelobj().getId();
        //按照数据集，将转换的数据分组
        Map<String, List<Map<String, String>>> groupByDS = olapData.stream().collect(Collectors.groupingBy(d -> d.get(K_DATASETID)));
        //1.检查单体元素对应的维度都是否具有权限
        for (Map.Entry<String, List<Map<String, String>>> entry : groupByDS.entrySet()) {
            List<Map<String, String>> values = entry.getValue();
            Long datasetId = IDUtils.toLong(entry.getKey());
            //数据集所属业务模型
            Long busmodelid = modelCacheHelper.getBusModelByDataSet(datasetId);
            Map<String, Long> dimensionViews = modelCacheHelper.getViewsByBusModel(busmodelid);
            //数据集所包含的所有维度编码
            Set<String> dimensionNums = modelCacheHelper.getDimensionList(datasetId)
                    .stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            //是否存在维度组
            List<PermDimGroup> dimGroups = DimMembPermHelper.getPermDimGroupWithData(modelId, datasetId);
            // Datasets with dimension groups are checked per member combination; otherwise each
            // dimension's members are checked separately.
            boolean hasDimGroups = !(dimGroups == null || dimGroups.isEmpty());
            //优先依据维度组进行权限判断
            if (hasDimGroups) {
                //按权限类型获取组合权限检查器
                DimMemberPermChecker dimMemberPermChecker = (permType == DimMembPermType.WRITE)
                        ? DimMembPermHelper.getWritePermChecker(modelId, datasetId)
                        : DimMembPermHelper.getReadPermChecker(modelId, datasetId);
                //每个记录判断
                for (Map<String, String> value : values) {
                    //成员组合
                    Map<String, MemberItem> members = new HashMap<>(16);
                    //错误时使用的成员提示
                    List<String> memberMsg = new LinkedList<>();
                    //只关注维度
                    value.forEach((k, v) -> {
                        if (dimensionNums.contains(k)) {
                            //基础数据中的成员
                            Member member = modelCacheHelper.getMember(k, dimensionViews.get(k), v);
                            if (member != null) {
                                members.put(k, new MemberItem(true, member.getId(), member.getNumber()));
                                //提示
                                memberMsg.add(member.getName());
                            }
                        }
                    });
                    //检查组合键权限，用于抵消和反抵消
                    if (!dimMemberPermChecker.check(members)) {
                        throw new KDBizException(ResManager.loadResFormat("当前用户没有维度组合%1的成员%2权限。",
                                "OffsetEntryService_2", "epm-eb-formplugin", memberMsg, permType.getName()));
                    }
                }
            } else {
                //2.其次依据维度-成员，判断是否具有维度成员权限

                //维度-成员
                Map<String, Set<String>> dimMembers = new HashMap<>(16);

                // Gathers the distinct members of each dimension across all rows of the dataset
                // before checking.
                for (Map<String, String> value : values) {
                    value.forEach((k, v) -> {
                        if (dimensionNums.contains(k)) {
                            Set<String> memNumbers = dimMembers.computeIfAbsent(k, f -> new HashSet<>(16));
                            memNumbers.add(v);
                        }
                    });
                }

                //检查每一个维度的成员权限
                for (Map.Entry<String, Set<String>> entry1 : dimMembers.entrySet()) {
                    String dimNumber = entry1.getKey();
                    Long viewId = dimensionViews.get(dimNumber);
                    // A null permitted set skips the check for that dimension.
                    Set<String> permMembNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, busmodelid, viewId, permType, true);
                    //权限判断
                    if (permMembNumbers != null && !permMembNumbers.containsAll(entry1.getValue())) {
                        noPermDims.add(dimNumber);
                    }
                }
            }
        }
        //存在无权限的维度时提示
        if (!noPermDims.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("当前用户没有%1维度的成员%2权限。", "OffsetEntryService_1", "epm-eb-formplugin",
                    noPermDims, permType.getName()));
        }
    }
}
