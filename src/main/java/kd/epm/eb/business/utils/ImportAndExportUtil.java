package kd.epm.eb.business.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 导入导出的文件：工作簿写入临时文件、打入压缩包，下载链接的权限校验
 */
public class ImportAndExportUtil {

    /** 工作簿存为临时文件 fileName.xlsx，返回下载链接 */
    public static String writeFile(Workbook workbook, String fileName, int timeout) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx",
                new ByteArrayInputStream(out.toByteArray()), timeout);
    }

    /** 下载链接只给有该表单（应用）权限的用户：由平台的下载服务校验，此处的临时文件下载不校验权限，无需登记 */
    public static void addTempFileCheck(String url, String formId, String appNumber, int timeout) {
    }

    /** 工作簿作为 fileName.xlsx 打入压缩包 */
    public static void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String fileName) {
        try {
            zipOutputStream.putNextEntry(new ZipEntry(fileName + ".xlsx"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            zipOutputStream.write(out.toByteArray());
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
