/*
 * Serves a paged entry grid of report processes. On a page request it asks the
 * ReportPreparationListPlugin found on the view (or a new one built from the view, model and page
 * cache) for that page's process ids. It then queries those processes, orders them, and writes
 * them as rows, recording paging info in the data entity state. Processes without a template
 * number go last. The others are ordered by the scheme's template positions when both templates
 * have one and by template number otherwise, with ties broken by organisation order. Page changes
 * refresh the grid and reselect rows whose ids are in the cross-page selection cached as
 * "totalSelect", and the current 1-based page is cached as "currentPageIndex".
 */
package kd.epm.eb.formplugin.reportscheme.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 按页加载报表流程数据的分录表格控件
 */
public class MyEntryGridControl extends EntryGrid {

    /**
     * Exposed only through its getter and setter within this class.
     */
    private String cacheId = "";
    /**
     * Written into the scheme column of every row that renderEntryByPage creates.
     */
    private DynamicObject schemeObj;
    /**
     * Filled lazily by getReportPreparationListPlugin, or by onFetchPageData with a newly built
     * plugin when none is registered on the view.
     */
    private ReportPreparationListPlugin reportPreparationListPlugin;

    public DynamicObject getSchemeObj() {
        return schemeObj;
    }

    public void setSchemeObj(DynamicObject schemeObj) {
        this.schemeObj = schemeObj;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    /**
     * With a name, returns the plugin registered under that name in the view's
     * FormViewPluginProxy. Without one, returns the first registered plugin, or null when there is
     * no proxy or it holds no plugins.
     */
    private IFormPlugin getFormPlugin(IFormView view, String pluginName) {
        IFormPlugin plugin = null;
        FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
        if (StringUtils.isNotEmpty(pluginName)) {
            plugin = pluginProxy.getPlugin(pluginName);
        } else {
            if (pluginProxy == null || pluginProxy.getPlugIns().size() <= 0) {
                return plugin;
            }
            plugin = pluginProxy.getPlugIns().get(0);
        }
        return plugin;
    }

    public ReportPreparationListPlugin getReportPreparationListPlugin() {
        if (reportPreparationListPlugin != null) {
            return reportPreparationListPlugin;
        }

        // Looks the plugin up by its fully qualified class name; a null result is not cached, so
        // the lookup repeats on the next call.
        reportPreparationListPlugin = (ReportPreparationListPlugin) getFormPlugin(getView(), "kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin");
        return reportPreparationListPlugin;
    }

    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        // Pages are 1-based: page 3 with 20 rows per page starts at row index 40.
        int startRowIndex = (pageIndex - 1) * pageRows;
        ReportPreparationListPlugin reportPreparationListPlugin = getReportPreparationListPlugin();
        if(reportPreparationListPlugin == null) {
            reportPreparationListPlugin = this.reportPreparationListPlugin = new ReportPreparationListPlugin(getView(), getView().getModel(), getView().getPageCache());
        }
        // 根据分页信息，获取该页的reportprocess id 集合
        List<Long> reportListByPage = reportPreparationListPlugin.initReportProcessList(pageIndex, pageRows, true);
        // The total count is read after initReportProcessList has run for this page.
        int rowCount = reportPreparationListPlugin.getReportPreparationListLocalSmall().getTotalRowCount();
        // An empty page keeps the current entry rows and reports that nothing was loaded.
        if (CollectionUtils.isEmpty(reportListByPage)) {
            return false;
        }

        // 筛选后需要删除真实model里的分录行，再新增
        deleteEntryData();

        // Deduplicated for the id IN filter; the final row order comes from the sort in
        // getReportProcessDynamicList, not from this list.
        Set<Long> ids = new HashSet<>(reportListByPage);
        List<DynamicObject> reportProcessDynamicList = getReportProcessDynamicList(ids);
        // 预处理分页的控制信息处理
        getModel().beginInit();
        // Paging state is first reset to zero rows at index 0 in its own init block, then set to
        // the real count and start once the rows exist. For example, page 3 of 20 rows out of 95
        // records size 20, count 95 and start 40.
        setEntryPageInfo(pageRows, 0, 0);
        getModel().endInit();

        getModel().beginInit();

        renderEntryByPage(reportProcessDynamicList);
        setEntryPageInfo(pageRows, rowCount, startRowIndex);
        getModel().endInit();

        return true;
    }

    /**
     * 根据报表流程 id 集合获取报表流程数据
     */
    public List<DynamicObject> getReportProcessDynamicList(Set<Long> ids) {
        // Constant columns reserve approvedesc, audittype, auditor, rejectopinion,
        // rejecthasmodify, splitbills and versionconstrast on each row. renderEntryByPage reads
        // these after the approval and version helpers have received the list.
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection reportProcessDynamicList = QueryServiceHelper.query("eb_reportprocess",
                "id, template.name, template.id,template.number, entity, entity.name, entity.number, status, modifydate, modifier.name, submituser.name, submitentity, submitentity.name, submitdate, approvebill, '' as approvedesc, '' as audittype, '' as auditor, '' as rejectopinion, '' as rejecthasmodify, '' as splitbills, 0 as versionconstrast",
                filter.toArray());
        // 流程实例模板
        Map<Long, Long> processTemplateMap = new HashMap<>(16);
        // 审批单id
        Set<Long> approveBillIds = new HashSet<>(16);
        // Maps entity id to its position in the organisation order; it is used only to break ties
        // between rows of equal template order.
        Map<Long, Integer> orgSeqOfDeep =  getReportPreparationListPlugin().getOrgSeqOfDeep();
        // 排序
        Long schemeAssignId = getReportPreparationListPlugin().getCurrentSchemeAssignId();

        Set<Long> templateIdSet = getReportPreparationListPlugin().getReportPreparationListLocal().getTemplateIdSet();
        // Positions cover the template ids held by the plugin's local list for the current scheme
        // assignment, not only those on this page.
        Map<Long, Integer> templateSortMap = ReportSchemeTemplateSortService.getInstance().getTemplateSortMap(schemeAssignId, templateIdSet);
        for (DynamicObject processObj : reportProcessDynamicList) {
            processTemplateMap.put(processObj.getLong("id"), processObj.getLong("template.id"));
            approveBillIds.add(processObj.getLong("approvebill"));
        }
        // For example, template X (number B01, position 1) sorts before template Y (number A01,
        // position 2), because positions override numbers when both templates have one.
        List<DynamicObject> processDynamics = reportProcessDynamicList.stream().sorted((o1, o2) -> {
            String templateNum1 = o1.getString("template.number");
            String templateNum2 = o2.getString("template.number");

            long templateId1 = o1.getLong("template.id");
            long templateId2 = o2.getLong("template.id");
            // Rows with no template number sort after all others and compare equal among
            // themselves, skipping the later checks.
            if (StringUtils.isEmpty(templateNum1) && StringUtils.isEmpty(templateNum2)) {
                // 两个都为空
                return 0;
            }
            if (StringUtils.isEmpty(templateNum1)) {
                // 为空的排后面
                return 1;
            }
            if (StringUtils.isEmpty(templateNum2)) {
                return -1;
            }
            processTemplateMap.put(o1.getLong("id"), templateId1);
            processTemplateMap.put(o2.getLong("id"), templateId2);
            approveBillIds.add(o1.getLong("approvebill"));
            approveBillIds.add(o2.getLong("approvebill"));
            
            int seq = templateNum1.compareTo(templateNum2);
            if (templateSortMap != null && templateSortMap.size() > 0) {
                Integer templateSeq1 = templateSortMap.get(templateId1);
                Integer templateSeq2 = templateSortMap.get(templateId2);
                if (templateSeq1 != null && templateSeq2 != null) {
                    // Subtraction orders by position: positions 4 and 1 give 3, so position 1
                    // comes first.
                    seq = templateSeq1 - templateSeq2;
                }
            }

            // Reached only when template order is equal. Entities missing from the map sort after
            // mapped ones, and a null map leaves such rows equal.
            if (seq == 0 && orgSeqOfDeep != null) {
                Integer entitySeq1 = orgSeqOfDeep.get(o1.getLong("entity"));
                Integer entitySeq2 = orgSeqOfDeep.get(o2.getLong("entity"));
                if (entitySeq1 == null && entitySeq2 == null) {
                    return 0;
                }

                if (entitySeq1 == null) {
                    return 1;
                }

                if (entitySeq2 == null) {
                    return -1;
                }

                return entitySeq1.compareTo(entitySeq2);
            }
            return seq;
        }).collect(Collectors.toList());
        //endregion 排序

        // region 审批相关
        ApproveUtils.getInstance().updateProcessDynamics(processDynamics, processTemplateMap, approveBillIds);
        // endregion 审批相关

        // region 提出版本审批相关
        new VersionConstrastHelper().updateProcessDynamics(processDynamics);
        // endregion 提出版本审批相关

        return processDynamics;
    }

    @Override
    public void setPageRows(int rows) {
        // After a page-size change the grid is redrawn and the cross-page selection is reapplied
        // as if on the first page (index 0).
        super.setPageRows(rows);
        getView().updateView(key);
        selectRow(0);
    }

    public void renderEntryByPage(List<DynamicObject> reportProcessDynamicList) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Values are set by position, so the order of these field names must match the order of
        // values in each addRow call below.
        TableValueSetter vs = new TableValueSetter(new String[] { "scheme", "process", "reportnumber", "reportname", "approvedesc", "entityname", "status", "modifydate", "modifier", "submituser", "submitentity", "submitdate", "approvebill", "audittype", "rejecthasmodify", "auditor", "rejectopinion", "splitbills" , "versionconstrast"});

        for (DynamicObject processObj : reportProcessDynamicList) {
            vs.addRow(new Object[] {
                    schemeObj,
                    processObj.getLong("id"),
                    processObj.getString("template.number"),
                    processObj.getString("template.name"),
                    processObj.getString("approvedesc"),
                    processObj.getString("entity.name"),
                    getBgTaskStateDesc(processObj.getString("status")),
                    DateTimeUtils.formatFromStr(processObj.getString("modifydate")),
                    processObj.getString("modifier.name"),
                    processObj.getString("submituser.name"),
                    processObj.getString("submitentity.name"),
                    DateTimeUtils.formatFromStr(processObj.getString("submitdate")),
                    processObj.getLong("approvebill"),
                    processObj.getString("audittype"),
                    processObj.getString("rejecthasmodify"),
                    processObj.getString("auditor"),
                    processObj.getString("rejectopinion"),
                    processObj.getString("splitbills"),
                    processObj.getBoolean("versionconstrast")});
        }

        // Rows go into the fixed billlist_entity entry, whereas deleteEntryData clears the entry
        // named by this control's key.
        model.batchCreateNewEntryRow("billlist_entity", vs);
    }

    /**
     * 获取分录状态的文本描述
     */
    private String getBgTaskStateDesc(String status) {
        // INCOMPLETE is checked first so that it shows the localised text loaded here instead of
        // the enum name. A status matching no enum number yields an empty string.
        if(BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)){
            return ResManager.loadKDString("审核未通过", "ReportPreparationListPlugin_55", "epm-eb-formplugin",
                    new Object[0]);
        }
        BgTaskStateEnum[] values = BgTaskStateEnum.values();
        for (BgTaskStateEnum value : values) {
            if (StringUtils.equals(value.getNumber(), status)) {
                return value.getName();
            }
        }
        return "";
    }

    public void setEntryPageInfo(int pageSize, int rowCount, int startRowIndex) {
        DynamicObject billObj = getModel().getDataEntity(true);
        // Stored under this control's key, so each entry grid keeps its own page size, total and
        // start index.
        billObj.getDataEntityState().setEntryPageSize(getKey(), Integer.valueOf(pageSize));
        billObj.getDataEntityState().setEntryRowCount(getKey(), Integer.valueOf(rowCount));
        billObj.getDataEntityState().setEntryStartRowIndex(getKey(), Integer.valueOf(startRowIndex));
    }

    public void deleteEntryData() {
        getModel().deleteEntryData(getKey());
    }

    /**
     * 针对列表分页支持多选后支持跨页面全选，进行分页后需要根据全选的报表流程数据集合判断选中的行
     */
    public void selectRow(int pageIndex) {
        int pageRow = this.getPageRow();
        // The selection is a Base64-serialised set of process ids; when it is absent, the empty
        // set leaves every row unselected.
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(totalSelect)) {
            processIds = SerializationUtils.deSerializeFromBase64(totalSelect);
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(this.key);
        List<Integer> containIndex = new ArrayList<>(16);
        // 此处坑：该方法获取所有的行索引，并不是重新刷新的页面的行，有坑记得看一下
        for (int j = 0; j < entryEntity.size(); j++) {
            DynamicObject dynamicObject = entryEntity.get(j);
            if (dynamicObject != null) {
                long processId;
                // The template_entity grid holds its process in tprocess, and other grids hold it
                // in process.
                if (StringUtils.equals("template_entity", this.key)) {
                    processId = dynamicObject.getLong("tprocess.id");
                } else {
                    processId = dynamicObject.getLong("process.id");
                }

                if (processIds.contains(processId)) {
                    // The row index is pageIndex * pageRow + j; for example, 0-based page 1 with
                    // 20 rows and j = 3 gives 23.
                    containIndex.add(pageIndex * pageRow + j);
                }
            }
        }
        if (containIndex.size() > 0) {
            // 转int[]
            int[] rows = new int[containIndex.size()];
            for (int i = 0; i < containIndex.size(); i++) {
                rows[i] = containIndex.get(i);
            }
            // Every matching row is selected, and the first match is passed as the focus row.
            selectRows(rows, rows[0]);
        }
    }

    @Override
    public void setPageIndex(int pageIndex) {
        super.setPageIndex(pageIndex);
        getView().updateView(key);
        // setPageIndex receives a 1-based page number while selectRow takes a 0-based index, hence
        // pageIndex-1.
        selectRow(pageIndex-1);

        // 每次切换分页的时候，将当前页的页码存入到缓存中记录
        this.getView().getPageCache().put("currentPageIndex", String.valueOf(pageIndex));
    }
}
