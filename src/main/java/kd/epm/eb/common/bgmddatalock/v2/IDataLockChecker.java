package kd.epm.eb.common.bgmddatalock.v2;

/**
 * 业务模型的数据锁定检查器
 */
public interface IDataLockChecker {
}
