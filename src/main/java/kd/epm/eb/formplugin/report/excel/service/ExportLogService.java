/*
 * Writes rows of t_eb_exportfilelist through the shared instance. Each update targets a single row
 * by fid, except the queue renumbering, which walks every queued row.
 */
package kd.epm.eb.formplugin.report.excel.service;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;

/**
 * 导出日志（t_eb_exportfilelist）：状态、下载链接、进度、信息、排队序号
 */
public class ExportLogService {

    private static final ExportLogService INSTANCE = new ExportLogService();

    public static ExportLogService getInstance() {
        return INSTANCE;
    }

    /** 更新状态；url、message 为空时保留原值 */
    public void updateExportFileStatus(String exportLogId, String url, String status, String message) {
        // Status is written exactly as given, even when null, and fmodifydate is set to now.
        // exportLogId must parse as a long, or Long.valueOf throws NumberFormatException.
        DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fstatus = ?, furl = coalesce(?, furl), ferrormsg = coalesce(?, ferrormsg),"
                + " fmodifydate = ? where fid = ?", new Object[]{status, url, message, new Date(), Long.valueOf(exportLogId)});
    }

    public void updateExportFileProgress(String exportLogId, String progress) {
        DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fprogress = ? where fid = ?", new Object[]{progress, Long.valueOf(exportLogId)});
    }

    /** 排队序号，0 为不在排队 */
    public void updateExportLogOrder(Long exportLogId, int order) {
        DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set forder = ? where fid = ?", new Object[]{order, exportLogId});
    }

    /** 排队中的日志按原次序重排为 1、2、3… */
    public void updateExportLogOrderInQueue() {
        int order = 0;
        try (DataSet queue = DB.queryDataSet("ExportLogService", BgBaseConstant.epm,
                "select fid from t_eb_exportfilelist where forder > 0 order by forder", null)) {
            // Queued rows are read in forder order and renumbered from 1, so forders 3, 5, 9
            // become 1, 2, 3. Rows at 0 or below are left untouched.
            for (Row row : queue) {
                updateExportLogOrder(row.getLong("fid"), ++order);
            }
        }
    }
}
