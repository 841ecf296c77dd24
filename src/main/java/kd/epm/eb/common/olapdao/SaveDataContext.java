/*
 * Wraps the audit event of one multidimensional data save, fixed when the context is built.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * 多维数据保存的审计上下文
 */
public class SaveDataContext {

    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }
}
