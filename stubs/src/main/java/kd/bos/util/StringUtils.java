// Stand-in for the Cosmic platform's kd.bos.util.StringUtils.
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
