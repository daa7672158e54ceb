/*
 * Tests GlobalConfiguration.parse on JSON configuration: seven required keys, optional keys with
 * defaults, numbers accepted as strings, and a FileSyncException whose message carries the input
 * for any bad text.
 */
package com.taobao.filesync.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.filesync.client.exception.FileSyncException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class GlobalConfigurationTest {

    /**
     * The seven required keys; relationReportDelay is a quoted number, which shows that strings
     * are converted.
     */
    private static final String REQUIRED = "\"reportHost\":\"http://report/\",\"env\":\"PRE_PUB\",\"relationReportDelay\":\"1\","
        + "\"relationReportInterval\":2,\"heartBeatInterval\":3,\"ossHost\":\"http://oss/\",\"tmsFileBasePath\":\"/tms\"";

    @Test
    public void testOptionalKeysAndTheirDefaults() {
        GlobalConfiguration config = GlobalConfiguration.parse("{" + REQUIRED + "}");
        assertEquals(Env.PRE_PUB, config.getEnv());
        assertEquals(1, config.getRelationReportDelay());
        // From here on, each check is the default for a key that REQUIRED leaves out.
        assertEquals(1, config.getWorkModel());
        assertEquals(100, config.getFile404ReportMinTimes());
        assertNull(config.getMetaqGroup());
        assertTrue(config.getRequireDirs().isEmpty());

        // The optional keys set explicitly; "5" is another string number, and the JSON arrays
        // become sets.
        config = GlobalConfiguration.parse("{" + REQUIRED + ",\"workModel\":2,\"file404ReportMinTimes\":\"5\","
            + "\"metaqGroup\":\"g\",\"requireDirs\":[\"/a\",\"/b\"],\"publishTypes\":[1,2]}");
        assertEquals(2, config.getWorkModel());
        assertEquals(5, config.getFile404ReportMinTimes());
        assertEquals("g", config.getMetaqGroup());
        assertEquals(new HashSet<String>(Arrays.asList("/a", "/b")), config.getRequireDirs());
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), config.getRequiredPublishTypes());
    }

    @Test
    public void testBadConfigGivesFileSyncException() {
        // Three failures: text that is not JSON, an env name outside Env, and a missing required
        // key. Each error message must contain the whole input.
        for (String bad : Arrays.asList("not json", "{" + REQUIRED.replace("PRE_PUB", "MOON") + "}",
            "{" + REQUIRED.replace("\"heartBeatInterval\":3,", "") + "}")) {
            try {
                GlobalConfiguration.parse(bad);
                fail("parsed " + bad);
            } catch (FileSyncException e) {
                assertTrue(e.getMessage().contains(bad));
            }
        }
        // Without publishTypes the set is empty, not null.
        assertEquals(Collections.emptySet(), GlobalConfiguration.parse("{" + REQUIRED + "}").getRequiredPublishTypes());
    }
}
