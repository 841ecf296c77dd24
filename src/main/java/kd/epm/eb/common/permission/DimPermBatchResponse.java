/*
 * Collects base validation messages in insertion order, dropping duplicates, through the live set
 * the getter returns.
 */
package kd.epm.eb.common.permission;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 维度成员批量授权结果：基础校验的错误信息。
 */
public class DimPermBatchResponse {

    private final Set<String> baseErrorMsg = new LinkedHashSet<>(16);

    public Set<String> getBaseErrorMsg() {
        return baseErrorMsg;
    }
}
