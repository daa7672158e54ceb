/*
 * Checks the filesync-client health indicator that constructing FileSyncClientService registers.
 * The indicator reports five flags in a fixed order, each as success or fail, and turns DOWN as
 * soon as any one of them fails.
 */
package com.taobao.filesync.client.services;

import static org.junit.Assert.assertEquals;

import com.alibaba.middleware.health.Health;
import com.alibaba.middleware.health.HealthIndicatorRegistry;
import com.taobao.filesync.client.util.GlobalContext;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class FileSyncClientServiceTest {

    @Test
    public void testIndicatorIsDownWhenOneFlagFails() {
        // Constructed only so that it registers the indicator with the default registry.
        new FileSyncClientService();
        Map<String, Object> expected = new LinkedHashMap<String, Object>();
        for (String name : Arrays.asList("relation", "pubreport", "publistener", "heartbeat", "metrics")) {
            expected.put(name, "success");
        }
        Health health = HealthIndicatorRegistry.getDefault().health("filesync-client");
        assertEquals(Health.Status.UP, health.getStatus());
        assertEquals(expected, health.getDetails());

        // GlobalContext flags are static and this test leaves heartBeat false, so later tests in
        // the same JVM see it that way.
        GlobalContext.heartBeat = false;
        expected.put("heartbeat", "fail");
        health = HealthIndicatorRegistry.getDefault().health("filesync-client");
        assertEquals(Health.Status.DOWN, health.getStatus());
        assertEquals(expected, health.getDetails());
    }
}
