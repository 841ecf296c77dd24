// Stand-in for the Cosmic platform's LogFactory: loggers write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void debug(String msg, Object... args) {
                write(Level.FINE, msg, args);
            }

            @Override
            public void info(String msg, Object... args) {
                write(Level.INFO, msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                write(Level.WARNING, msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                write(Level.SEVERE, msg, args);
            }

            @Override
            public void error(Object msg) {
                if (msg instanceof Throwable) {
                    logger.log(Level.SEVERE, ((Throwable) msg).getMessage(), (Throwable) msg);
                } else {
                    logger.severe(String.valueOf(msg));
                }
            }

            private void write(Level level, String msg, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                StringBuilder text = new StringBuilder(String.valueOf(msg));
                for (Object arg : args) {
                    if (arg != thrown) {
                        text.append(' ').append(arg);
                    }
                }
                logger.log(level, text.toString(), thrown);
            }
        };
    }
}
