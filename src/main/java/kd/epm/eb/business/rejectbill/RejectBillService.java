/*
 * Stateless singleton with helpers for reject adjustment bills.
 */
package kd.epm.eb.business.rejectbill;

import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

/**
 * 驳回调整单
 */
public class RejectBillService {

    private static final RejectBillService INSTANCE = new RejectBillService();

    public static RejectBillService getInstance() {
        return INSTANCE;
    }

    /**
     * 是否数值（度量）列
     */
    public boolean isBigDecimalCol(BaseColumn column) {
        // The constant is on the left, so a null data type gives false rather than an exception.
        return BaseColumn.TYPE_DECIMAL.equals(column.getDataType());
    }
}
