/*
 * Keeps, for each cache key such as "reportExportJob_100" for model 100, an in-process list of
 * running export task requests. cache appends to the key's list, creating it on first use. remove
 * drops the entries that share the request's export log id.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * 体系下正在执行的导出任务（按导出日志区分）
 */
public class ReportExportJobCacheHelper {

    private static final Map<String, List<ReportExportTaskRequest>> JOBS = new ConcurrentHashMap<>(16);

    public static String getReportExportJobInfoCacheKey(Long modelId) {
        return "reportExportJob_" + modelId;
    }

    public static void cache(String key, ReportExportTaskRequest request) {
        JOBS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(request);
    }

    public static void remove(String key, ReportExportTaskRequest request) {
        List<ReportExportTaskRequest> jobs = JOBS.get(key);
        if (jobs != null) {
            // Ids are compared as strings, so a Long and its string form match. A list emptied
            // here stays in the map.
            jobs.removeIf(job -> String.valueOf(job.getExportLogId()).equals(String.valueOf(request.getExportLogId())));
        }
    }
}
