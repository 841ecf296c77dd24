// Stands in for the export command of issue 16 until that branch is merged (its real file is still excluded from the build): only zipWorkBook. Drop this file at the merge.
package kd.epm.eb.formplugin.report.excel.command;

import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Workbook;

import kd.epm.eb.business.utils.ImportAndExportUtil;

public class POIExportCommand {

    public void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
        ImportAndExportUtil.zipWorkBook(zipOutputStream, workbook, excelFileName);
    }
}
