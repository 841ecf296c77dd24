package kd.epm.eb.common.cache.propertycache;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * 成员自定义属性缓存：每次取用时按体系读入
 */
public class MemberPropCacheService {

    public static MemberPropCache getOrCreate(Long modelId) {
        return new MemberPropCache(modelId);
    }
}
