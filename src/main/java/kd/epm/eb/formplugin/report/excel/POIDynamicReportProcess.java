/*
 * Runs a dynamic report with no screen, against a spreadsheet container backed by a POI workbook,
 * for Excel export and import. The form-only hooks are left empty. The page view is rebuilt
 * without page locking. The first refresh queries OLAP data over every row of the first sheet,
 * either in one pass or in row windows, and adds up the number of values returned. That total is
 * then checked against a maximum export size. Filter members are kept in the page cache,
 * serialized under a key built from the process id, so that later filter lookups read them back
 * from there.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * POI 动态报表导出excel
 * 确定当前的spreadContainer为POISpreadContainer   ebSpreadControl 指向
 */
public class POIDynamicReportProcess extends DynamicReportProcess {
	/**
	 * Handed to the POISpreadContainer that getspreadContainer creates lazily, so it must be set
	 * before the first call whenever no container was passed in.
	 */
	private XSSFWorkbook workbook = null;
	private String fileName = null;
	private String sheetName = null;
	private boolean batchRefreshRows = false;
	/**
	 * The number of rows per query window when batch refresh is on.
	 */
	private int batchRowSize = 1000;
	/**
	 * When false, both firstRefreshData and refreshCellData return at once, so only the template
	 * layout is produced and no OLAP data is queried.
	 */
	private boolean isRefreshData = true;
	/**
	 * When true, beforeResolveStyles skips the parent's style resolution.
	 */
	private boolean isImportData = false;
	private Long exportLogId;
	/**
	 * The limit that the accumulated totalValueSize is checked against after the first refresh;
	 * the second constructor overrides this default.
	 */
	private int maxExportSize = 500000;



	/**
	 * This constructor leaves exportLogId null; if spreadContainer is null here, the lazily
	 * created POI container receives that null log id.
	 */
	public POIDynamicReportProcess(ISpreadContainer spreadContainer, String sheetName, boolean isRefreshData) {
		this.spreadContainer = spreadContainer;
		this.isRefreshData = isRefreshData;
		this.sheetName = sheetName;
	}

	public POIDynamicReportProcess(Long exportLogId, ISpreadContainer spreadContainer, String sheetName, boolean isRefreshData,int maxExportSize) {
		this.exportLogId = exportLogId;
		this.spreadContainer = spreadContainer;
		this.isRefreshData = isRefreshData;
		this.sheetName = sheetName;
		this.maxExportSize = maxExportSize;
	}

	/**
	 * 导入数据，直接隐藏批注，不展示
	 */
	@Override
	public boolean isImportData() {
		return isImportData;
	}

	public void setImportData(boolean importData) {
		isImportData = importData;
	}

	public void setWorkbook(XSSFWorkbook workbook) {
		this.workbook = workbook;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public boolean isRefreshData() {
		return isRefreshData;
	}

	public void setRefreshData(boolean refreshData) {
		isRefreshData = refreshData;
	}

	@Override
	public void initialize() {
		this.initService();
	}

	@Override
	protected void beforeResolveStyles() {
		if (isImportData) {
			return;
		}
		super.beforeResolveStyles();
	}

	/**
	 * Left empty because there are no form controls to set up when the report is only written to a
	 * workbook.
	 */
	protected void iniControl() {
		return;
	}

	// 隐藏或显示超级按钮
	@Override
	protected void hideOrShowMenu() {

	}

	// 设置面板或者核查面板 可见
	protected void setPanelVisible() {

	}

	@Override
	protected void rebuildPageView() {
		ITemplateModel templateModel = this.getTemplateModel();
		// Caches template variables with the report spread type before the page view panel is
		// built from the same template model.
		this.setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
		// Built with no control (first argument null); page locking is off, permission checks are
		// on, hidden dimensions are not shown, and this process's default members, extra filter
		// and drill key are applied.
		PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(null, templateModel, this.getSpreadManager());
		pageViewPanelDraw.setNeedlockpage(false);
		pageViewPanelDraw.setNeedCheckPerm(true);
		pageViewPanelDraw.setShowHideDim(false);
		pageViewPanelDraw.setDefaultDimMember(this.getDefaultDimMember());
		pageViewPanelDraw.setExtraQfilter(this.getExtraQfilter());
		pageViewPanelDraw.setDrillthrough_key(this.getDrillthrough_key());
		pageViewPanelDraw.build();
	}

	@Override
	protected void firstRefreshData() {
		//先赋值成全屏
		if (!isRefreshData) {
			return;
		}
		// Clears the record of refreshed rows, so that rows cached by an earlier refresh are
		// queried again in this full pass.
		this.removeRefreshRows();
		// The zero-based index of the last real row, taken from the first sheet only.
		int lastRowIndex = this.getSpreadManager().getEbook().getSheet(0).getRealMaxRows() - 1;
		if (isBatchRefreshRows()) {
			// With batchRowSize 1000 and lastRowIndex 2499, the windows run 0–1000, 1000–2000 and
			// 2000–2499; every window covers columns 0 to 50.
			for (int i = 0; i <= lastRowIndex; i = i + batchRowSize) {
				int endRow = i + batchRowSize;
				if (endRow > lastRowIndex) {
					endRow = lastRowIndex;
				}
				this.refreshCellData(new OlapQuerySync.ViewArea(i, endRow, 0, 50));
			}
		} else {
			this.refreshCellData(new OlapQuerySync.ViewArea(0, lastRowIndex, 0, 50));
		}

		// Hands the value count accumulated across all windows, together with the limit, to the
		// export helper.
		ExportExceptionHelper.getInstance().judgeMaxExportSize(totalValueSize,maxExportSize);
	}

	/**
	 * Added to on every refreshCellData call and never reset in this class, so it grows across
	 * refreshes on the same instance.
	 */
	private int totalValueSize = 0;


	@Override
	protected void refreshCellData(OlapQuerySync.ViewArea viewArea) {
		if (!isRefreshData) {
			return;
		}
		if (viewArea == null) {
			return;
		}
		//动态获取刷新范围,刷新范围外面的数据
		Pair<Map<String, Set<CellDimMember>>, Map<String, List<String[]>>> memInfoPair = this.getAllDimensionMembers(viewArea);
		if (memInfoPair != null) {
			Map<String, Set<CellDimMember>> alldimensionWithMembers = memInfoPair.p1;
			Map<String, List<String[]>> allFilterCubeDimList = memInfoPair.p2;
			// This return also skips cacheRefreshRows below.
			if (this.allDataIsRefresh) {
				return;
			}
			if (alldimensionWithMembers == null) {
				return;
			}
			OlapQuerySync olapQuerySync = new OlapQuerySync(this.getTemplateModel(), this.getSpreadManager(),
					this.getspreadContainer(), this.getView().getPageId(), viewArea, this.getRefreshedRows(),
					alldimensionWithMembers, allFilterCubeDimList, getModelCacheHelper());
			// Reads the report id that DataExportCommand stores in the page cache under
			// "current_report_id".
			olapQuerySync.setRptEntityId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
			olapQuerySync.setProcessId(this.getTaskProcessId());
			olapQuerySync.setProcessType(this.getProcessType());
			Set<Long> bizRuleSet = this.getBizRules();
			// Business rules are passed on only when at least one is present.
			if (bizRuleSet != null && bizRuleSet.size() > 0){
				olapQuerySync.setBizRules(bizRuleSet);
			}
			olapQuerySync.setIsRuleExecution(this.isRuleExecution());

			//导出导入标识
			olapQuerySync.setExport(true);
			//先赋值成全屏
			int dataSize = olapQuerySync.refreshCellData(false);
			totalValueSize += dataSize;
		}
		//异步刷新会去判断此行是否刷新过
		this.cacheRefreshRows(viewArea);
		this.cacheSpreadManager();
	}

	@Override
	public void cacheSpreadManager() {
		// POI 仅仅做导出excel直接可以保存即可 不用缓存
	}

	/**
	 * 保存报表数据
	 */
	@Override
	public boolean beginSaveReportData() {
		// Maps each page view dimension to the number of its selected member, which
		// doSaveReportData uses to identify the page being saved.
		Map<String, String> pageViewMemberMap = new HashMap<>(16);
		for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
			pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
		}
		return this.doSaveReportData(pageViewMemberMap);
	}

	@Override
	protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
		OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
		// Any data saved through this process is tagged as a report import audit event, with the
		// template number as the trace operation.
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ReportImport));
	}


	public boolean isBatchRefreshRows() {
		return batchRefreshRows;
	}

	public void setBatchRefreshRows(boolean batchRefreshRows) {
		this.batchRefreshRows = batchRefreshRows;
	}

	public int getBatchRowSize() {
		return batchRowSize;
	}

	public void setBatchRowSize(int batchRowSize) {
		this.batchRowSize = batchRowSize;
	}

	@Override
	public ISpreadContainer getspreadContainer() {
		// Created on first use from workbook, fileName, sheetName and exportLogId as they stand at
		// that moment.
		if (spreadContainer == null) {
			spreadContainer = new POISpreadContainer(this.workbook, fileName, sheetName, exportLogId);

		}
		return spreadContainer;
	}

	public void setSpreadContainer(ISpreadContainer spreadContainer) {
		this.spreadContainer = spreadContainer;
	}

	/**
	 * 返回工作簿，给其他地方使用
	 */
	public Workbook getWorkbook() {
		return this.workbook;
	}

	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);
		// Runs after the parent has handled the event, overriding whatever null-value flag the
		// parent left on it.
		cellValueEvent.setSetValueNull(false);
	}

	@Override
	public String getBizEntityNumber() {
		if (StringUtils.isEmpty(sheetName)) {
			// With no sheet name, a localized "import data" label is returned instead of the
			// parent's entity number.
			return ResManager.loadKDString("导入数据", "POIFixReportProcess_04", "epm-eb-formplugin");
		}
		return super.getBizEntityNumber();
	}


	@Override
	public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
		// A null or empty list leaves any earlier cached filter in place.
		if (CollectionUtils.isNotEmpty(filterMemberMap)) {
			this.getPageCache().put(this.getProcessId() + "filterMemberCache", ObjectSerialUtil.toByteSerialized(filterMemberMap));
		}
	}

	@Override
	public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
		String filterInfoStr = this.getPageCache().get(this.getProcessId() + "filterMemberCache");
		// With nothing cached, a new empty list is returned rather than null.
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(filterInfoStr)) {
			return new ArrayList<>(16);
		}
		return (List<Map<String, List<MemberCondition>>>) ObjectSerialUtil.deSerializedBytes(filterInfoStr);
	}

	/**
	 * Holds the metric member from the most recent afterEnumSpreadF7LookUpData call; null until
	 * that runs.
	 */
	private Member currentCellMetricMember = null;

	public Member getCurrentCellMetricMember() {
		return currentCellMetricMember;
	}

	@Override
	public void afterEnumSpreadF7LookUpData(Member metricMember) {
		super.afterEnumSpreadF7LookUpData(metricMember);
		currentCellMetricMember = metricMember;
	}

	/**
	 * 设置枚举样式
	 */
	@Override
	protected void setEnumStyle() {
		// POI 设置枚举样式
		SpreadStyleControlContext spreadStyleControlContext = getSpreadStyleControlContext();
		// With no style context there are no enum cells to apply.
		if (spreadStyleControlContext == null) {
			return;
		}
		if (spreadStyleControlContext.getRowEnumCells().size() > 0) {
			// Row-based enum cells are passed to the container first; column-based ones follow
			// below.
			this.getspreadContainer().setFListCellsByRow(spreadStyleControlContext.getRowEnumCells(), true, true);
		}

		if (spreadStyleControlContext.getColEnumCells().size() > 0) {
			this.getspreadContainer().setFListCellsByCol(spreadStyleControlContext.getColEnumCells(), true, true);
		}
	}
}
