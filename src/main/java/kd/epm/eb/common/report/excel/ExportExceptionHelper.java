/*
 * A single shared instance keeps export deadlines in a concurrent map keyed by export log id as
 * text. setTimeout records a deadline, judgeExportCancel throws once it has passed, and
 * removeCancelExportLogIdCache drops it when the export ends.
 */
package kd.epm.eb.common.report.excel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;

/**
 * 导出过程的中止判断：超时（按导出日志记录的截止时间）、单个报表的单元格数上限
 */
public class ExportExceptionHelper {

    private static final ExportExceptionHelper INSTANCE = new ExportExceptionHelper();

    private final Map<String, Long> deadlines = new ConcurrentHashMap<>(16);

    public static ExportExceptionHelper getInstance() {
        return INSTANCE;
    }

    public void setTimeout(String exportLogId, int timeoutSeconds) {
        // Multiplying by 1000L keeps the arithmetic in long so large second counts don't overflow
        // int; e.g. 30 gives now plus 30000 ms.
        deadlines.put(exportLogId, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    public void judgeExportCancel(Long exportLogId) {
        // A null id, or one without a deadline, never times out; the id is stringified to match
        // setTimeout's keys.
        Long deadline = exportLogId == null ? null : deadlines.get(String.valueOf(exportLogId));
        if (deadline != null && System.currentTimeMillis() > deadline) {
            throw new KDEpmExportTimeoutException(ResManager.loadKDString("导出超时。", "ExportExceptionHelper_0", "epm-eb-common"));
        }
    }

    public void judgeMaxExportSize(int cellCount, int maxExportSize) {
        if (cellCount > maxExportSize) {
            throw new KDEpmExportMaxException(ResManager.loadResFormat("报表的单元格数%1超过了导出的上限%2。",
                    "ExportExceptionHelper_1", "epm-eb-common", cellCount, maxExportSize));
        }
    }

    /** 导出结束：去掉其截止时间 */
    public void removeCancelExportLogIdCache(Long exportLogId) {
        deadlines.remove(String.valueOf(exportLogId));
    }
}
