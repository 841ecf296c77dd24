// Stand-in for the OLAP engine's calculation in the store: each rule's right side is computed for every cell of the
// range (a member reference reads the cell with those members put in), saved to the cube of CubeStore; the cells
// whose value changed are returned.
package kd.epm.eb.olap.service.biztemplate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.CubeStore;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

public class CalcBizTemplate {

    private boolean returnChangeData;

    public static CalcBizTemplate newInstance() {
        return new CalcBizTemplate();
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    public List<BGCell> doService(AlgoCalcRequest request) {
        List<BGCell> changed = calc(request);
        return returnChangeData ? changed : null;
    }

    public static List<BGCell> calc(AlgoCalcRequest request) {
        CubeStore.Cube cube = CubeStore.getOrCreate(request.getModelId(), request.getDataSetId(),
                Arrays.asList(ModelCacheContext.getOrCreate(request.getModelId()).getDimensionNums(request.getDataSetId())));
        List<String> dims = cube.getDimensions();
        List<BGCell> changed = new ArrayList<>();
        for (RuleDto rule : request.getRules()) {
            Parse2RPN parse2RPN = new Parse2RPN(rule.getFormulaString());
            parse2RPN.parse();
            IExpress right = ((BinaryExpr) parse2RPN.getExpr()).getRight();
            for (BGCell cell : OlapManager.getInstance().queryList(new QueryRequest(request.getModelId(), request.getDataSetId(), request.getRange()))) {
                if (!related(request, cell)) {
                    continue;
                }
                List<String> tuple = new ArrayList<>(cell.getMembers().values());
                BigDecimal value = right.calc(ref -> {
                    List<String> read = new ArrayList<>(tuple);
                    ref.forEach((dim, member) -> read.set(dims.indexOf(dim), member));
                    return ConvertUtils.toDecimal(cube.get(read));
                });
                BigDecimal old = ConvertUtils.toDecimal(cube.get(tuple));
                if (value == null ? old != null : old == null || value.compareTo(old) != 0) {
                    cube.put(tuple, value);
                    changed.add(new BGCell(cell.getMembers(), value));
                }
            }
        }
        return changed;
    }

    private static boolean related(AlgoCalcRequest request, BGCell cell) {
        List<String> relDims = request.getRowMemberRelDims();
        if (relDims == null || request.getRowMemberRelList() == null) {
            return true;
        }
        Map<String, String> members = cell.getMembers();
        String[] combination = relDims.stream().map(members::get).toArray(String[]::new);
        return request.getRowMemberRelList().stream().anyMatch(r -> Arrays.equals(r, combination));
    }
}
