/*
 * Answers whether the user may write a member of a dimension within a view.
 */
package kd.epm.eb.common.permission;

/**
 * 一个用户在业务模型中的维度成员权限
 */
public interface IMemberPermCache {

    boolean hasWritePerm(String dimNumber, String memberNumber, Long viewId);
}
