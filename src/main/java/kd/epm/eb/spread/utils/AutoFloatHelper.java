/*
 * Expands float ranges of a fixed template's data areas into one row per member combination. Each
 * row's dimension cells are written into the area's data sheet and, when asked, into the spread
 * control. autoFloatByMember reuses the template's blank float rows below each range's row and
 * inserts more through insertRows. insertRows shifts the areas lying wholly below the insertion,
 * grows the areas that span it, then grows the target area and the spread control.
 * setValueIntoSpreadManager builds a one-dimension FloatRows from imported members and runs it
 * through the same path.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 浮动行的展开：浮动范围所在的行放第一个成员组合，其余组合放在模板中浮动区域的其余行（浮动格）、不够时插在其下，浮动维度的成员格为浮动格；
 * 插入的行使下方的区域与表格下移，旁边跨过插入处的区域在其中插入同样的行。
 */
public class AutoFloatHelper {

    private final IEbSpreadManager spreadManager;
    private final ISpreadContainer spreadContainer;
    private final IModelCacheHelper modelCache;
    /**
     * Passed to ReportHelper.setMemberCell, where it is compared with
     * MemberDisplayTypeEnum.NUMBER's index; stays 0 until setMemberDisplayType is called.
     */
    private int memberDisplayType;

    public AutoFloatHelper(IFormView view, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer,
                           ITemplateModel templateModel, boolean isImport, boolean isExport) {
        this.spreadManager = spreadManager;
        this.spreadContainer = spreadContainer;
        this.modelCache = ModelCacheContext.getOrCreate(templateModel.getModelId());
    }

    public void setMemberDisplayType(int memberDisplayType) {
        this.memberDisplayType = memberDisplayType;
    }

    /** 区域的行列重叠情况，见 FixTemplateProcessHelper.checkRowColOverlapOnAreas */
    public void setAreaOverLap(String areaOverLap) {
        // 展开浮动行不用，调用方仍设置
    }

    public void setCurrentEntityMember(String currentEntityMember) {
        // 展开浮动行不用，调用方仍设置
    }

    /** 展开浮动行，至多 maxRows 行；同一区域中自下而上展开，上方浮动范围的行号不变 */
    public void autoFloatByMember(List<FloatRows> floatRowsList, int maxRows, boolean writeSpread) {
        List<FloatRows> ordered = new ArrayList<>(floatRowsList);
        // Handling ranges by descending scope row means rows inserted for a lower range do not
        // move the scope row of a range above it that is still to be expanded.
        ordered.sort(Comparator.comparingInt(FloatRows::getScopeRow).reversed());
        int rows = 0;
        for (FloatRows floatRows : ordered) {
            MultiAreaManager area = spreadManager.getAreas().stream()
                    .filter(a -> a.getAreaIndex().equals(floatRows.getNumber())).findFirst().orElse(null);
            List<FloatRows.FloatRow> members = floatRows.getFloatRows();
            // A range that would push the running total past maxRows is skipped whole, but later
            // ranges may still fit; with maxRows 10 and sizes 8, 5, 2 the first and third are
            // expanded.
            if (area == null || members.isEmpty() || rows + members.size() > maxRows) {
                continue;
            }
            rows += members.size();
            ISheet sheet = area.getData().getDataSheet();
            // Template float rows are detected in the column of the first float dimension among
            // the area's row dimensions.
            int floatDimCol = area.getRowpartitionDims().indexOf(floatRows.getFloatDims().get(0));
            // Counts the scope row plus the consecutive float cells below it that carry no member
            // yet; two such cells give 3, so 5 members need 2 inserted rows and 2 members need
            // none.
            int templateRows = 1;
            for (ECell next = sheet.getECellNotAdd(floatRows.getScopeRow() + 1, floatDimCol); next != null && next.isFloatCell()
                    && next.getMemberNumber() == null; next = sheet.getECellNotAdd(floatRows.getScopeRow() + templateRows, floatDimCol)) {
                templateRows++;
            }
            // New rows go right after the last template row; a count of zero or less inserts
            // nothing.
            insertRows(area, floatRows.getScopeRow() + templateRows, members.size() - templateRows);
            List<String> rowDims = area.getRowpartitionDims();
            for (FloatRows.FloatRow member : members) {
                // rowSeq is the member's offset from the scope row, so rowSeq 0 lands on the scope
                // row itself.
                int r = floatRows.getScopeRow() + member.getRowSeq();
                for (int c = 0; c < rowDims.size(); c++) {
                    ECell cell = sheet.getECell(r, c);
                    int index = floatRows.getFloatDims().indexOf(rowDims.get(c));
                    ECell scopeRowCell = sheet.getECellNotAdd(floatRows.getScopeRow(), c);
                    // Float-dimension columns take the member at that dimension's position in
                    // colItems; the other row-dimension columns copy the scope row's member and
                    // text, so every expanded row carries the full row key.
                    if (index >= 0) {
                        String number = member.getColItems().get(index);
                        ReportHelper.setMemberCell(cell, modelCache, spreadManager.getDimemsionViews(), rowDims.get(c), number,
                                memberDisplayType);
                        cell.setFloatCell(member.getRowSeq() > 0);
                    } else if (scopeRowCell != null && cell != scopeRowCell) {
                        cell.setMember(scopeRowCell.getDimNumber(), scopeRowCell.getMemberNumber());
                        cell.setValue(scopeRowCell.getValue());
                    }
                    if (writeSpread) {
                        // Sheet positions are area-relative, so the area range's start is added to
                        // reach spread coordinates.
                        spreadContainer.setValue(area.getAreaRange().getY_start() + r, area.getAreaRange().getX_start() + c,
                                cell.getValue());
                    }
                }
            }
        }
    }

    /**
     * 导入：区域中 (row, col)（表格中的位置）的浮动范围填入这些成员（null 为未找到的成员，占一行），
     * 第一个在浮动范围所在行，其余插在其下；这些成员格都是浮动格
     */
    public void setValueIntoSpreadManager(List<Member> members, MultiAreaManager area, int row, int col, boolean isRowFloat,
                                          boolean isColFloat, boolean writeSpread, Object rowDimMembers, Object colDimMembers) {
        // Converts spread coordinates into the area-relative ones that FloatRows and the data
        // sheet use.
        int scopeRow = row - area.getAreaRange().getY_start();
        int c = col - area.getAreaRange().getX_start();
        FloatRows floatRows = new FloatRows(area.getAreaIndex(), scopeRow,
                Collections.singletonList(area.getData().getDataSheet().getECell(scopeRow, c).getDimNumber()));
        for (Member member : members) {
            FloatRows.FloatRow floatRow = new FloatRows.FloatRow(Collections.singletonList(member == null ? null : member.getNumber()));
            // rowSeq is the member's index, so member i lands i rows below the scope row; a null
            // member still gets a row with a null number.
            floatRow.setRowSeq(floatRows.getFloatRows().size());
            floatRows.getFloatRows().add(floatRow);
        }
        autoFloatByMember(Collections.singletonList(floatRows), Integer.MAX_VALUE, writeSpread);
        // autoFloatByMember leaves the first row's float-dimension cell unmarked, so every
        // imported row is flagged here.
        for (int r = scopeRow; r < scopeRow + members.size(); r++) {
            area.getData().getDataSheet().getECell(r, c).setFloatCell(true);
        }
    }

    private void insertRows(MultiAreaManager area, int row, int count) {
        if (count <= 0) {
            return;
        }
        int spreadRow = area.getAreaRange().getY_start() + row;
        for (MultiAreaManager other : spreadManager.getAreas()) {
            // Areas starting at or below the insertion row move down whole.
            if (other != area && other.getAreaRange().getY_start() >= spreadRow) {
                other.getAreaRange().setY_start(other.getAreaRange().getY_start() + count);
                other.getAreaRange().setY_end(other.getAreaRange().getY_end() + count);
            } else if (other != area && other.getAreaRange().getY_end() >= spreadRow) {
                other.insertRows(spreadRow - other.getAreaRange().getY_start(), count);
            }
        }
        // The target area is skipped in the loop and grows here; the spread control then gets the
        // same rows at the absolute row.
        area.insertRows(row, count);
        spreadContainer.insertRows(spreadRow, count);
    }
}
