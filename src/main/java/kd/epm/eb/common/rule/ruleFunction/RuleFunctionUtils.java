/*
 * Filters dimension member sets for rule functions by dropping the budget-control members of the
 * ChangeType dimension.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class RuleFunctionUtils {

    /** 变动类型维度中预算控制的占用、执行成员 */
    private static final List<String> CT_CONTROL_MEMBERS = Arrays.asList("Occupation", "Execute");

    /** 去掉变动类型维度的占用、执行成员（就地修改） */
    public static void removeCtControlMem(String dimNumber, Set<String> members) {
        // Sets for any other dimension are left unchanged, and the set passed in must be
        // modifiable.
        if ("ChangeType".equals(dimNumber)) {
            members.removeAll(CT_CONTROL_MEMBERS);
        }
    }
}
