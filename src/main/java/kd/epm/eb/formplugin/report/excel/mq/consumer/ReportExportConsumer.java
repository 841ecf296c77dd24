/*
 * Runs one report export request as a job and tracks it in a per-model cache. The constructor
 * registers a request that carries export data under a key derived from its model id. `run`
 * delegates to `doExport`, which hands the work to a shared pool as a `POIExportCommand` and
 * blocks for up to the request's timeout in seconds. Any failure marks the export log entry as
 * failed, with the error text and trace id. The `finally` block then clears the cache entry.
 */
package kd.epm.eb.formplugin.report.excel.mq.consumer;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

/**
 * 报表导出消息消费者
 */
public class ReportExportConsumer implements Runnable {

    private static final Log log = LogFactory.getLog(ReportExportConsumer.class);
    /**
     * Stays null when the constructor receives null, and `doExport` then returns without doing
     * anything.
     */
    private ReportExportTaskRequest reportExportTaskRequest = null;

    public ReportExportTaskRequest getReportExportTaskRequest() {
        return this.reportExportTaskRequest;
    }


    /**
     * 有导出数据请求时，按模型缓存导出任务
     * @param reportExportTaskRequest
     */
    public ReportExportConsumer(ReportExportTaskRequest reportExportTaskRequest){
        if(reportExportTaskRequest == null) {
            return;
        }
        this.reportExportTaskRequest = reportExportTaskRequest;
        // Only requests with export data are cached, which matches the early returns in
        // `doExport`; those skip the `finally` removal.
        if(CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests())) {
            //互斥 缓存
            ReportExportJobCacheHelper.cache(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(
                            this.reportExportTaskRequest.getModelId()),
                    reportExportTaskRequest);
        }
    }

    @Override
    public void run() {
        doExport();
    }

    public void doExport()  {
        if(reportExportTaskRequest == null) {
            return;
        }
        // This return and the one above sit outside the try, so no cache removal runs for requests
        // that were never cached.
        if(CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
            return;
        }
        try {
            log.info("reportExport:traceId:" + RequestContext.get().getTraceId());
            log.info("reportExport:tenantId:" + RequestContext.get().getTenantId());
            log.info("reportExport:userName:" + RequestContext.get().getUserName());

            // The caller's trace id is copied onto the command so the pool thread carries the
            // request's trace.
            POIExportCommand poiExportCommand = new POIExportCommand(reportExportTaskRequest);
            poiExportCommand.setReqTraceId(RequestContext.get().getTraceId());
            // 分配任务
            Future<?> submit = null;
            try {
                submit = EpmThreadPools.exportConsumerExecuteThreadPool.submit(new ExportRunnable( poiExportCommand ));

                // 需要同步等待线程池中的任务执行完毕
                submit.get(reportExportTaskRequest.getExportTimeout(), TimeUnit.SECONDS);
            } catch (TimeoutException e){
                // Only `get` can time out here, so `submit` is already set; `cancel(true)`
                // interrupts the pool thread still running the export.
                submit.cancel(true);
                throw new KDBizException(ResManager.loadKDString("导出超时，请重试。", "POIExportCommand_002", "epm-eb-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            log.info("ReportExportConsumer reportExportTaskRequest:" + SerializationUtils.toJsonString(reportExportTaskRequest));
            log.error(e.getMessage(), e);
            String errMsg = "";
            // A `KDBizException` thrown inside the command reaches here wrapped by the `Future`,
            // so its cause holds the user-facing message. The timeout exception is thrown directly
            // and falls to the else branch.
            if (e.getCause() instanceof KDBizException) {
                errMsg = e.getCause().getMessage();
            } else {
                errMsg = e.getMessage();
            }
            String exceptionInfo = ResManager.loadResFormat("导出失败，请联系管理员处理：%1。",
                    "POIExportCommand_02",
                    "epm-eb-formplugin", new Object[]{errMsg + ", " + RequestContext.get().getTraceId()});

            log.info("--export consumer doExport update failed");
            // The numeric log id is turned into a string by concatenation; status `EXPORT_FAIL` is
            // recorded with the formatted message.
            ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "",
                    null,
                    ExportFileStatusEnum.EXPORT_FAIL.getIndex(),
                    exceptionInfo);
            // The `finally` block still runs after this return, so a failed export also releases
            // the model's cache entry.
            return;
        }
        finally {
            //互斥控制：去除缓存
            ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(
                            reportExportTaskRequest.getModelId()),
                    reportExportTaskRequest);
        }
    }


    /**
     * Wraps the command so the pool can run it and the outer thread can wait on, time out or
     * cancel it.
     */
    static class ExportRunnable implements Runnable {

        private final POIExportCommand poiExportCommand;

        public ExportRunnable(POIExportCommand poiExportCommand) {
            this.poiExportCommand = poiExportCommand;
        }

        @Override
        public void run() {
            poiExportCommand.execute();
        }
    }
}
