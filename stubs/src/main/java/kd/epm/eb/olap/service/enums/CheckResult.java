// Stand-in for the OLAP engine's verdict on a rule: computed in the store (OlapCalc) or by the algo engine (AlgoCalc).
package kd.epm.eb.olap.service.enums;

public enum CheckResult {
    OlapCalc, AlgoCalc
}
