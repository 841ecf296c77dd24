/*
 * Checks how EntryColumn sorts a template's columns for entry entryentity2. The sorted order is a
 * leading bill-number column, base-data columns as row dimensions, and decimal columns as measures
 * titled with (驳回). These are followed by the remaining columns, then an adjustment copy of each
 * measure and a status column at the end.
 */
package kd.epm.eb.formplugin.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

class EntryColumnTest {

    /**
     * A column with key, title, base entity and data type set; every other field keeps its
     * default.
     */
    private static BaseColumn column(String key, String title, String baseEntityId, String dataType) {
        BaseColumn column = new BaseColumn();
        column.setKey(key);
        column.setTitle(title);
        column.setBaseEntityId(baseEntityId);
        column.setDataType(dataType);
        return column;
    }

    /**
     * Renders columns as key:title joined by commas, so each group compares as one string.
     */
    private static String of(List<BaseColumn> columns) {
        return columns.stream().map(c -> c.getKey() + ":" + c.getTitle()).collect(Collectors.joining(","));
    }

    @Test
    void rejectBillLogColumnsComeInGroups() {
        BaseColumn amount = column("h_amount", "金额", "", BaseColumn.TYPE_DECIMAL);
        // The input includes h_org_text, h_rejectstatus2 and h_busplan2 and holds the amount
        // column twice; the assertions find none of those three in any group and the amount only
        // once.
        List<BaseColumn> columns = Arrays.asList(column("h_org", "组织", "bos_org", ""), amount,
                column("h_remark", "说明", "", "text"), column("h_org_text", "组织名", "", "text"),
                column("h_rejectstatus2", "驳回状态", "", "text"), column("h_busplan2", "业务计划", "", "text"),
                column("h_qty", "数量", "", BaseColumn.TYPE_DECIMAL), amount);

        EntryColumn entryColumn = new EntryColumn(columns, "费用申请", "entryentity2");

        assertEquals("h_bhnumber2:驳回调整单号", of(entryColumn.getBeginFixCols()));
        assertEquals("h_org:组织", of(entryColumn.getRowDimCols()));
        assertEquals("h_amount:金额(驳回),h_qty:数量(驳回)", of(entryColumn.getMeasureCols()));
        assertEquals("h_remark:说明", of(entryColumn.getOtherCols()));
        // Adjustment keys append _reject_adj2 to the measure key, and the titles replace (驳回) with
        // (调整).
        assertEquals("h_amount_reject_adj2:金额(调整),h_qty_reject_adj2:数量(调整),h_status2:状态", of(entryColumn.getEndFixCols()));
        assertEquals("h_bhnumber2,h_org,h_amount,h_qty,h_remark,h_amount_reject_adj2,h_qty_reject_adj2,h_status2",
                entryColumn.getAllCols().stream().map(BaseColumn::getKey).collect(Collectors.joining(",")));
        assertEquals("费用申请", entryColumn.getTemplateName());
    }
}
