/*
 * Mutable request bean for batch member authorisation, carrying the model number, the model id and
 * the nested grant map.
 */
package kd.epm.eb.common.permission;

import java.util.List;
import java.util.Map;

/**
 * 维度成员批量授权请求：体系编码，和 授权维度 -> "user"/"group" -> 用户或用户组编码 -> 授权组合。
 */
public class DimPermBatchRequest {

    private String modelNumber;
    /**
     * Set separately from the model number; nothing in this bean keeps the two consistent.
     */
    private Long modelId;
    private Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> getPermMap() {
        return permMap;
    }

    public void setPermMap(Map<String, Map<String, Map<String, List<DimPermPojo[]>>>> permMap) {
        this.permMap = permMap;
    }
}
