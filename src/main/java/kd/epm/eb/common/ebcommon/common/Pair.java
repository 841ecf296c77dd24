/*
 * Holds two values in public final fields p1 and p2; it has no equals or hashCode, so pairs
 * compare by identity.
 */
package kd.epm.eb.common.ebcommon.common;

/**
 * 二元组
 */
public class Pair<A, B> {

    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
