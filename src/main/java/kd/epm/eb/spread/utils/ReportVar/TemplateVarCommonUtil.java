/*
 * Checks whether a member number in a dimension is a variable; any other dimension, or a null
 * number, gives false.
 */
package kd.epm.eb.spread.utils.ReportVar;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class TemplateVarCommonUtil {

    /** 变量成员：期间维度以 $ 开头的编码，如 $CurrentPeriod；取值见 ReportVarUtil */
    public static boolean checkIsVar(String memberNumber, String dimNumber) {
        return SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && memberNumber != null && memberNumber.startsWith("$");
    }
}
