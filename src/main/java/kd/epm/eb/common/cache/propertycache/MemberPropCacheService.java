package kd.epm.eb.common.cache.propertycache;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

public class MemberPropCacheService {

    /** 体系的成员属性缓存，按当前数据建立 */
    public static MemberPropCache getOrCreate(Long modelId) {
        return new MemberPropCache(modelId);
    }
}
