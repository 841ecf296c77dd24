/*
 * Builds one timing line: add appends the time a step took, and toString appends the total.
 */
package kd.epm.eb.common.utils;

/**
 * 分步计时日志：每步记录距上一步的毫秒数
 */
public class LogStats {

    private final StringBuilder info;
    private final long start = System.currentTimeMillis();
    private long last = start;

    public LogStats(String prefix) {
        info = new StringBuilder(prefix);
    }

    public void addInfo(String text) {
        info.append(text);
    }

    public void add(String step) {
        long now = System.currentTimeMillis();
        // For example, prefix "load:" and add("query") called 120 ms after the start give
        // "load:query120ms;".
        info.append(step).append(now - last).append("ms;");
        last = now;
    }

    @Override
    public String toString() {
        // The total runs up to the last add, not to now, so time after the final step isn't
        // counted.
        return info + "total:" + (last - start) + "ms";
    }
}
