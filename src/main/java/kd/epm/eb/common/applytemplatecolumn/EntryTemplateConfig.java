/*
 * Serializable entry template configuration; it holds no fields.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

/**
 * 分录模板的配置（驳回调整单日志的分录页签所带）
 */
public class EntryTemplateConfig implements Serializable {

    private static final long serialVersionUID = 1L;
}
