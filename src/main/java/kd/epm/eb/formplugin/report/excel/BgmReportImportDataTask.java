/*
 * Runs a report data import as a scheduled task. execute rebuilds a headless page from the passed
 * custom params, opens each uploaded file from the temp file cache, and hands the files with an
 * ImportBaseManager to ImportManager; the outcome is kept for getResult. Because the
 * ImportBaseManager holds this task, the import code can reach feedBackProgress and updatePercent.
 * Both methods use the errorFileId taken from the params.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.report.excel.domain.ImportBaseManager;
import kd.epm.eb.formplugin.report.excel.domain.ImportManager;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;

/**
 * 报表数据导入的后台任务：参数为导入对话框（BgmReportImportDataPlugin）带回的 fileUrl（上传文件地址的 JSON 数组）与
 * customParams（报表页面的参数，见 ImportBaseManager；另有导入日志 t_eb_exportfilelist 的 id：errorFileId）。
 * 在无界面的页面上导入全部文件，进度写入导入日志与缓存 importprocess_&lt;errorFileId&gt;。
 */
public class BgmReportImportDataTask extends AbstractTask {

    /**
     * Set at the start of execute; both progress methods depend on it.
     */
    private String errorFileId;
    private ImportExcelResult result;

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bgm_reportimportdata");
        parameter.setPageId(UUID.randomUUID().toString());
        parameter.setCustomParams((Map<String, Object>) map.get("customParams"));
        IFormView view = new FormView(parameter);
        // Kept on the task and in the page cache, so the import code and progress reporting use
        // the same log id.
        errorFileId = IDUtils.toString(parameter.getCustomParam("errorFileId"));
        view.getPageCache().put("errorFileId", errorFileId);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<ImportExcelFileInfo> files = new ArrayList<>(4);
        // fileUrl is a JSON array string. Each file's name is the part after the last slash, e.g.
        // a/b/data.xlsx gives data.xlsx, or the whole string when there is no slash.
        for (String url : JSON.parseArray((String) map.get("fileUrl"), String.class)) {
            files.add(new ImportExcelFileInfo(url.substring(url.lastIndexOf('/') + 1), tempFileCache.getInputStream(url)));
        }
        // Runs synchronously; result stays null if anything in execute throws first.
        result = new ImportManager(files, new ImportBaseManager(view, this)).execute();
    }

    /** 导入的结果 */
    public ImportExcelResult getResult() {
        return result;
    }

    /** 导入日志的进度 */
    public void feedBackProgress(int progress) {
        // 空 id 经 IDUtils.toLong 为 0（updateExportFileProgress 的 Long.valueOf 不接受空串）
        ExportLogService.getInstance().updateExportFileProgress(String.valueOf(IDUtils.toLong(errorFileId)), progress + "%");
    }

    /** 导入中的进度，报表页面从缓存中读 */
    public void updatePercent(int progress, String desc, Map<String, Object> data) {
        // For example, errorFileId 123 writes the percentage under importprocess_123.
        Cache.get().put("importprocess_" + errorFileId, String.valueOf(progress));
    }
}
