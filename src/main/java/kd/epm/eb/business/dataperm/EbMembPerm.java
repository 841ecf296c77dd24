package kd.epm.eb.business.dataperm;

/**
 * 成员数据权限：实现它的插件按维度成员权限取数。
 */
public interface EbMembPerm {
}
