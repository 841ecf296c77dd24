/*
 * Exposes the PartitionInfo that holds a dynamic table's start cell.
 */
package kd.epm.eb.spread.template.partition;

/**
 * 动态模板的行列设置
 */
public interface IPartitionSetting {

    PartitionInfo getPartitionInfo();
}
