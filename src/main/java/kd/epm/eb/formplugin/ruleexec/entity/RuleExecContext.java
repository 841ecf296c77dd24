/*
 * Carries the shared state for one rule execution run. The model cache, view map, member property
 * cache, variable values, data lock checker, execution config and offSuccessorMap are fixed at
 * construction. The push flag, the selected execution ranges and the template model map can be
 * changed afterwards through setters.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;

public class RuleExecContext {

    private final IModelCacheHelper modelCache;
    private final Map<String, Long> viewMap;
    private final MemberPropCache memberPropCache;
    private final Map<String, Map<String, Set<String>>> varValues;
    private final IDataLockChecker checker;
    private final ExecuteRuleConfig execConfig;

    /**
     * Set once by the constructor and handed out as the same instance, so callers share one map.
     */
    private final Map<String, Set<String>> offSuccessorMap;

    /**
     * Defaults to false until setPushRuleExecution is called.
     */
    private boolean pushRuleExecution;
    /**
     * Uses the same dimension-to-member-numbers shape as RuleCase's range fields; null until set.
     */
    private Map<String, Set<String>> selExecRange;
    private Map<String, Set<String>> selLeafExecRange;

    /**
     * Starts as an empty map keyed by Long id; the getter returns the live map so callers can add
     * entries, while the setter replaces the instance instead of merging into it.
     */
    private Map<Long, TemplateMemberModel> templateModelMap = new HashMap<>(16);

    public RuleExecContext(IModelCacheHelper modelCache, Map<String, Long> viewMap, MemberPropCache memberPropCache,
                           Map<String, Map<String, Set<String>>> varValues,
                           IDataLockChecker checker, ExecuteRuleConfig execConfig, Map<String, Set<String>> offSuccessorMap) {
        this.modelCache = modelCache;
        this.viewMap = viewMap;
        this.memberPropCache = memberPropCache;
        this.varValues = varValues;
        this.checker = checker;
        this.execConfig = execConfig;
        this.offSuccessorMap = offSuccessorMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public IDataLockChecker getChecker() {
        return checker;
    }

    public Map<String, Map<String, Set<String>>> getVarValues() {
        return varValues;
    }

    public ExecuteRuleConfig getExecConfig() {
        return execConfig;
    }

    public Map<String, Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }

    public void setPushRuleExecution(boolean pushRuleExecution) {
        this.pushRuleExecution = pushRuleExecution;
    }

    public boolean isPushRuleExecution() {
        return pushRuleExecution;
    }

    public Map<Long, TemplateMemberModel> getTemplateModelMap() {
        return templateModelMap;
    }

    public void setTemplateModelMap(Map<Long, TemplateMemberModel> templateModelMap) {
        this.templateModelMap = templateModelMap;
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
}
