/*
 * Drives the bgm_exportreportlist dialog with a report page's parameters. It checks that the
 * template list is filtered to the given template and that both options show with their defaults.
 * It then exports and checks the single request handed back. Reopening shows the saved divide-cell
 * choice, and opening without a template id fails.
 */
package kd.epm.eb.formplugin.report.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.formplugin.report.excel.command.DataExportCommandTest.save;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

/** The export options dialog: the template, the options remembered per user, one export request back to the report. */
class ExportReportListPluginTest {

    @Test
    void theDialogReturnsOneExportRequestAndRemembersTheOptions() {
        RequestContext.signIn(7_700_016L, "r16");
        Object templateId = save("eb_templateentity", "name", "收入表");
        Object reportId = save("eb_reportprocess");
        Map<String, Object> params = new HashMap<>();
        params.put("templateId", templateId);
        params.put("reportProcessId", reportId);
        params.put("processId", 55L);
        params.put("entityId", 11L);
        params.put("orgViewId", 22L);
        params.put("modelId", 33L);
        params.put("processType", ProcessTypeEnum.REPORT.getNumber());
        params.put("exportType", "EXPORT_DATA");
        params.put("defaultDimMemberMap", "{\"Version\": \"V1\"}");
        params.put("showDimType", "1");
        params.put("entityName", "总部");
        params.put("versionName", "预算");
        params.put("billstatus", "B");
        FormView view = FormView.open("bgm_exportreportlist", params, null);
        // The first filter on the list control carries the template id passed in the parameters.
        assertEquals(templateId, ((BillList) view.getControl("billlistap")).getQFilters().get(0).getValue());
        // The divide-cell default comes back as the string "false", while the export-data default
        // is the boolean true.
        assertEquals(Arrays.asList("false", true, true, false), Arrays.asList(view.getModel().getValue("checkbox_isdividecell"),
                view.getModel().getValue("isexportdata"), view.visible.get("checkbox_isdividecell"), view.visible.get("isexportdata")));

        view.getModel().setValue("checkbox_isdividecell", true);
        view.click("btn_export");
        assertTrue(view.isClosed());
        List<ReportExportDataRequest> requests = (List<ReportExportDataRequest>) view.getReturnData();
        ReportExportDataRequest request = requests.get(0);
        // The file name joins the template, entity and version names with underscores, 收入表 + 总部 +
        // 预算 giving 收入表_总部_预算. The JSON text of defaultDimMemberMap comes back parsed into a map.
        assertEquals(Arrays.asList(1, "收入表_总部_预算", "收入表", reportId, 55L, true, false, true, Collections.singletonMap("Version", "V1")),
                Arrays.asList(requests.size(), request.getFileName(), request.getSheetName(), request.getProcessId(), request.getReportProcessId(),
                        request.getDivideCell(), request.getIncludePageDim(), request.isShowDimNumber(), request.getDefaultDimMemberMap()));
        // A fresh dialog for the same signed-in user starts from the value chosen before the
        // export, now "true".
        assertEquals("true", FormView.open("bgm_exportreportlist", params, null).getModel().getValue("checkbox_isdividecell"));

        params.remove("templateId");
        // Without templateId the dialog refuses to open, rather than showing an empty list.
        assertEquals("模板获取失败。", assertThrows(KDBizException.class, () -> FormView.open("bgm_exportreportlist", params, null)).getMessage());
    }
}
