/*
 * Stand-in for the Taobao middleware logger's Level, which no registry serves to this project.
 * Only the levels and the lookup that the client uses.
 */
package com.taobao.middleware.logger;

public enum Level {

    DEBUG, INFO, WARN, ERROR, OFF;

    /**
     * The level of a name given in any case; any other word is refused.
     */
    public static Level codeOf(String level) {
        for (Level value : values()) {
            if (value.name().equalsIgnoreCase(level)) {
                return value;
            }
        }
        throw new IllegalArgumentException("unknown log level [" + level + "]");
    }
}
