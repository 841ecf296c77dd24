package kd.epm.eb.spread.report.excel.entity.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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

    public List<ReportExportDataRequest> getExportDataRequests() {
        return exportDataRequests;
    }

    public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
        this.exportDataRequests = exportDataRequests;
    }
}
