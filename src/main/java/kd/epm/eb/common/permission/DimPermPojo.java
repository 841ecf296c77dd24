package kd.epm.eb.common.permission;

/**
 * 批量授权接口的一个授权项：维度组合中一个维度的成员或属性（数组即一个组合）。
 */
public class DimPermPojo {
}
