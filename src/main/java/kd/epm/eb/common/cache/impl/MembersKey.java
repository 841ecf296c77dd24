/*
 * Wraps member numbers as a map key that compares them element by element in order, so the same
 * numbers in a different order form a different key. toString joins them with !, so A and B give
 * A!B.
 */
package kd.epm.eb.common.cache.impl;

import java.util.Arrays;

/**
 * 多维数据的单元格键：按数据集维度次序的成员编码
 */
public class MembersKey {

    private final String[] members;

    public MembersKey(String... members) {
        this.members = members;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(members, ((MembersKey) o).members);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(members);
    }

    @Override
    public String toString() {
        return String.join("!", members);
    }
}
