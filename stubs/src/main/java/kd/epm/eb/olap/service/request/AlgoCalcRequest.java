// Stand-in for the OLAP engine's calculation request: rules to compute over a member range of a dataset.
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class AlgoCalcRequest {

    private final Long modelId;
    private final Long dataSetId;
    private final Map<String, Set<String>> range;
    private final List<RuleDto> rules;
    private List<String> rowMemberRelDims;
    private List<String[]> rowMemberRelList;

    public AlgoCalcRequest(Long modelId, Long dataSetId, Map<String, Set<String>> range, List<RuleDto> rules) {
        this.modelId = modelId;
        this.dataSetId = dataSetId;
        this.range = range;
        this.rules = rules;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public Map<String, Set<String>> getRange() {
        return range;
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    /** Only these member combinations of these dimensions are computed (both null: all). */
    public void setRowMemberRelDims(List<String> rowMemberRelDims) {
        this.rowMemberRelDims = rowMemberRelDims;
    }

    public void setRowMemberRelList(List<String[]> rowMemberRelList) {
        this.rowMemberRelList = rowMemberRelList;
    }

    public List<String> getRowMemberRelDims() {
        return rowMemberRelDims;
    }

    public List<String[]> getRowMemberRelList() {
        return rowMemberRelList;
    }
}
