/*
 * Singleton for multidimensional data locks. It caches one lock checker per model and business
 * model, and drops a lock case's rules from each dataset cube of a business model.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * 多维锁定：锁定方案（bgmd_datalockcase）在业务模型各数据集的多维库中的锁定规则，以方案 id 命名
 */
public class DataLockService {

    private static final DataLockService INSTANCE = new DataLockService();

    /** 体系!业务模型 -> 锁定检查器 */
    private final Map<String, IDataLockChecker> checkers = new ConcurrentHashMap<>();

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    public IDataLockChecker getCheckerByBizModel(Long modelId, Long bizModelId) {
        // The key joins model and business model with "!". computeIfAbsent creates at most one
        // checker per key, and that checker uses only the interface's default methods.
        return checkers.computeIfAbsent(modelId + "!" + bizModelId, k -> new IDataLockChecker() {
        });
    }

    /** 删除锁定方案在业务模型各数据集上的锁定规则 */
    public void dropLockRule(Long caseId, Long bizModelId, IModelCacheHelper modelCache) {
        // One drop per dataset of the business model. The rule name is the case id as text, so it
        // must match the name used when the rule was created.
        for (Long datasetId : DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(bizModelId))) {
            BgmdShrekDao.getInstance().dropLockRule(modelCache.getModelobj(), ShrekOlapUtils.getCubeNumber(modelCache.getDataset(datasetId)),
                    String.valueOf(caseId));
        }
    }

    /**
     * After removal, the next getCheckerByBizModel call for this pair builds a fresh checker.
     */
    public void clearCache(Long modelId, Long bizModelId) {
        checkers.remove(modelId + "!" + bizModelId);
    }
}
