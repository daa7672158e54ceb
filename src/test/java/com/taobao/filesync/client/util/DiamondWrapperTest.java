/*
 * Tests both routes of DiamondWrapper. In test mode, getConfig, addListener and publishSingle go
 * through MockUtil. After tearDownMockServer, the domain and port system properties choose where
 * configuration is published and read back.
 */
package com.taobao.filesync.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taobao.diamond.manager.ManagerListenerAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DiamondWrapperTest {

    @Test
    public void testTestModeGoesThroughMockUtil() throws Exception {
        MockUtil.setUpMockServer();
        // The mock already holds a client configuration under this data id and group.
        assertTrue(DiamondWrapper.getConfig("helloworld-config", "filesync-slave", 3000).contains("\"reportHost\""));
        final List<String> received = new ArrayList<String>();
        DiamondWrapper.addListener("helloworld", "file-publish-event", new ManagerListenerAdapter() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                received.add(configInfo);
            }
        });
        // Publishing in test mode notifies the listener at once, which gives the first received
        // item.
        assertTrue(DiamondWrapper.publishSingle("helloworld", "file-publish-event", "event"));
        MockUtil.notifyKey("helloworld" + "file-publish-event", "notified");
        // Two items: first the published event, then the notified one.
        assertEquals(2, received.size());
        assertEquals("notified", received.get(1));
    }

    @Test
    public void testDomainPropertyChoosesTheServer() throws Exception {
        // Leaves test mode, so the later calls go to the server chosen by the properties.
        MockUtil.tearDownMockServer();
        File root = Files.createTempDirectory("diamond").toFile();
        System.setProperty("diamond.stub.dir", root.getPath());
        System.setProperty(DiamondWrapper.DOMAIN_KEY, "config.local");
        System.setProperty(DiamondWrapper.DOMAIN_PORT_KEY, "9090");
        // Called after the properties are set so that it picks them up.
        DiamondWrapper.initWrapper();
        assertTrue(DiamondWrapper.publishSingle("app", "group", "content"));
        // Content is stored at domain-port, then group, then data id.
        File stored = new File(root, "config.local-9090/group/app");
        assertEquals("content", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        assertEquals("content", DiamondWrapper.getConfig("app", "group", 3000));
    }
}
