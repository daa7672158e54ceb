/*
 * Stand-in for the middleware health API's indicator base, which is served nowhere: health() runs
 * doHealthCheck on a new builder; an exception makes it DOWN with an "error" detail.
 */
package com.alibaba.middleware.health;

public abstract class AbstractHealthIndicator {

    public Health health() {
        Health.Builder builder = new Health.Builder();
        try {
            doHealthCheck(builder);
        } catch (Exception e) {
            builder.down().withDetail("error", e.toString());
        }
        return builder.build();
    }

    protected abstract void doHealthCheck(Health.Builder builder) throws Exception;
}
