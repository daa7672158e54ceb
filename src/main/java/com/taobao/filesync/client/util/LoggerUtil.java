/*
 * Owns the single filesync-client logger that every other class here fetches through getLogger.
 */
package com.taobao.filesync.client.util;

import com.taobao.middleware.logger.Level;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoggerUtil {

    private static final AtomicBoolean inited = new AtomicBoolean(false);

    private static final Logger logger = LoggerFactory.getLogger("filesync-client");

    public static final Logger getLogger() {
        return logger;
    }

    /**
     * Takes effect once per class loader: compareAndSet lets only the first call set the level and
     * attach the filesync-client.log appender. Later calls do nothing, even with another level, so
     * use setLevel to change the level afterwards.
     */
    public static void initLogger(String level) {

        if (inited.compareAndSet(false, true)) {
            logger.setLevel(Level.codeOf(level));
            logger.activateAppender("filesync-client", "filesync-client.log",
                    "utf-8");
            // Turning additivity off keeps these events out of the parent loggers' appenders.
            logger.setAdditivity(false);
        }
    }

    public static void setLevel(String level) {
        logger.setLevel(Level.codeOf(level));
    }
}
