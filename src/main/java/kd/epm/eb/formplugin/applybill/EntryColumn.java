/*
 * Sorts a template's columns into the ordered column layout of a reject-bill entry grid. The
 * constructor does all the work: it removes duplicate columns and splits the rest into
 * row-dimension, measure and other groups. It then adds a fixed bill-number column before them,
 * plus one adjustment column per measure and a status column after them. allCols joins the five
 * groups in that order. The getters and setters only expose or replace single groups, so replacing
 * a group later does not rebuild allCols.
 */
package kd.epm.eb.formplugin.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.utils.StringUtils;

class EntryColumn implements Serializable {

    private String tabKey = "";

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    private String entityName = "";

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private String templateName = "";

    private EntryTemplateConfig entryTemplateConfig;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public EntryTemplateConfig getEntryTemplateConfig() {
        return entryTemplateConfig;
    }

    public void setEntryTemplateConfig(EntryTemplateConfig entryTemplateConfig) {
        this.entryTemplateConfig = entryTemplateConfig;
    }

    /**
     * Changes the titles of the measure columns it receives, so callers that hold the same
     * BaseColumn objects will see the new titles.
     */
    public EntryColumn(List<BaseColumn> baseColumns, String templateName, String entityName) {
        // Duplicates are removed by equals, keeping the first one, before any grouping, so no
        // column appears twice in one group.
        baseColumns = baseColumns.stream().distinct().collect(Collectors.toList());
        this.entityName = entityName;
        // The suffix is added to every generated key so that each entry's keys stay distinct, e.g.
        // "entryentity2" gives index "2" and key "h_bhnumber2"; an entity name of just
        // "entryentity" gives an empty suffix.
        String index = entityName.replace("entryentity", "");
        this.templateName = templateName;
        // 驳回调整单号
        BaseColumn bhCol = new BaseColumn();
        bhCol.setKey("h_bhnumber" + index);
        bhCol.setTitle(ResManager.loadKDString("驳回调整单号", "BgRejectBillLogListPlugin_2", "epm-eb-formplugin", new Object[0]));
        beginFixCols.add(bhCol);
        // 行维度
        rowDimCols.addAll(baseColumns.stream().filter(t -> StringUtils.isNotEmpty(t.getBaseEntityId())).collect(Collectors.toList()));
        // 度量
        measureCols.addAll(baseColumns.stream().filter(t -> RejectBillService.getInstance().isBigDecimalCol(t)).collect(Collectors.toList()));
        // Keys are collected so that otherCols can exclude measure columns by key rather than by
        // object identity.
        List<String> measureColKeys = measureCols.stream().map(BaseColumn::getKey).collect(Collectors.toList());
        // A column goes to otherCols only if it is not a measure, has no base entity, and its key
        // does not match the reject-status, business-plan or "_text" patterns.
        otherCols.addAll(baseColumns.stream().filter(t -> !measureColKeys.contains(t.getKey())
                && StringUtils.isEmpty(t.getBaseEntityId())
                && !t.getKey().startsWith("h_rejectstatus") && !t.getKey().startsWith("h_busplan") && !t.getKey().endsWith("_text")).collect(Collectors.toList()));
        // 度量调整列
        for (BaseColumn measureCol : measureCols) {
            BaseColumn baseColumn = new BaseColumn();
            // For a measure keyed "amount" in entity "entryentity1", this builds the key
            // "amount_reject_adj1".
            baseColumn.setKey(measureCol.getKey() + "_reject_adj" + index);
            // The adjustment title must be built first, because the next line renames the measure
            // itself and would change the title used here.
            baseColumn.setTitle(ResManager.loadResFormat("%1(调整)", "BgRejectBillLogListPlugin_3", "epm-eb-formplugin", new Object[]{measureCol.getTitle()}));
            measureCol.setTitle(ResManager.loadResFormat("%1(驳回)", "BgRejectBillLogListPlugin_4", "epm-eb-formplugin", new Object[]{measureCol.getTitle()}));
            endFixCols.add(baseColumn);
        }
        // 状态
        BaseColumn statusCol = new BaseColumn();
        statusCol.setKey("h_status" + index);
        statusCol.setTitle(ResManager.loadKDString("状态", "BgRejectBillLogListPlugin_5", "epm-eb-formplugin", new Object[0]));
        endFixCols.add(statusCol);
        // The order of these five calls sets the final left-to-right column order of the grid.
        allCols.addAll(beginFixCols);
        allCols.addAll(rowDimCols);
        allCols.addAll(measureCols);
        allCols.addAll(otherCols);
        allCols.addAll(endFixCols);
    }

    /**
     * These field initializers run before the constructor body even though they are written below
     * it, so the lists already exist when the constructor fills them.
     */
    private List<BaseColumn> beginFixCols = new ArrayList<>(16);

    private List<BaseColumn> rowDimCols = new ArrayList<>(16);

    private List<BaseColumn> measureCols = new ArrayList<>(16);

    private List<BaseColumn> otherCols = new ArrayList<>(16);

    private List<BaseColumn> endFixCols = new ArrayList<>(16);

    private List<BaseColumn> allCols = new ArrayList<>(128);


    public List<BaseColumn> getAllCols() {
        return allCols;
    }

    public void setAllCols(List<BaseColumn> allCols) {
        this.allCols = allCols;
    }

    public List<BaseColumn> getBeginFixCols() {
        return beginFixCols;
    }

    public void setBeginFixCols(List<BaseColumn> beginFixCols) {
        this.beginFixCols = beginFixCols;
    }

    public List<BaseColumn> getRowDimCols() {
        return rowDimCols;
    }

    public void setRowDimCols(List<BaseColumn> rowDimCols) {
        this.rowDimCols = rowDimCols;
    }

    public List<BaseColumn> getMeasureCols() {
        return measureCols;
    }

    public void setMeasureCols(List<BaseColumn> measureCols) {
        this.measureCols = measureCols;
    }

    public List<BaseColumn> getOtherCols() {
        return otherCols;
    }

    public void setOtherCols(List<BaseColumn> otherCols) {
        this.otherCols = otherCols;
    }

    public List<BaseColumn> getEndFixCols() {
        return endFixCols;
    }

    public void setEndFixCols(List<BaseColumn> endFixCols) {
        this.endFixCols = endFixCols;
    }
}
