// Stand-in for the OLAP engine's algo calculation: computes the rules over the range the plain way (as the store
// does, CalcBizTemplate), saves and returns the changed cells.
package kd.epm.eb.olap.service;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

public class OlapCommService {

    private static final OlapCommService INSTANCE = new OlapCommService();

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    public List<BGCell> calcAndSave(AlgoCalcRequest request) {
        return CalcBizTemplate.calc(request);
    }
}
