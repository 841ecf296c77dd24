/*
 * Counts the member combinations across dimensions.
 */
package kd.epm.eb.common.utils;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

public class MapUtils {

    /** 各维度成员数之积（笛卡尔积） */
    public static BigInteger calcDescartes(Map<String, Set<String>> memberMap) {
        // BigInteger can't overflow. An empty map gives 1, any empty set gives 0, and sets of 3
        // and 4 members give 12.
        BigInteger result = BigInteger.ONE;
        for (Set<String> members : memberMap.values()) {
            result = result.multiply(BigInteger.valueOf(members.size()));
        }
        return result;
    }
}
