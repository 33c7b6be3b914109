// Stand-in for the platform: loggers backed by java.util.logging (debug and info at FINE).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            public void debug(String msg) {
                logger.fine(msg);
            }

            // Info goes out at FINE, not at the platform's info level, so java.util.logging's
            // default INFO threshold hides it.
            public void info(String msg, Object... args) {
                logger.log(Level.FINE, msg, args);
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(Throwable t) {
                logger.log(Level.WARNING, String.valueOf(t.getMessage()), t);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
            }
        };
    }
}
