// Stand-in for the OLAP engine's query request: a model, a dataset and a member set per dimension.
package kd.epm.eb.olap.service.request;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QueryRequest {

    private final Long modelId;
    private final Long datasetId;
    private final Map<String, Set<String>> members;
    private Map<String, Long> viewMap = new HashMap<>();

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> members) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.members = members;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getMembers() {
        return members;
    }

    /** dimension number -> view id, the view the member numbers are read in */
    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }
}
