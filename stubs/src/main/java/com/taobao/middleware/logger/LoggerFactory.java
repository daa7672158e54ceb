/*
 * Stand-in for the Taobao middleware LoggerFactory, which no registry serves to this project: one
 * logger per name.
 */
package com.taobao.middleware.logger;

import java.util.concurrent.ConcurrentHashMap;

public class LoggerFactory {

    private static final ConcurrentHashMap<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();

    public static Logger getLogger(String name) {
        Logger logger = LOGGERS.get(name);
        if (logger == null) {
            LOGGERS.putIfAbsent(name, new Logger(name));
            logger = LOGGERS.get(name);
        }
        return logger;
    }
}
