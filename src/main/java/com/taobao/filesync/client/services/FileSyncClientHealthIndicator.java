/*
 * Reports the client's health from five boolean flags in GlobalContext: relation report, pub
 * report, pub listener, heartbeat and metrics. Each flag is written as a success or fail detail,
 * and any single failure marks the whole indicator down.
 */
package com.taobao.filesync.client.services;

import com.alibaba.middleware.health.AbstractHealthIndicator;
import com.alibaba.middleware.health.Health;
import com.taobao.filesync.client.util.GlobalContext;

public class FileSyncClientHealthIndicator extends AbstractHealthIndicator {

    @Override
    protected void doHealthCheck(Health.Builder builder) throws Exception {
        // This only ever goes from false to true, so one failing flag is enough to mark the
        // indicator down. The later checks still run, so every detail gets recorded.
        boolean down = false;
        if (GlobalContext.relationReport) {
            builder.withDetail("relation", "success");
        } else {
            builder.withDetail("relation", "fail");
            down = true;
        }
        if (GlobalContext.pubReport) {
            builder.withDetail("pubreport", "success");
        } else {
            builder.withDetail("pubreport", "fail");
            down = true;
        }
        if (GlobalContext.pubListener) {
            builder.withDetail("publistener", "success");
        } else {
            builder.withDetail("publistener", "fail");
            down = true;
        }
        if (GlobalContext.heartBeat) {
            builder.withDetail("heartbeat", "success");
        } else {
            builder.withDetail("heartbeat", "fail");
            down = true;
        }
        if (GlobalContext.metricsReport) {
            builder.withDetail("metrics", "success");
        } else {
            builder.withDetail("metrics", "fail");
            down = true;
        }
        // The status is set after all the details are added. For example, heartbeat false and the
        // rest true gives down with four success entries and one fail.
        if (down) {
            builder.down();
        } else {
            builder.up();
        }
    }
}
