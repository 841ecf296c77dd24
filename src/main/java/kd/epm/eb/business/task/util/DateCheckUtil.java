/*
 * Checks that a text is a valid date for a pattern: strictly parsed, fully consumed, and
 * re-formatted to the expected length.
 */
package kd.epm.eb.business.task.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期文本的校验
 */
public class DateCheckUtil {

    /** value 整个按 pattern 严格解析为日期，且按 pattern 写出的长度为 length */
    public static boolean isLegalDate(int length, String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // over.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = value == null ? null : format.parse(value, position);
        // The index check rejects trailing characters after the date. The length check compares
        // the re-formatted text, so values written with more or fewer digits than the pattern's
        // own output fail.
        return date != null && position.getIndex() == value.length() && format.format(date).length() == length;
    }
}
