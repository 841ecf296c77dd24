/*
 * Runs a budget report view for calls from an Excel client instead of a browser form. The
 * constructor builds a form view from the open parameters; later calls then edit cells, change the
 * selection, drill through, look up values and save. Each of these runs the inherited report logic
 * and records its results as keyed entries in the ExcelSpreadContainer's operate map, which
 * several methods hand back to the caller. The spread manager is also serialized into the page
 * cache so later calls can restore it. Several form-UI hooks are overridden with empty bodies, and
 * saves are tagged with an ExcelApi audit context.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOperateReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

public class ExcelDynamicReportProcess extends DynamicReportProcess implements IExcelOpenReportBaseService {

    /**
     * The container is assigned before anything else. Then the view is built from the open
     * parameters under the "eb_executetask" form id, and services are initialised. The
     * "sourceFrom" flag is written to the page cache before the spread selection from the open
     * parameters is applied.
     */
    public ExcelDynamicReportProcess(ExcelOpenReportParams openReportParams,ExcelSpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        setView(iniFormView(openReportParams,"eb_executetask"));
        initService();//初始化
        getPageCache().put("sourceFrom","excel");//控制参数设置为excel
        ExcelSpreadJsAction excelSpreadJsAction=new ExcelSpreadJsAction(this, getSpreadKey());
        excelSpreadJsAction.selectedSpread(getPageCache(),openReportParams);
    }

    @Override
    public void cacheSpreadManager() {
        super.cacheSpreadManager();
        // Runs after the parent's caching and stores the manager as JSON under
        // "spread_mananger_cache_key", or null when there is no manager.
        getPageCache().put("spread_mananger_cache_key",ebSpreadManager == null ?  null :EbSpreadManagerSerializerUtil.toJson(ebSpreadManager));
    }

    @Override
    protected ExcelOlapQuerySync newOlapQuerySync(OlapQuerySync.ViewArea viewArea, Map<String, Set<CellDimMember>> alldimensionWithMembers, Map<String, List<String[]>> rowMemberRelMap) {
        // Passes the spread container and page id in addition to the template, manager, refreshed
        // rows and member maps.
        return new ExcelOlapQuerySync(getTemplateModel(),getSpreadManager(),getspreadContainer(),getView().getPageId(),viewArea,getRefreshedRows(),alldimensionWithMembers,rowMemberRelMap, getModelCacheHelper());
    }

    @Override
    public ExcelDynamicReportProcess getReportPlugin(ExcelOpenReportParams openReportParams) {
        // Registers this same instance with the open parameters and returns it, so callers keep
        // working on the object that holds the view.
        setReportPlugin(this,openReportParams);
        return this;
    }
    @Override
    public void initialize() {
        // Only services are initialised here; no further form setup runs.
        initService();
    }
    //重写这个方法
    public void cacheCurTemplateModel(AbstractReportPlugin plugin) {
        // The plugin argument is ignored; the template model of this instance is always the one
        // cached.
        super.cacheTemplateModel();
    }
    //提交excel的值过来
    public  LinkedHashMap<String ,Object> cellValueUpdate(ExcelOpenReportParams openReportParams) {
        // Edited values are applied first, then default styles are computed for the submitted
        // cells. The returned map holds the entries written by both steps.
        pluginCellValueUpdate(openReportParams);
        getCellStyle(openReportParams);
        return getSpreadContainer(this).getOperateMaps();
    }
    //如果修改了选中的单元格，后台计算当前cell的维度成员信息
    public void viewComputeProcess(Object args) {
        // With no selection start position nothing is computed and the map is left as it is.
        String pointStr=getSpreadSelector().getStartPosition();
        if(pointStr==null){
            return;
        }
        //获得选中单元格的FormShowParameter
        FormShowParameter formShowParameter=getFormShowParameter(pointStr);
        // The rule object is looked up from the form parameters of the selected cell and is only
        // stored when the lookup finds one.
        ExcelReportShowBizRuleBo reportShowBizRuleBo =new ExcelReportHelper().getBizRuleObjByDimMembs(formShowParameter);
        if(reportShowBizRuleBo !=null){
            ((ExcelSpreadContainer)spreadContainer).getOperateMaps().put("ReportShowBizRuleBo", reportShowBizRuleBo);
        }
    }

    /**
     * 穿透
     */
    @Override
    public void drillthrough(Object param) {
        try{
            // The drill template turns row dimensions into page dimensions. Default members come
            // from the helper, and the loop below then overwrites them with the current page-view
            // member numbers, so the page selection wins when a key occurs in both.
            ExcelDrillThroughHelper drillThroughHelper= new ExcelDrillThroughHelper(getSpreadSelector(), getSpreadManager(), getTemplateModel());
            ITemplateModel drillTemplateModel=drillThroughHelper.getTemplateModel().transformRowDimIntoPageDim().collect();
            Map<String,String> defaultmember=drillThroughHelper.getDefaultMember();
            // 将页面上动态的页转换成成员
            for (Map.Entry<String, PageViewDimMember> pageViewDim : getSpreadManager().getPageViewDims().entrySet()) {
                defaultmember.put(pageViewDim.getKey(),pageViewDim.getValue().getNumber());
            }
            List<AdHocSolutionDimMember> returns= new ExcelReportHelper().getSolutionDimMembers(drillTemplateModel,defaultmember, getModelCacheHelper());
            // The solution members, dataset id and dimension views are written only when at least
            // one solution member was found.
            if(returns.size()>0){
                LinkedHashMap<String ,Object> operateMaps = ((ExcelSpreadContainer)spreadContainer).getOperateMaps();
                operateMaps.put("SolutionDimMember",returns);
                operateMaps.put("DatasetID",drillTemplateModel.getTemplateBaseInfo().getDatasetID());
                operateMaps.put("dimenstionViews",drillTemplateModel.getDimensionView());
            }
        }catch(Exception e){
            // Any failure is shown to the user as an error notification instead of being thrown to
            // the caller.
            getView().showErrorNotification(e.getMessage());
        }
    }
    //获取选中区域单元格并设置默认值、获取单元格样式
    private void getCellStyle(ExcelOpenReportParams openReportParams) {
        // Each value is expected to be a map whose "r" and "c" entries parse as integers. Empty or
        // null maps are skipped.
        List<ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea> returns=new ArrayList<ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea>(16);
        List<Object> values = (List<Object>)openReportParams.getValue();
        if(values!=null && values.size()!=0) {
            //获取默认的样式
            ISheet sheet=getSpreadManager().getEbook().getSheet(0);
            for(Object value: values){
                Map<String, Object> jsonMap=(Map<String, Object>)value;
                if(jsonMap==null || jsonMap.size()==0){
                    continue;
                }
                int row=Integer.parseInt(jsonMap.get("r").toString());
                int col=Integer.parseInt(jsonMap.get("c").toString());
                // A position that has no cell gives a null formatter. Only the formatter is
                // copied; every other style field keeps its default.
                ECell cell = sheet.getECellNotAdd(row, col);
                ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea cellArea=new ExcelOperateReportParams.ExcelSetCellStyle.ExcelCellArea(row,col);//设置默认值和默认样式
                CellStyleInfo style=new CellStyleInfo();
                cellArea.setStyle(style);
                style.setFm(cell == null ? null : ((StyleCell)cell).getFormatter());
                returns.add(cellArea);
            };
            ((ExcelSpreadContainer)spreadContainer).getOperateMaps().put("cellStyle",returns);//设置单元格默认样式
            return;
        }else{
            return ;
        }
    }

    @Override
    protected void rebuildPageView() {
        // The page view is rebuilt as a report type without locking pages, with permission checks
        // on, and with hidden dimensions left out. buildWithOutView builds the panel data without
        // drawing it on a form.
        ITemplateModel templateModel = getTemplateModel();
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), templateModel,getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setNeedCheckPerm(true);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
        pageViewPanelDraw.buildWithOutView();
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);

        // After the inherited click handling, members are computed for the top-left cell of the
        // selection.
        getMemberMapByCell(selector.getStartRow(),selector.getStartCol());
    }

    protected boolean needSetTemplatePageEntity() {
        return true;
    }

    //excel模板打开不需要控制
    protected void iniControl() {

    }
    /* 当应用 统计分析不显示左区...等按钮,如果是选池中的按钮，excel重写方法
    * */
    @Override
    protected void hideOrShowMenu() {

    }
    //excel模板有选池按钮
    protected void  setPanelVisible(){

    }

    @Override
    public void invokeSpreadJson() {
        // The partition member map is added only when an indent column exists (cellIndentCol >=
        // 0).
        super.invokeSpreadJson();
        //计算缩进行时的当前维度编码和分隔成员信息
        if(cellIndentCol>=0){
            ((ExcelSpreadContainer)spreadContainer).getOperateMaps().put("rowpartitionDimMems",getRowpartitionDimMems());
        }
    }
    //获取模板行的分隔成员
    private String getRowpartitionDimMems(){
        // Returns JSON mapping each row partition's member number to its 1-based row position,
        // plus the indented dimension. Example: partition dims ["A","B"], indented dim "B" (index
        // 1), rows [[a1,b1],[a2,b2]] gives {"dimNumber": "B","b1": "1","b2": "2"}. It returns ""
        // when there are no partition rows or no indented dimension.
        IEbSpreadManager ebSpreadManager=getSpreadManager();
        List<List<CellDimMember>> rowpartitionDimMems = ebSpreadManager.getRowpartitionDimMems();
        if(rowpartitionDimMems==null || rowpartitionDimMems.size()==0){
            return "";
        }
        List<String> rowpartitionDims =ebSpreadManager.getRowpartitionDims();//行分隔维度的Dim 维度 编码
        //1、找到肯定是行缩进的列（因为只有行缩进才会更新列包含的维度信息 选中项），必须是行缩进的列，那么他的dimNumber就是单一成员的
         String dimNumber="";
        //计算行partitionDims的索引以选中的行
        Map<Integer, List<ECell>> indentcells = getSpreadManager().getIndentcells();
        // The dimension number comes from the first cell of the first non-empty indent column, in
        // the map's iteration order.
        if(indentcells!=null && indentcells.size()>0){
            for (Map.Entry<Integer, List<ECell>> entry : indentcells.entrySet()) {
                //循环缩进列
                List<ECell> cells = entry.getValue();
                if(cells!=null && !cells.isEmpty()){
                    ECell eCell =cells.get(0);//任意取一个
                    dimNumber=(String)eCell.getUserObject("dimnumber");
                    break;
                }
            }
        }
        if(StringUtils.isEmpty(dimNumber)){
            return "";
        }

        // If the indented dimension is not among the partition dimensions, c stays 0 and the first
        // column's members are used.
        int c=0;
        for(int i=0;i<rowpartitionDims.size();i++){
            if(rowpartitionDims.get(i).compareTo(dimNumber)==0){
                c= i;
                break;
            }
        }
        StringBuilder stringBuilder =new StringBuilder();
        stringBuilder.append('{');

        stringBuilder.append(String.format("\"%s\": \"%s\",","dimNumber",dimNumber));


        // A null row is skipped but still counts, so later rows keep their own positions.
        for(int r=0;r<rowpartitionDimMems.size();r++){
            List<CellDimMember> rowPartitionDimMem= rowpartitionDimMems.get(r);
            if(rowPartitionDimMem!=null){
                stringBuilder.append(String.format("\"%s\": \"%s\",",rowPartitionDimMem.get(c).getDimMemberNumber(),r+1));
            }
        }
        // This drops the trailing comma; there is always one because the dimNumber entry was
        // appended.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
    public void afterSaveReoprt(boolean saveSuss) {

    }
    public String getMutexKey() {
        return getPageCache().get("mutexKey");
    }
    protected LinkedHashMap<String ,Object> confirmCallBack(ExcelOpenReportParams openReportParams) {
        // The parameter is not used; the current operate map is returned unchanged.
        return getSpreadContainer(this).getOperateMaps();
    }
    @Override
    protected void getCells(List<BGCell> cells){
        // Records only how many cells are to be saved, as a string; an empty list gives "0".
        getSpreadContainer(this).getOperateMaps().put(ExcelApiCommon.KEY_SAVEDATAS,cells.isEmpty()?"0":cells.size()+"");
    }

    public LinkedHashMap<String ,Object> spreadF7LookUpDataSub(LookUpDataArgs args){
        // Runs the inherited F7 lookup, which may write into the operate map, and returns that
        // map.
        super.spreadF7LookUpData(args);
        return getSpreadContainer(this).getOperateMaps();
    }
    //同步API的保存按钮点击
    public void subAfterItemClick(ItemClickEvent event) {
        // Only "btn_save" is handled. The report status is updated when both the process id and
        // the org view id are non-empty. The model id is parsed without its own check, so it must
        // hold a number in that case.
        switch (event.getItemKey()) {
            case "btn_save":
                String modelid = getPageCache().get("KEY_MODEL_ID");//模型id
                String processid = getPageCache().get("current_report_id");//流程实例id
                String orgViewId = getPageCache().get("CURRENT_ORG_VIEW");//组织id

                if(StringUtils.isNotEmpty(processid) && StringUtils.isNotEmpty(orgViewId)){
                    ApproveBillUtil.updateReportStatus(Long.parseLong(modelid),Long.parseLong(processid),Long.parseLong(orgViewId));
                }
                break;
        }
    }

    @Override
    protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
        // The template number is recorded for tracing, and the save context is tagged with the
        // ExcelApi audit event before data is saved.
        OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ExcelApi));
    }
}
