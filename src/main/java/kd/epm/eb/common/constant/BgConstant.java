/*
 * Bounds numeric cells to plus or minus eighteen nines, which allows at most 18 integer digits.
 */
package kd.epm.eb.common.constant;

import java.math.BigDecimal;

/**
 * 预算数据的常量：数值单元格的取值范围（不超过 18 位整数）
 */
public class BgConstant {

    public static final BigDecimal MAX_VALUE = new BigDecimal("999999999999999999");

    public static final BigDecimal MIN_VALUE = MAX_VALUE.negate();
}
