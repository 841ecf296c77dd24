/*
 * Lists the report processes of one scheme assignment for a custom paged entry grid. The order is
 * template sort first, then organization depth. afterCreateNewData stores the assignment id in the
 * page cache, and every later step reads it back, including the cache key pageId_assignId.
 * onGetControl replaces billlist_entity with MyEntryGridControl and gives it the scheme and that
 * key. initReportProcessList computes the order and writes the two serialized list states that the
 * lazy getters read in later requests. selectRows keeps a selection set that spans pages.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;

/**
 * 报表编制：报表方案分配（custom param schemeAssignId，eb_schemeassign：scheme）的报表流程（eb_reportprocess.schemeassign），
 * 按模板排序、组织深度排序，在分录 billlist_entity（MyEntryGridControl）中按页显示。
 * 列表状态存于页面缓存（插件每次请求新建）：模板与组织序号在 cacheId 下，总行数在 cacheId_small 下。
 */
public class ReportPreparationListPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    private static final String BILLLIST_ENTITY = "billlist_entity";
    private static final String SCHEME_ASSIGN_ID = "schemeAssignId";

    /**
     * A per-instance copy of the cached state, filled either by initReportProcessList or lazily
     * from the page cache.
     */
    private ReportPreparationListLocal reportPreparationListLocal;
    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    public ReportPreparationListPlugin() {
    }

    /**
     * 表单插件之外使用（分页控件找不到本插件时）：模型、页面缓存即视图的
     */
    public ReportPreparationListPlugin(IFormView view, IDataModel model, IPageCache pageCache) {
        // Only the view is kept, so page cache and model access go through it.
        setView(view);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Storing the id as a string lets later requests, each of which builds a new plugin
        // instance, recover it through getCurrentSchemeAssignId.
        getPageCache().put(SCHEME_ASSIGN_ID, IDUtils.toLong(getView().getFormShowParameter().getCustomParam(SCHEME_ASSIGN_ID)).toString());
    }

    @Override
    public void afterBindData(EventObject e) {
        EntryGrid grid = getControl(BILLLIST_ENTITY);
        // Registering here routes grid selections to selectRows. The list then starts on page 1.
        grid.addSelectRowsListener(this);
        grid.setPageIndex(1);
    }

    /**
     * 跨页多选：当前页的勾选记入页面缓存 totalSelect（报表流程 id），换页时分录控件据此重新选中
     */
    @Override
    public void selectRows(SelectRowsEvent e) {
        EntryGrid grid = (EntryGrid) e.getSource();
        String totalSelect = getPageCache().get("totalSelect");
        // The set of process ids is kept Base64-serialized. The first selection starts from an
        // empty set.
        Set<Long> processIds = totalSelect == null ? new HashSet<>(16) : SerializationUtils.deSerializeFromBase64(totalSelect);
        DynamicObjectCollection rows = getModel().getEntryEntity(BILLLIST_ENTITY);
        // Clears every process shown on the current page first, so rows the user unticked drop
        // out. Selections on other pages stay untouched.
        rows.forEach(row -> processIds.remove(row.getLong("process.id")));
        // New rows are absolute indexes across pages. On page 3 with 20 rows per page the offset
        // is 40, so row 45 maps to entry 5.
        int startRowIndex = (grid.getPageIndex() - 1) * grid.getPageRow();
        for (int row : e.getNewRows()) {
            processIds.add(rows.get(row - startRowIndex).getLong("process.id"));
        }
        getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(processIds));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (BILLLIST_ENTITY.equals(e.getKey())) {
            MyEntryGridControl grid = new MyEntryGridControl();
            grid.setKey(BILLLIST_ENTITY);
            grid.setView(getView());
            // If the assignment can't be loaded, the grid gets a null scheme.
            DynamicObject schemeAssign = BusinessDataServiceHelper.loadSingle(getCurrentSchemeAssignId(), "eb_schemeassign");
            grid.setSchemeObj(schemeAssign == null ? null : schemeAssign.getDynamicObject("scheme"));
            grid.setCacheId(getCacheId());
            e.setControl(grid);
        }
    }

    public Long getCurrentSchemeAssignId() {
        return IDUtils.toLong(getPageCache().get(SCHEME_ASSIGN_ID));
    }

    private String getCacheId() {
        // Scoped by page and by assignment, so lists on different pages never share cached state.
        return getView().getPageId() + "_" + getCurrentSchemeAssignId();
    }

    /**
     * 方案分配的报表流程 id，先按模板排序（无模板的在后），再按组织深度；byPage 时只取第 pageIndex 页（从 1 起）
     */
    public List<Long> initReportProcessList(int pageIndex, int pageRows, boolean byPage) {
        Long schemeAssignId = getCurrentSchemeAssignId();
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", "id, template, entity",
                new QFilter[]{new QFilter("schemeassign", QCP.equals, schemeAssignId)});
        // Null template ids are filtered out. The rest drive the template sort and are cached with
        // the list.
        Set<Long> templateIdSet = processes.stream().map(p -> p.getLong("template")).filter(IDUtils::isNotNull).collect(Collectors.toSet());
        Map<Long, Integer> templateSortMap = ReportSchemeTemplateSortService.getInstance().getTemplateSortMap(schemeAssignId, templateIdSet);
        Map<Long, Integer> orgSeqOfDeep = queryOrgSeqOfDeep(processes.stream().map(p -> p.getLong("entity")).collect(Collectors.toList()));
        // Unranked templates and unknown organizations sort last through Integer.MAX_VALUE. Stream
        // sorting is stable, so full ties keep their query order.
        List<Long> processIds = processes.stream()
                .sorted(Comparator.comparing((DynamicObject p) -> templateSortMap.getOrDefault(p.getLong("template"), Integer.MAX_VALUE))
                        .thenComparing(p -> orgSeqOfDeep.getOrDefault(p.getLong("entity"), Integer.MAX_VALUE)))
                .map(p -> p.getLong("id")).collect(Collectors.toList());
        // Both states are cached even for a single page, so later requests can read the total and
        // the organization ranks.
        reportPreparationListLocal = new ReportPreparationListLocal(templateIdSet, orgSeqOfDeep);
        reportPreparationListLocalSmall = new ReportPreparationListLocalSmall(processIds.size());
        getPageCache().put(getCacheId(), SerializationUtils.serializeToBase64(reportPreparationListLocal));
        getPageCache().put(getCacheId() + "_small", SerializationUtils.serializeToBase64(reportPreparationListLocalSmall));
        if (!byPage) {
            return processIds;
        }
        // pageIndex counts from 1. With 10 rows per page and 15 processes, page 2 gives entries 10
        // to 14, and any page past the end gives an empty list.
        int start = Math.min((pageIndex - 1) * pageRows, processIds.size());
        return new ArrayList<>(processIds.subList(start, Math.min(start + pageRows, processIds.size())));
    }

    /**
     * 组织 id -> 序号：按组织在组织树（t_eb_structofent）中的层级，同级按顺序号
     */
    private Map<Long, Integer> queryOrgSeqOfDeep(List<Long> orgIds) {
        Map<Long, Integer> orgSeqOfDeep = new HashMap<>(16);
        // Shallower levels come first, and within a level the order follows fdseq.
        SqlBuilder sql = new SqlBuilder().append("select fid from t_eb_structofent where").appendIn("fid", orgIds).append(" order by flevel, fdseq");
        try (DataSet ds = DB.queryDataSet("ReportPreparationListPlugin.queryOrgSeqOfDeep", DbUtils.EPM_DBROUTE, sql)) {
            for (Row row : ds) {
                // Each new id gets the number of ids ranked before it, so ranks run 0, 1, 2 and so
                // on. If an id repeats, it keeps its first rank.
                orgSeqOfDeep.putIfAbsent(row.getLong("fid"), orgSeqOfDeep.size());
            }
        }
        return orgSeqOfDeep;
    }

    public Map<Long, Integer> getOrgSeqOfDeep() {
        return getReportPreparationListLocal().getOrgSeqOfDeep();
    }

    public ReportPreparationListLocal getReportPreparationListLocal() {
        if (reportPreparationListLocal == null) {
            // Reads back the state that an earlier initReportProcessList stored under this page's
            // cache id.
            reportPreparationListLocal = SerializationUtils.deSerializeFromBase64(getPageCache().get(getCacheId()));
        }
        return reportPreparationListLocal;
    }

    public ReportPreparationListLocalSmall getReportPreparationListLocalSmall() {
        if (reportPreparationListLocalSmall == null) {
            reportPreparationListLocalSmall = SerializationUtils.deSerializeFromBase64(getPageCache().get(getCacheId() + "_small"));
        }
        return reportPreparationListLocalSmall;
    }

    /**
     * 报表编制列表：方案分配的报表流程的模板、组织深度序号
     */
    public static class ReportPreparationListLocal implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The distinct non-null template ids of the assignment's processes.
         */
        private final Set<Long> templateIdSet;
        /**
         * Organization id to depth rank as produced by queryOrgSeqOfDeep.
         */
        private final Map<Long, Integer> orgSeqOfDeep;

        ReportPreparationListLocal(Set<Long> templateIdSet, Map<Long, Integer> orgSeqOfDeep) {
            this.templateIdSet = templateIdSet;
            this.orgSeqOfDeep = orgSeqOfDeep;
        }

        public Set<Long> getTemplateIdSet() {
            return templateIdSet;
        }

        public Map<Long, Integer> getOrgSeqOfDeep() {
            return orgSeqOfDeep;
        }
    }

    /**
     * 报表编制列表的分页信息：总行数
     */
    public static class ReportPreparationListLocalSmall implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * The count of all sorted processes, not just the page that was returned.
         */
        private final int totalRowCount;

        ReportPreparationListLocalSmall(int totalRowCount) {
            this.totalRowCount = totalRowCount;
        }

        public int getTotalRowCount() {
            return totalRowCount;
        }
    }
}
