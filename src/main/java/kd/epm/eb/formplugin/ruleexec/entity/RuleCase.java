/*
 * Builds a serializable rule execution case from a stored case record. The static factory `of`
 * copies the header fields from the record. It can also turn the case's saved execution range into
 * member numbers, through analyzeSelExecRange. It then builds one RuleRow for each selected-rule
 * entry it can resolve, looking each rule up in the business model's local rule cache and falling
 * back to a direct load. analyzeSelExecRange fills two caller-supplied maps keyed by dimension
 * number: one holds every matched member number, the other only leaf members.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;
import java.util.Collections;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

public class RuleCase implements Serializable {

    private static final long serialVersionUID = -7158281633536715516L;

    private Long id;

    private Long modelId;

    private Long bizModelId;

    private Long dataSetId;

    private String caseNumber;

    private String caseName;

    private CaseUpdateStatusEnum status;


    /**
     * Holds one row per selected rule that could be resolved, in the order of the selectruleentity
     * entries; `of` always sets a LinkedList here, possibly empty.
     */
    private List<RuleRow> rowList;

    private Boolean allowDisable;

    private String type;


    /**
     * Maps dimension number to resolved member numbers; stays null when no range record exists,
     * needExecRuleRange is false, or the stored range JSON is empty.
     */
    private Map<String, Set<String>> selExecRange;

    /**
     * Same keys as selExecRange, but each set keeps only members whose isLeaf is true.
     */
    private Map<String, Set<String>> selLeafExecRange;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public CaseUpdateStatusEnum getStatus() {
        return status;
    }

    public void setStatus(CaseUpdateStatusEnum status) {
        this.status = status;
    }


    public List<RuleRow> getRowList() {
        return rowList;
    }

    public void setRowList(List<RuleRow> rowList) {
        this.rowList = rowList;
    }

    public Boolean getAllowDisable() {
        return allowDisable;
    }

    public void setAllowDisable(Boolean allowDisable) {
        this.allowDisable = allowDisable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The range record is queried even when needExecRuleRange is false; the flag only decides
     * whether it is parsed and resolved, which is the step that builds the model, property and
     * variable caches.
     */
    public static RuleCase of(DynamicObject doj, boolean needExecRuleRange) {
        RuleCase ruleCase = new RuleCase();
        long caseId = doj.getLong("id");
        ruleCase.setId(caseId);
        ruleCase.setModelId(doj.getLong("model.id"));
        ruleCase.setBizModelId(doj.getLong("bizmodel.id"));
        ruleCase.setDataSetId(doj.getLong("dataset.id"));
        ruleCase.setCaseNumber(doj.getString("number"));
        ruleCase.setCaseName(doj.getString("name"));
        ruleCase.setStatus(CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")));
        ruleCase.setAllowDisable(doj.getBoolean("allowdisable"));
        ruleCase.setType(doj.getString("type"));

        // Matches range records whose ruleexeccaseids field contains this case id; when several
        // match, only the first returned record is used.
        DynamicObject[] ruleCaseSelRanges = BusinessDataServiceHelper.load("eb_rulecaseexecrange", "execrange",
                new QFilter("ruleexeccaseids.fbasedataid_id", "=", caseId).toArray());

        if (ruleCaseSelRanges != null && ruleCaseSelRanges.length > 0 && needExecRuleRange) {
            DynamicObject execRange = ruleCaseSelRanges[0];
            String execRangeStr = execRange.getString("execrange");
            if (StringUtils.isNotEmpty(execRangeStr)) {
                Map<String, List<MemberCondition>> memberListMap = JsonUtils.readValue(execRangeStr,
                        new TypeReference<Map<String, List<MemberCondition>>>() {
                        });
                // These caches and the RULE-process variable values are fetched only on this path,
                // since only range resolution needs them.
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleCase.getModelId());
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleCase.getModelId());
                Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), ruleCase.getModelId());

                Map<String, Set<String>> selExecRange = new HashMap<>();
                Map<String, Set<String>> selLeafExecRange = new HashMap<>();
                // The two new maps are filled in place by analyzeSelExecRange and then attached to
                // the case, so a parsed but empty condition map still leaves both fields as empty,
                // non-null maps.
                analyzeSelExecRange(modelCache, memberListMap, memberPropCache, varValues, selExecRange, selLeafExecRange);
                ruleCase.setSelExecRange(selExecRange);
                ruleCase.setSelLeafExecRange(selLeafExecRange);
            }
        }

        LinkedList<RuleRow> rowList = new LinkedList<>();
        DynamicObjectCollection dojColl = doj.getDynamicObjectCollection("selectruleentity");
        // With no entries, no rule cache is touched and the case gets an empty row list.
        if (!dojColl.isEmpty()) {
            RuleCacheContext ruleCacheContext = RuleCacheService.getInstance().listRuleFromLocalCache(ruleCase.getBizModelId());
            List<RuleDto> ruleDtoList = ruleCacheContext.getRuleDtoList();
            // Collectors.toMap throws IllegalStateException if two cached rules share an id.
            Map<Long, RuleDto> ruleDtoMap = ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, v -> v));
            for (DynamicObject childDoj : dojColl) {
                long ruleId = childDoj.getLong("rulename.id");
                RuleDto ruleDto = ruleDtoMap.get(ruleId);
                // Not in the local cache: load the rule directly when the case has no pending update
                if (ruleDto == null && CaseUpdateStatusEnum.NONE == ruleCase.getStatus()) {
                    // The lookup passes null as the second filter with a single-id list, and takes
                    // the first result if any.
                    List<RuleDto> list = RuleService.getInstance().listRule(ruleCase.getBizModelId(), null, Collections.singletonList(ruleId));
                    if (list.size() > 0) {
                        ruleDto = list.get(0);
                    }
                }

                // Rules found neither in the cache nor by the fallback are skipped without error,
                // so rowList can be shorter than the entry collection.
                if (ruleDto == null) {
                    continue;
                }

                RuleRow row = new RuleRow(ruleDto);
                // Starts as an empty map so each row's exec range is non-null even when rangejson
                // is blank.
                Map<String, List<MemberCondition>> memberListMap = new HashMap<>();
                String rangeJson = childDoj.getString("rangejson");
                if (StringUtils.isNotEmpty(rangeJson)) {
                    memberListMap = JsonUtils.readValue(rangeJson, new TypeReference<Map<String, List<MemberCondition>>>() {
                    });
                }
                row.setExecRange(memberListMap);
                rowList.add(row);
            }
        }

        ruleCase.setRowList(rowList);
        return ruleCase;
    }


    public Map<String, Set<String>> getSelExecRange() {
        return selExecRange;
    }

    public void setSelExecRange(Map<String, Set<String>> selExecRange) {
        this.selExecRange = selExecRange;
    }

    public Map<String, Set<String>> getSelLeafExecRange() {
        return selLeafExecRange;
    }

    public void setSelLeafExecRange(Map<String, Set<String>> selLeafExecRange) {
        this.selLeafExecRange = selLeafExecRange;
    }

    /**
     * Resolves member conditions per dimension into member-number sets; if selExecMemberCondition
     * is null, both output maps are left untouched. For each dimension, fresh sets replace any
     * earlier entry under that key in both maps. Every condition's resolved members are then added
     * to those sets. Example: if a condition's lookup returns members A (not a leaf) and B and C
     * (leaves), the dimension maps to {A, B, C} in selExecRange and to {B, C} in selLeafExecRange.
     * Variable conditions throw KDBizException when varValues has no BudgetPeriod entry.
     */
    public static void analyzeSelExecRange(IModelCacheHelper modelCache, Map<String, List<MemberCondition>> selExecMemberCondition, MemberPropCache memberPropCache, Map<String, Map<String, Set<String>>> varValues,
                                           Map<String, Set<String>> selExecRange, Map<String, Set<String>> selLeafExecRange) {
        // Used only when resolving variable conditions through ReportVarUtil.
        Long modelId = modelCache.getModelobj().getId();
        if (selExecMemberCondition != null) {
            for (Map.Entry<String, List<MemberCondition>> entry : selExecMemberCondition.entrySet()) {
                String dimensionNum = entry.getKey();
                List<MemberCondition> memberList = entry.getValue();
                HashSet<String> dimRef = new HashSet<>();
                HashSet<String> leafDimRef = new HashSet<>();

                // Sets are registered before filling, so a dimension whose condition list is empty
                // still appears, with empty sets.
                selExecRange.put(dimensionNum, dimRef);
                selLeafExecRange.put(dimensionNum, leafDimRef);

                for (MemberCondition memberCondition : memberList) {
                    Long viewId = IDUtils.toLong(memberCondition.getViewId());
                    // Property conditions select members by custom property value: longnumber
                    // locates the value within this dimension, and the members holding it in the
                    // given view are collected.
                    if (memberCondition.isProp()) {
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNum, memberCondition.getLongnumber());
                        List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);
                        Set<String> memberRef = propMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                        Set<String> leafMemberRef = propMemberList.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                        leafDimRef.addAll(leafMemberRef);
                    } else {
                        // Variable conditions are expanded through varValues into real member
                        // numbers before the member lookup.
                        if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNum)) {
                            // The check and the resolution both use the BudgetPeriod key,
                            // whichever dimension is being processed.
                            if (varValues != null && varValues.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                                String msg = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。", "RuleRangeJsAction_1", "epm-eb-formplugin");
                                // msg is a two-placeholder message template handed to the resolver
                                // along with the variable number.
                                Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelId, memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), varValues, msg);
                                for (String memberNumber : memberNumbers) {
                                    String range = memberCondition.getRange();
                                    // Integer.parseInt throws NumberFormatException when range is
                                    // null or not numeric; the same holds for plain conditions
                                    // below.
                                    List<Member> member = modelCache.getMember(dimensionNum, viewId, memberNumber, Integer.parseInt(range));
                                    Set<String> memberRef = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                                    Set<String> leafMemberRef = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                                    dimRef.addAll(memberRef);
                                    leafDimRef.addAll(leafMemberRef);
                                }
                            } else {
                                throw new KDBizException(ResManager.loadKDString("请在规则列表中为变量赋值。", "RuleJsUtils_0", "epm-eb-formplugin"));
                            }
                        } else {
                            // Plain member condition: the member number and range code go straight
                            // to the model cache lookup.
                            String number = memberCondition.getNumber();
                            String range = memberCondition.getRange();
                            List<Member> member = modelCache.getMember(dimensionNum, viewId, number, Integer.parseInt(range));
                            Set<String> memberRef = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            Set<String> leafMemberRef = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                            dimRef.addAll(memberRef);
                            leafDimRef.addAll(leafMemberRef);
                        }
                    }
                }
            }
        }
    }

}
