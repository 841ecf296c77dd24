/*
 * Groups an export log id with the per-report export requests and takes task-wide settings from
 * the first request: its model id and its limits. A limit of zero or less falls back to a fixed
 * default. With an empty list, the model id is null and every limit is its default.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * 一个导出任务：导出日志与要导出的报表
 */
public class ReportExportTaskRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long exportLogId;
    private List<ReportExportDataRequest> exportDataRequests = new ArrayList<>(16);

    public Long getExportLogId() {
        return exportLogId;
    }

    public void setExportLogId(Long exportLogId) {
        this.exportLogId = exportLogId;
    }

    /** 体系与导出限制取自（导出对话框给出的）第一张报表的请求，限制未设置时为默认值 */
    public Long getModelId() {
        // Later requests are not consulted, even if their model ids differ.
        return exportDataRequests.isEmpty() ? null : exportDataRequests.get(0).getModelId();
    }

    public int getMaxExportSize() {
        // E.g. a first request with maxExportSize 0 gives 500000, and one with 1000 gives 1000.
        return limit(ReportExportDataRequest::getMaxExportSize, 500000);
    }

    public int getExportTimeout() {
        return limit(ReportExportDataRequest::getExportTimeout, 1800);
    }

    public int getMaxExportSheet() {
        return limit(ReportExportDataRequest::getMaxExportSheet, 255);
    }

    public int getMaxExportEntity() {
        return limit(ReportExportDataRequest::getMaxExportEntity, 255);
    }

    private int limit(ToIntFunction<ReportExportDataRequest> limit, int defaultValue) {
        // Only the first request's limit is read; a negative value is treated like 0.
        int value = exportDataRequests.isEmpty() ? 0 : limit.applyAsInt(exportDataRequests.get(0));
        return value > 0 ? value : defaultValue;
    }

    public List<ReportExportDataRequest> getExportDataRequests() {
        return exportDataRequests;
    }

    public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
        this.exportDataRequests = exportDataRequests;
    }
}
