/*
 * Runs an import of one or more uploaded workbooks and builds the result returned to the caller.
 * The constructor gives the shared ImportBaseManager a fresh ImportErrorManager, then creates an
 * ImportExcelManager for each file until the first file-level error. execute checks that the
 * scheme or task still allows importing, runs the workbooks in order with the current index stored
 * in the base manager, and turns the collected errors into a success flag, a message and an
 * optional downloadable error log. It also updates the export-file list row named in the page
 * cache and reports 100% progress.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @Description 文件管理器
 */
public class ImportManager {
    private static final Log log = LogFactory.getLog(ImportManager.class);

    private final ImportBaseManager importBaseManager;
    private final List<ImportExcelFileInfo> importExcelFileInfos;

    /**
     * Holds only the workbooks built before the first file error.
     */
    private final List<ImportExcelManager> importExcelManagers = new ArrayList<>(16);

    public ImportManager(List<ImportExcelFileInfo> importExcelFileInfos, ImportBaseManager importBaseManager) {
        this.importExcelFileInfos = importExcelFileInfos;
        this.importBaseManager = importBaseManager;
        // This must be set before build, because each ImportExcelManager constructor records its
        // errors on this manager.
        this.importBaseManager.setImportErrorManager(new ImportErrorManager());
        build();
    }

    private void build() {
        // With a null or empty list no managers exist, so execute imports nothing and reports
        // success unless the scheme or task check fails.
        if (CollectionUtils.isEmpty(importExcelFileInfos)) {
            return;
        }

        importBaseManager.setImportFileCount(importExcelFileInfos.size());

        for (ImportExcelFileInfo importExcelFileInfo : importExcelFileInfos) {
            // Once a file fails to load, for example with too many sheets, later files are never
            // opened, and beforeImport then refuses the whole import.
            if (importBaseManager.getImportErrorManager().hasFileError()) {
                break;
            }

            importExcelManagers.add(new ImportExcelManager(importExcelFileInfo, importBaseManager));
        }
    }

    public ImportExcelResult execute() {
        boolean isPass = beforeImport();
        if (isPass) {
            doImport();
        }

        return afterImport();
    }

    /**
     * For the REPORT process type the scheme's status flag must be true. Otherwise only single
     * imports check that the task is enabled. When the queried record is not found, the check
     * passes.
     */
    private boolean beforeImport() {
        if (importBaseManager.getImportErrorManager().hasFileError()) {
            return false;
        }
        if (Objects.equals(importBaseManager.getProcessType(), ProcessTypeEnum.REPORT.getNumber())) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rptscheme", "status", new QFilter[]{new QFilter("id", "=", importBaseManager.getSchemeId())});
            if (dynamicObject != null) {
                boolean status = dynamicObject.getBoolean("status");
                if (!status) {
                    String errorInfo = ResManager.loadKDString("编制方案已被禁用或关闭，不允许导入数据。", "BgmReportImportDataTask_003", "epm-eb-formplugin");
                    importBaseManager.getImportErrorManager().addFileError(errorInfo);
                    return false;
                }
            }
        } else if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_taskprocess", "task", new QFilter[]{new QFilter("id", "=", importBaseManager.getTaskProcessId())});
            if (dynamicObject != null) {
                boolean taskNotEnable = BgTaskExecuteHelper.isTaskNotEnable(dynamicObject.getLong("task"));
                if (taskNotEnable) {
                    String errorInfo = ResManager.loadKDString("任务未启用，不允许导入数据。", "BgmReportImportDataTask_004", "epm-eb-formplugin");
                    importBaseManager.getImportErrorManager().addFileError(errorInfo);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The index starts at 0 and increases by one per workbook; ImportExcelManager uses it for its
     * sheet errors and its error workbook.
     */
    public void doImport() {
        // 依次导入各个workBook，并更新当前workBook索引
        int index = 0;
        for (ImportExcelManager importExcelManager : importExcelManagers) {
            importBaseManager.setCurrentWorkBookIndex(index++);
            importExcelManager.execute();
        }
    }

    private ImportExcelResult afterImport() {
        ImportExcelResult result = new ImportExcelResult();

        Map<String, Object> returnDataMap = new HashMap<>(16);
        returnDataMap.put("success", true);
        returnDataMap.put("errorMessage", "");

        IPageCache pageCache = importBaseManager.getFormView().getPageCache();

        //拿一下列表ID
        String exportFileId = pageCache.get("errorFileId");

        //前端提示文件信息错误信息
        if (importBaseManager.getImportErrorManager().hasFileError()) {
            returnDataMap.put("success", false);
            // Only the first recorded file error is shown to the user.
            returnDataMap.put("errorMessage", importBaseManager.getImportErrorManager().getImportFileError().get(0).getErrorDesc());

            //导入结束后， 输出文件错误召回临时文件
        } else if (importBaseManager.getImportErrorManager().hasSheetOrCellError() || importBaseManager.getImportErrorManager().hasCellInfo()) {
            // The url stays empty if writing the log fails, so the list row's url is then left
            // unchanged.
            String url = "";
            Map<String, Workbook> errorWorkBookMap = importBaseManager.getImportErrorManager().getErrorWorkBookMap();

            if (errorWorkBookMap.size() > 0) {
                String fileName = ResManager.loadKDString("导入数据-日志文件", "BgmReportImportDataPlugin_12", "epm-eb-formplugin");
                //出错加提示语
                if (importBaseManager.getImportErrorManager().hasSheetOrCellError()) {
                    // Sheet or cell errors mark the import as failed. Recorded cell information
                    // alone still counts as success but comes with a warning to download the log.
                    returnDataMap.put("success", false);
                    returnDataMap.put("errorMessage", ResManager.loadKDString("导入失败，详情查看错误日志。", "BgmReportImportDataTask_4",
                            "epm-eb-formplugin"));
                    result.setCode("failed");
                } else {
                    returnDataMap.put("success", true);
                    returnDataMap.put("errorMessage", ResManager.loadKDString("导入成功（存在锁定或者重复的维度组合，下载日志查看具体信息）。", "BgmReportImportDataTask_6",
                            "epm-eb-formplugin"));
                }

                //收集日志 如果有多份错误文件
                if (errorWorkBookMap.size() > 1) {
                    // Several error workbooks are zipped in memory, and each entry is named after
                    // its map key followed by the log file name.
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);

                    try {
                        POIExportCommand poiExportCommand = new POIExportCommand();
                        for (Map.Entry<String, Workbook> entry : errorWorkBookMap.entrySet()) {
                            poiExportCommand.zipWorkBook(zipOutputStream, entry.getValue(), entry.getKey() + "_" + fileName);
                        }
                    } finally {
                        try {
                            // Closing the ByteArrayOutputStream has no effect; the zip stream must
                            // be closed before toByteArray so that the archive's trailing data is
                            // included.
                            outStream.close();
                            zipOutputStream.close();
                            ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
                            // The zip is kept for the same 12-hour lifetime as the single-file
                            // branch.
                            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", inStream, 3600 * 12);
                            inStream.close();
                        } catch (IOException e) {
                            log.error(e);
                            returnDataMap.put("errorMessage", ResManager.loadKDString("导入日志文件生成失败。", "ImportManager_01", "epm-eb-formplugin"));
                        }
                    }
                } else {
                    //只有一份错误文件，直接输出
                    for (Map.Entry<String, Workbook> entry : errorWorkBookMap.entrySet()) {
                        try {
                            url = ImportAndExportUtil.writeFile(entry.getValue(), entry.getKey() + "_" + fileName, 3600 * 12);    //12小时，按60分钟，乘以12
                        } catch (IOException e) {
                            log.error(e);
                            returnDataMap.put("errorMessage", ResManager.loadKDString("导入日志文件生成失败。", "ImportManager_01", "epm-eb-formplugin"));
                        }
                    }
                }
                // This is read back further down into the returned data under errorFileUrl.
                pageCache.put("errorFileUrl", url);
                if (StringUtils.isNotEmpty(exportFileId) && StringUtils.isNotBlank(url)) {
                    // The row is first set to IMPORT_FAIL. In the cell-information-only case
                    // success is still true, so the update further down changes the status to
                    // IMPORT_END.
                    DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? " + ",fstatus = ? ," + "furl =? where fid = ?", new Object[]
                            {TimeServiceHelper.now(), ExportFileStatusEnum.IMPORT_FAIL.getIndex(), url,
                            IDUtils.toLong(exportFileId)});
                }

                DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fprogress = ?  where fid = ?", new Object[]{"100%",
                        IDUtils.toLong(exportFileId)});
            }
        }

        // A file error or sheet/cell error makes this false; every other path leaves the initial
        // true.
        boolean isSuccess = (boolean) returnDataMap.get("success");
        //修改一下导入文件列表的出参 导入结束成功或者失败、还有时间
        if (StringUtils.isNotEmpty(exportFileId)) {
            if (isSuccess) {
                //导入成功，状态更正为导入结束
                DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ?, fstatus = ?, ferrormsg = ?, ffinishtime = ? where" + " fid = ?", new Object[]{
                        TimeServiceHelper.now(),
                        ExportFileStatusEnum.IMPORT_END.getIndex(),
                        returnDataMap.get("errorMessage"), TimeServiceHelper.formatUserNow(),
                        IDUtils.toLong(exportFileId)});
            } else {
                //导入异常，状态更正为导入失败
                DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ?, fstatus = ?, ferrormsg = ?, ffinishtime = ? where" + " fid = ?", new Object[]{
                        TimeServiceHelper.now(),
                        ExportFileStatusEnum.IMPORT_FAIL.getIndex(),
                        returnDataMap.get("errorMessage"), TimeServiceHelper.formatUserNow(),
                        IDUtils.toLong(exportFileId)});
            }

            // The progress cache entry for this file is dropped once its final status is written.
            Cache.get().remove("importprocess_" + exportFileId);
        }

        // The page cache is written only when error workbooks exist, so a run without them returns
        // whatever url the cache already held.
        returnDataMap.put("errorFileUrl", pageCache.get("errorFileUrl"));
        returnDataMap.put("errorFileId", pageCache.get("errorFileId"));

        result.setData(returnDataMap);

        // Progress is reported as 100 whatever the outcome.
        importBaseManager.getBgmReportImportDataTask().feedBackProgress(100);

        return result;
    }

}
