package Forms;

import org.apache.log4j.Logger;

/**
 * Static shortcuts to the "mainlogger" log.
 */
final class Logger2 {
    private static Logger logger = Logger.getLogger("mainlogger");

    private Logger2() {
    }

    static void error(String message) {
        logger.error(message);
    }

    static void error(Throwable t) {
        logger.error(t);
    }

    static void error(String message, Throwable t) {
        logger.error(message, t);
    }

    static void warn(String message) {
        logger.warn(message);
    }

    static void warn(String message, Throwable t) {
        logger.warn(message, t);
    }
}
