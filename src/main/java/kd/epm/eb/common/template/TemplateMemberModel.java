package kd.epm.eb.common.template;

/**
 * 模板的成员模型（规则按模板范围优化时的缓存值）
 */
public class TemplateMemberModel {
}
