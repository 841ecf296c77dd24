package kd.epm.eb.formplugin;

/**
 * EB 插件的公共方法（体系、应用、业务对象、操作日志由插件自身给出）；报表插件 ReportFormPlugin 实现它。
 */
public interface CommonMethod {
}
