// Stand-in for the OLAP engine's range optimiser: templates hold no member ranges here, so a rule used by a template
// keeps its range; the entity optimisation keeps the entities that hold data in the cube of CubeStore.
package kd.epm.eb.olap.impl.utils.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.CubeStore;

public class RuleOptimizeUtil {

    public static List<Map<String, Set<String>>> getTemplateOptMap(Map<Long, Set<Long>> templateMap, RuleDto ruleDto, Map<String, Set<String>> range,
                                                                   Map<Long, TemplateMemberModel> templateModelMap, IModelCacheHelper modelCache) {
        return templateMap.getOrDefault(ruleDto.getId(), Collections.emptySet()).isEmpty() ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(range));
    }

    public static List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> getTemplateRowRelation(Map<Long, Set<Long>> templateMap, RuleDto ruleDto,
            Map<String, Set<String>> range, Object param, Map<Long, TemplateMemberModel> templateModelMap, IModelCacheHelper modelCache) {
        return getTemplateOptMap(templateMap, ruleDto, range, templateModelMap, modelCache).stream().map(r -> Triple.of(r, (List<String>) null, (List<String[]>) null))
                .collect(Collectors.toList());
    }

    public static Map<String, Set<String>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId, Map<String, Set<String>> range, RuleDto ruleDto,
                                                            int maxExecuteTime, Object param) {
        CubeStore.Cube cube = CubeStore.get(modelCache.getModelobj().getId(), dataSetId);
        String entity = SysDimensionEnum.Entity.getNumber();
        if (cube == null || !range.containsKey(entity)) {
            return range;
        }
        Set<String> used = range.get(entity).stream().filter(e -> cube.hasData(entity, Collections.singleton(e))).collect(Collectors.toSet());
        Map<String, Set<String>> opt = new HashMap<>(range);
        opt.put(entity, used);
        return used.isEmpty() ? new HashMap<>() : opt;
    }
}
