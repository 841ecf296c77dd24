/*
 * Extends the spreadsheet OLAP query sync for Excel reports so that each packaged cell map also
 * carries the cell's formatter. The constructor forwards every argument unchanged, and only the
 * cell packaging step differs from the parent.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class ExcelOlapQuerySync extends OlapQuerySync {

	
	public ExcelOlapQuerySync(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager,
			ISpreadContainer spreadContainer, String pageid, ViewArea viewArea, Set<Integer> refreshedRows,
			Map<String, Set<CellDimMember>> alldimensionWithMembers, Map<String, List<String[]>> rowMemberRelMap,
			IModelCacheHelper modelCacheHelper) {
		super(templateModel, ebSpreadManager, spreadContainer, pageid, viewArea, refreshedRows, alldimensionWithMembers, rowMemberRelMap,
				modelCacheHelper);
	}

	/**
	 * Builds on the parent's map for the cell and adds the formatter under the key "fm", so any
	 * other key the parent puts in is kept as is.
	 */
	protected Map<String, Object> getPackageCellMap(ECell cell){
		Map<String, Object> cellMap = super.getPackageCellMap(cell);
		// The cast requires every cell passed in to be a StyleCell; any other ECell type throws
		// ClassCastException here.
		cellMap.put("fm", ((StyleCell)cell).getFormatter());
		return cellMap;
	}

	
}
