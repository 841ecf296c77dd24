// Stand-in for the algo engine's leaf feature of a rule: whether its left side holds non-leaf members.
package kd.epm.eb.algo.olap;

public enum LeafFeature {
    LEAF, NOTLEAF
}
