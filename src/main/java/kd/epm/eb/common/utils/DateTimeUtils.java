/*
 * Normalises date text in either of two known forms into yyyy-MM-dd HH:mm:ss.
 */
package kd.epm.eb.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * 日期的字符串（Date.toString() 或 yyyy-MM-dd HH:mm:ss[.S]）转为 yyyy-MM-dd HH:mm:ss；空为 ""，其他原样返回
     */
    public static String formatFromStr(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return "";
        }
        String text = dateStr.trim();
        SimpleDateFormat target = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Text that starts with a digit is read with the target pattern itself; parsing stops
            // after the seconds, so a trailing fraction such as ".0" is dropped.
            if (Character.isDigit(text.charAt(0))) {
                return target.format(target.parse(text));
            }
            // Date.toString()：去掉年份前的时区再解析
            return target.format(new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US).parse(text.replaceFirst(" \\S+ (\\d{4})$", " $1")));
        } catch (ParseException e) {
            // Text that can't be parsed comes back exactly as given, without trimming.
            return dateStr;
        }
    }
}
