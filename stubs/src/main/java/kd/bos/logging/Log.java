// Stand-in for the Cosmic platform's Log.
package kd.bos.logging;

public interface Log {

    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Object msg);

    /**
     * Always false here; on the platform it depends on the configured log level.
     */
    default boolean isDebugEnabled() {
        return false;
    }

    default boolean isInfoEnabled() {
        return true;
    }
}
