// Stand-in for the OLAP engine's paging of a calculation range: by entity, by Cartesian size, and the member
// combinations that hold data in the cube of CubeStore.
package kd.epm.eb.olap.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.CubeStore;

public class PageUtil {

    /** The range, the dimensions other than Metric, and their member combinations that hold a value in the range. */
    public static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getOlapRelationPage(Map<String, Set<String>> range, RuleDto ruleDto,
                                                                                                     IModelCacheHelper modelCache, int maxExecuteTime) {
        CubeStore.Cube cube = CubeStore.get(modelCache.getModelobj().getId(), ruleDto.getDataSetId());
        List<String> dims = range.keySet().stream().filter(d -> !SysDimensionEnum.Metric.getNumber().equals(d)).collect(Collectors.toList());
        Set<List<String>> combinations = new HashSet<>();
        if (cube != null) {
            List<String> cubeDims = cube.getDimensions();
            cube.getCells().keySet().stream()
                    .filter(t -> cube.inRange(t, range))
                    .forEach(t -> combinations.add(dims.stream().map(d -> t.get(cubeDims.indexOf(d))).collect(Collectors.toList())));
        }
        return Triple.of(range, dims, combinations.stream().map(c -> c.toArray(new String[0])).collect(Collectors.toList()));
    }

    /** The Entity members split into pageCount pages. */
    public static List<Map<String, Set<String>>> getPageByOrg(Map<String, Set<String>> range, int pageCount) {
        List<String> entities = new ArrayList<>(range.getOrDefault(SysDimensionEnum.Entity.getNumber(), new HashSet<>()));
        int size = Math.max(1, (entities.size() + Math.max(1, pageCount) - 1) / Math.max(1, pageCount));
        List<Map<String, Set<String>>> pages = new ArrayList<>();
        for (int i = 0; i < entities.size(); i += size) {
            Map<String, Set<String>> page = new HashMap<>(range);
            page.put(SysDimensionEnum.Entity.getNumber(), new HashSet<>(entities.subList(i, Math.min(entities.size(), i + size))));
            pages.add(page);
        }
        return pages.isEmpty() ? new ArrayList<>(Arrays.asList(range)) : pages;
    }

    /** Pages of at most pageSize cells, halving the largest dimension other than BudgetPeriod. */
    public static Iterator<Map<String, Set<String>>> getPageMapExcludeBpIterator(Map<String, Set<String>> range, int pageSize) {
        List<Map<String, Set<String>>> pages = new ArrayList<>();
        split(range, BigInteger.valueOf(pageSize), pages);
        return pages.iterator();
    }

    private static void split(Map<String, Set<String>> range, BigInteger pageSize, List<Map<String, Set<String>>> pages) {
        String largest = range.entrySet().stream().filter(e -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(e.getKey()) && e.getValue().size() > 1)
                .max((a, b) -> a.getValue().size() - b.getValue().size()).map(Map.Entry::getKey).orElse(null);
        if (largest == null || MapUtils.calcDescartes(range).compareTo(pageSize) <= 0) {
            pages.add(range);
            return;
        }
        List<String> members = new ArrayList<>(range.get(largest));
        for (List<String> half : Arrays.asList(members.subList(0, members.size() / 2), members.subList(members.size() / 2, members.size()))) {
            Map<String, Set<String>> page = new HashMap<>(range);
            page.put(largest, new HashSet<>(half));
            split(page, pageSize, pages);
        }
    }
}
