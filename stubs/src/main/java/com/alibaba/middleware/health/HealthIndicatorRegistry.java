/*
 * Stand-in for the middleware health API's registry, which is served nowhere: indicators by name,
 * the last registration of a name wins, and the host asks for a name's health.
 */
package com.alibaba.middleware.health;

import java.util.concurrent.ConcurrentHashMap;

public class HealthIndicatorRegistry {

    private static final HealthIndicatorRegistry DEFAULT = new HealthIndicatorRegistry();

    private final ConcurrentHashMap<String, AbstractHealthIndicator> indicators = new ConcurrentHashMap<String, AbstractHealthIndicator>();

    public static HealthIndicatorRegistry getDefault() {
        return DEFAULT;
    }

    public void register(String name, AbstractHealthIndicator indicator) {
        indicators.put(name, indicator);
    }

    /**
     * The health of a registered name, or null when none is registered.
     */
    public Health health(String name) {
        AbstractHealthIndicator indicator = indicators.get(name);
        return indicator == null ? null : indicator.health();
    }
}
