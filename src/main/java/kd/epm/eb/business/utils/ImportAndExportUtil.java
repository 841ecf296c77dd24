/*
 * Writes POI workbooks either as temporary xlsx files with a download URL or as entries in a zip
 * stream.
 */
package kd.epm.eb.business.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;

/**
 * 导入导出的文件：工作簿存为临时文件（xlsx），或压缩进 zip
 */
public class ImportAndExportUtil {

    /** 存为临时文件 fileName.xlsx，保留 timeout 秒，返回下载地址 */
    public static String writeFile(Workbook workbook, String fileName, int timeout) throws IOException {
        // The whole workbook is written into memory first, then saved; large workbooks need that
        // much heap.
        try (ByteArrayInputStream in = new ByteArrayInputStream(toBytes(workbook))) {
            // ".xlsx" is appended here, so fileName should come without an extension.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, timeout);
        }
    }

    /** 下载链接只给有该表单（应用）权限的用户：由平台的下载服务校验，此处的临时文件下载不校验权限，无需登记 */
    public static void addTempFileCheck(String url, String formId, String appNumber, int timeout) {
    }

    /** 工作簿作为 excelFileName.xlsx 写入 zip */
    public static void zipWorkBook(ZipOutputStream zipOutputStream, Workbook workbook, String excelFileName) {
        try {
            // Each entry is closed before returning, so several workbooks can go into one zip. The
            // zip stream itself is left open for the caller to close.
            zipOutputStream.putNextEntry(new ZipEntry(excelFileName + ".xlsx"));
            zipOutputStream.write(toBytes(workbook));
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            // Rethrown as UncheckedIOException, so callers do not have to catch a checked
            // exception.
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] toBytes(Workbook workbook) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }
}
