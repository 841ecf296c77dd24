/*
 * Buffers an uploaded stream fully in memory so the same content can be opened as many times as
 * needed. cacheInputStream reads and closes the source once. getInputStream then hands out a fresh
 * stream over those bytes on each call.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.util.IOUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 导入文件流：读入内存，可多次打开
 */
public class ImportStreamHelper {

    private static final Log log = LogFactory.getLog(ImportStreamHelper.class);

    /** 流的全部内容；读不了时为 null */
    public static ByteArrayOutputStream cacheInputStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // try-with-resources closes the caller's stream on success and on IOException alike. A
        // read failure is logged and yields null instead of a partial buffer.
        try (InputStream in = inputStream) {
            IOUtils.copy(in, outputStream);
            return outputStream;
        } catch (IOException e) {
            log.error(e);
            return null;
        }
    }

    public static InputStream getInputStream(ByteArrayOutputStream outputStream) {
        // toByteArray copies the buffer, so each returned stream reads independently from position
        // 0.
        return new ByteArrayInputStream(outputStream.toByteArray());
    }
}
