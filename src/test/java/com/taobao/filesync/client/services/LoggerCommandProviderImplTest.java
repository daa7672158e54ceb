/*
 * Checks that LoggerUtil writes the client log under user.home and that
 * LoggerCommandProviderImpl's _level command changes which messages reach that log. user.home
 * points to a temporary folder, so the test writes no log into the real home folder. After each
 * message the whole log file is read back and searched.
 */
package com.taobao.filesync.client.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taobao.filesync.client.util.LoggerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoggerCommandProviderImplTest {

    private static File logFile;

    @BeforeClass
    public static void initLogger() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // Set before initLogger, which puts logs/filesync-client/filesync-client.log under this
        // folder.
        System.setProperty("user.home", home.getPath());
        LoggerUtil.initLogger("INFO");
        logFile = new File(home, "logs/filesync-client/filesync-client.log");
    }

    private static String log() throws Exception {
        // Returns an empty string while nothing has been logged, so contains checks just fail
        // instead of throwing.
        return logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void testInitLoggerWritesTheClientLog() throws Exception {
        LoggerUtil.getLogger().info("line for the log file [{}]", "info");
        // Checked right after logging, which assumes the appender writes each line before the call
        // returns.
        assertTrue(log().contains("line for the log file [info]"));
    }

    @Test
    public void testLevelCommandSetsTheClientLevel() throws Exception {
        LoggerCommandProviderImpl commands = new LoggerCommandProviderImpl();
        // ERROR comes first so that the later WARN check shows the level really changed between
        // the two calls.
        commands._level("ERROR");
        LoggerUtil.getLogger().warn("warn at level ERROR");
        assertFalse(log().contains("warn at level ERROR"));
        commands._level("WARN");
        LoggerUtil.getLogger().warn("warn at level WARN");
        assertTrue(log().contains("warn at level WARN"));
    }
}
