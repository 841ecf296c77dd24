/*
 * Finds which of a request's members have data in the model's multidimensional cubes, optionally
 * only in the datasets of the given business models.
 */
package kd.epm.eb.business.quote;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.service.CubeStore;

/**
 * 成员在多维库（Shrek）中是否有数据
 */
public class QuoteShrekDataCheck {

    public static QuoteShrekDataCheck get() {
        return new QuoteShrekDataCheck();
    }

    /** 有数据的成员；有业务模型时只看其数据集，否则看体系的全部数据集 */
    public Set<Long> checkQuote(CheckQuote checkQuote) {
        Set<Long> quoted = new LinkedHashSet<>();
        Dimension dimension = ModelCacheContext.getOrCreate(checkQuote.getModelId()).getDimension(checkQuote.getDimensionId());
        // An unknown dimension or an empty member set gives an empty result without touching any
        // cube.
        if (dimension == null || CollectionUtils.isEmpty(checkQuote.getMemberIds())) {
            return quoted;
        }
        // Null here means no dataset limit, so every cube of the model is checked.
        Collection<Long> datasetIds = CollectionUtils.isEmpty(checkQuote.getBusModelIds()) ? null
                : DatasetServiceHelper.getDataSetIdByBusModelIds(checkQuote.getBusModelIds());
        for (CubeStore.Cube cube : CubeStore.ofModel(checkQuote.getModelId())) {
            if (datasetIds != null && !datasetIds.contains(cube.getDatasetId())) {
                continue;
            }
            for (Long memberId : checkQuote.getMemberIds()) {
                Member member = dimension.getStructOfMember(memberId);
                // Members are found by id in the dimension structure; ids not found are skipped.
                // Each member is checked in every cube, and the set keeps it once even when
                // several cubes hold data.
                if (member != null && cube.hasData(dimension.getNumber(), Collections.singleton(member.getNumber()))) {
                    quoted.add(memberId);
                }
            }
        }
        return quoted;
    }
}
