package kd.epm.eb.common.constant;

/**
 * 预算后台任务的常量
 */
public interface BgTaskExecuteConstant {
}
