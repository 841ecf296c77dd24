package kd.epm.eb.common.utils;

/**
 * EB 的字符串工具：isEmpty、isNotEmpty、equals、join 等，同 commons-lang3
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
