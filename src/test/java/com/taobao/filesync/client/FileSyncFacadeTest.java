/*
 * Integration tests that run the whole client against a local HTTP server. GET requests serve
 * remote files from the files map, with 404 when a file is absent. POST requests are recorded in
 * posts and answered from answers or with a default success reply. A single facade is started once
 * for the class, so all tests share the global context, the temporary base folder and its .config.
 * Each test therefore clears posts and answers first and restores any configuration it changes.
 * Assertions come straight after MockUtil.notifyKey, which assumes the listener has finished by
 * the time that call returns.
 */
package com.taobao.filesync.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taobao.filesync.client.file.FileInfo;
import com.taobao.filesync.client.file.FileUpdater;
import com.taobao.filesync.client.file.LocalFileOperator;
import com.taobao.filesync.client.remote.OssFileReader;
import com.taobao.filesync.client.remote.RemoteFileReader;
import com.taobao.filesync.client.report.HeartBeatReport;
import com.taobao.filesync.client.report.RelationReport;
import com.taobao.filesync.client.report.ReportResult;
import com.taobao.filesync.client.util.Env;
import com.taobao.filesync.client.util.File404StatContainer;
import com.taobao.filesync.client.util.GlobalConfiguration;
import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.IPUtil;
import com.taobao.filesync.client.util.MD5Util;
import com.taobao.filesync.client.util.MockUtil;
import com.taobao.filesync.client.util.PathContainer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the client as the host does, in MockUtil's test mode, with reportHost and ossHost at a
 * server on 127.0.0.1 that records what it receives.
 */
public class FileSyncFacadeTest {

    /**
     * MockUtil keys configuration by data id and group joined together; the helloworld prefix is
     * the project.name set in startClient.
     */
    private static final String CONFIG_KEY = "helloworld-config" + "filesync-slave";

    private static final String EVENT_KEY = "helloworld" + "file-publish-event";

    /**
     * State the base folder's .config starts with: record 1 maps /1/old.html to MD5 abc, which the
     * start test expects loaded.
     */
    private static final String LOCAL_CONFIG = "{\"recordId\":1,\"pathAndMd5Mapping\":{\"/1/old.html\":\"abc\"}}";

    /**
     * Remote files served on GET, keyed by normalised request path such as /release/3/a.html; this
     * map is never cleared between tests.
     */
    private static final Map<String, String> files = new ConcurrentHashMap<String, String>();

    /**
     * Per-path POST replies that override the default success JSON; cleared before each test.
     */
    private static final Map<String, String> answers = new ConcurrentHashMap<String, String>();

    /**
     * Each POST stored as {path, decoded form}, in arrival order; copy-on-write lets the test
     * thread iterate while the server thread appends.
     */
    private static final List<String[]> posts = new CopyOnWriteArrayList<String[]>();

    private static HttpServer server;

    /**
     * Temporary folder given to the client as tmsFileBasePath; its parent is where escaping writes
     * would land.
     */
    private static File base;

    private static FileSyncFacade facade;

    /**
     * Heart-beat forms posted during startup, kept here because clear() empties posts before every
     * test.
     */
    private static List<String> startBeats;

    @BeforeClass
    public static void startClient() throws Exception {
        // Port 0 lets the OS choose a free port, which config() reads back with getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The host in config() ends with / and client paths start with /, so repeated
                // slashes are collapsed to match keys such as /heartBeat.do.
                String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
                String body;
                int code = 200;
                if ("POST".equals(exchange.getRequestMethod())) {
                    String form = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
                    // Decoded so assertions can search for plain text such as path=/2/reg.html or
                    // quoted JSON.
                    posts.add(new String[] { path, URLDecoder.decode(form, "UTF-8") });
                    body = answers.containsKey(path) ? answers.get(path) : "{\"success\":true,\"errorCode\":0}";
                } else {
                    body = files.get(path);
                    // An unknown file answers 404 with an empty body.
                    code = body == null ? 404 : 200;
                    body = body == null ? "" : body;
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
                // length.
                exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                exchange.close();
            }
        });
        server.start();
        base = new File(Files.createTempDirectory("tms").toFile(), "base");
        base.mkdirs();
        // Written before the facade starts, because startup loads this file into the path
        // container.
        Files.write(new File(base, ".config").toPath(), LOCAL_CONFIG.getBytes(StandardCharsets.UTF_8));

        // The mock server and the configuration must be in place before the facade, which reads
        // CONFIG_KEY while starting.
        MockUtil.setUpMockServer();
        MockUtil.setConfig(CONFIG_KEY, config("PRODUCT"));
        // testStartWithoutAppNameFails shows that the facade refuses to start without this
        // property.
        System.setProperty("project.name", "helloworld");
        facade = new FileSyncFacade("/");
        // Polls, because the first heart beat may be posted after the constructor returns.
        startBeats = posted("/heartBeat.do", true);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void clear() {
        // Only the recorded traffic and the overridden replies are reset; files put by one test
        // stay served for the rest.
        posts.clear();
        answers.clear();
    }

    /**
     * Points both reportHost and ossHost at the local server. The 3600 delays and intervals let
     * the tests run RelationReport and HeartBeatReport themselves instead of waiting for their
     * schedules.
     */
    private static String config(String env) {
        String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return "{\"reportHost\":\"" + host + "\",\"ossHost\":\"" + host + "\",\"env\":\"" + env
            + "\",\"relationReportDelay\":3600,\"relationReportInterval\":3600,\"heartBeatInterval\":3600,"
            + "\"file404ReportMinTimes\":1,\"tmsFileBasePath\":\"" + base.getAbsolutePath() + "\"}";
    }

    /**
     * UTF-8, matching how the server encodes file bodies.
     */
    private static String md5(String content) {
        return MD5Util.getInstance().getMD5String(content, "UTF-8");
    }

    private static String local(String path) throws Exception {
        return new String(Files.readAllBytes(new File(base, path).toPath()), StandardCharsets.UTF_8);
    }

    /** The form bodies posted to a path, decoded, waiting up to ten seconds for the first. */
    private static List<String> posted(String path, boolean wait) throws InterruptedException {
        List<String> result = new ArrayList<String>();
        // Up to 100 rounds of 100 ms, which is the ten seconds; with wait false it scans once and
        // returns what is already recorded, possibly an empty list.
        for (int i = 0; i < 100 && result.isEmpty(); i++) {
            // Posts are rescanned only while the result is empty, so no form is added twice.
            for (String[] post : posts) {
                if (post[0].equals(path)) {
                    result.add(post[1]);
                }
            }
            if (!wait) {
                break;
            }
            if (result.isEmpty()) {
                Thread.sleep(100);
            }
        }
        return result;
    }

    @Test
    public void testStartLoadsLocalConfigAndBeatsHeart() throws Exception {
        PathContainer container = GlobalContext.getInstance().getPathContainer();
        // abc comes from the .config written in startClient.
        assertEquals("abc", container.getPathInfo("/1/old.html").getFileMD5());
        assertEquals(base.getAbsolutePath(), GlobalContext.getInstance().getGlobalConfiguration().getTmsFileBasePath());
        assertTrue(startBeats.toString(), startBeats.get(0).contains("appName=helloworld"));
    }

    @Test
    public void testStartWithoutAppNameFails() {
        String appName = System.getProperty("project.name");
        System.clearProperty("project.name");
        try {
            new FileSyncFacade("/");
            fail("started without an app name");
        } catch (RuntimeException e) {
            // The error message has to name the -Dproject.name option.
            assertTrue(e.getMessage().contains("-Dproject.name"));
        } finally {
            // Restores the name, since later forms are expected to carry appName=helloworld.
            System.setProperty("project.name", appName);
        }
    }

    @Test
    public void testConfigChangeReplacesConfiguration() {
        GlobalConfiguration before = GlobalContext.getInstance().getGlobalConfiguration();
        try {
            // A new configuration should replace the GlobalConfiguration object rather than change
            // the existing one.
            MockUtil.notifyKey(CONFIG_KEY, config("DAILY"));
            assertNotSame(before, GlobalContext.getInstance().getGlobalConfiguration());
            assertEquals(Env.DAILY, GlobalContext.getInstance().getGlobalConfiguration().getEnv());
        } finally {
            // Puts PRODUCT back, which the heart-beat test expects to see as env=PRODUCT.
            MockUtil.notifyKey(CONFIG_KEY, config("PRODUCT"));
        }
    }

    @Test
    public void testAddPathIsRegisteredByRelationReport() throws Exception {
        new File(base, "2").mkdirs();
        Files.write(new File(base, "2/reg.html").toPath(), "reg".getBytes(StandardCharsets.UTF_8));
        // Registering a path reads the local file and stores its MD5, here md5("reg").
        facade.addPath("/2/reg.html", "UTF-8");
        PathContainer container = GlobalContext.getInstance().getPathContainer();
        assertEquals(md5("reg"), container.getPathInfo("/2/reg.html").getFileMD5());

        // Runs on the test thread, so its post is already recorded when posted is called without
        // waiting.
        new RelationReport().run();
        String form = posted("/registerRelation.do", false).get(0);
        assertTrue(form, form.contains("path=/2/reg.html"));
        // A success reply marks the path as reported.
        assertFalse(container.getNotReportPathList().contains("/2/reg.html"));

        // errorCode 2: this host is not the reporter; the path stays unreported
        answers.put("/registerRelation.do", "{\"success\":false,\"errorCode\":2}");
        facade.addPath("/2/missing.html", "UTF-8", true);
        new RelationReport().run();
        // After the errorCode 2 reply only /2/missing.html is still unreported; /2/reg.html was
        // marked reported by the first run.
        assertEquals(Collections.singletonList("/2/missing.html"), container.getNotReportPathList());
        // The failed reply also clears the relationReport flag.
        assertFalse(GlobalContext.relationReport);
    }

    @Test
    public void testPublishEventSyncsChangedFiles() throws Exception {
        // In PRODUCT, remote files are served under /release, while the event paths leave that
        // prefix out.
        files.put("/release/3/a.html", "A");
        files.put("/release/3/b.css", "B");
        String event = "{\"recordId\":7,\"pathAndMd5Mapping\":{\"/3/a.html\":\"" + md5("A") + "\",\"/3/b.css\":\""
            + md5("B") + "\"}}";
        MockUtil.notifyKey(EVENT_KEY, event);
        assertEquals("A", local("3/a.html"));
        assertEquals("B", local("3/b.css"));
        String form = posted("/reportFileUpdateResult.do", false).get(0);
        // status=1 and a success entry for each path mean the whole update succeeded.
        assertTrue(form, form.contains("status=1") && form.contains("recordId=7")
            && form.contains("\"/3/a.html\":\"success\"") && form.contains("\"/3/b.css\":\"success\""));
        // The accepted event is written to .config exactly as it was received.
        assertEquals(event, local(".config"));

        posts.clear();
        // Replaying record 7 with files that are already current must not post another result.
        MockUtil.notifyKey(EVENT_KEY, event);
        assertTrue(posted("/reportFileUpdateResult.do", false).isEmpty());

        files.put("/release/3/c.txt", "C");
        // Line-based event format: the word event, then the record id, then one path=md5 line per
        // file.
        MockUtil.notifyKey(EVENT_KEY, "event\n8\n/3/c.txt=" + md5("C"));
        assertEquals("C", local("3/c.txt"));
        assertTrue(posted("/reportFileUpdateResult.do", false).get(0).contains("recordId=8"));
        // Events that parse leave pubListener true, even after the malformed-event test has
        // cleared it.
        assertTrue(GlobalContext.pubListener);
    }

    @Test
    public void testMalformedEventsFailTheListener() throws Exception {
        // With no record id line the listener fails and clears its flag.
        MockUtil.notifyKey(EVENT_KEY, "only one line");
        assertFalse(GlobalContext.pubListener);
        // A header and an id with no path line fail in the same way.
        MockUtil.notifyKey(EVENT_KEY, "event\n9\n");
        assertFalse(GlobalContext.pubListener);
        // Neither bad event leads to any post.
        assertTrue(posts.isEmpty());
    }

    @Test
    public void testHeartBeatPostsAndReturnsTheAnswer() throws Exception {
        // An error answer is passed back as a result rather than thrown.
        answers.put("/heartBeat.do", "{\"success\":false,\"errorCode\":3,\"errorMessage\":\"no env\"}");
        ReportResult result = new HeartBeatReport().doHeartBeat();
        assertEquals(3, result.getErrorCode());
        assertEquals("no env", result.getErrorMessage());
        String form = posted("/heartBeat.do", false).get(0);
        // appName comes from project.name, env from the configuration and host from the first
        // entry of IPUtil's result.
        assertTrue(form, form.contains("appName=helloworld") && form.contains("env=PRODUCT")
            && form.contains("host=" + IPUtil.getIpAndHost()[0]));
    }

    @Test
    public void testLocalFilesStayInsideTheBaseFolder() throws Exception {
        // write returns null on success and an error message otherwise; the folder for /5 does not
        // exist beforehand, so write creates it.
        assertNull(LocalFileOperator.write("/5/w.txt", new ByteArrayInputStream("hi".getBytes("UTF-8"))));
        assertEquals(md5("hi"), LocalFileOperator.read("/5/w.txt", "UTF-8").getMd5());
        assertEquals("hi", LocalFileOperator.readByAbsolutePath(new File(base, "5/w.txt").getPath()));
        // A missing file gives the shared NOT_EXIST, checked by identity.
        assertSame(FileInfo.NOT_EXIST, LocalFileOperator.read("/5/none.txt", "UTF-8"));
        // read decodes with the given encode, so the MD5 is that of the file's bytes
        Files.write(new File(base, "5/g.txt").toPath(), "中文".getBytes("GBK"));
        assertEquals(MD5Util.getInstance().getMD5String("中文", "GBK"), LocalFileOperator.read("/5/g.txt", "GBK").getMd5());

        // ../ climbs out of base; the write is refused with a message, and nothing is created in
        // base's parent.
        String result = LocalFileOperator.write("../escape.txt", new ByteArrayInputStream("x".getBytes("UTF-8")));
        assertTrue(result, result.contains("outside the base folder"));
        assertFalse(new File(base.getParentFile(), "escape.txt").exists());
    }

    @Test
    public void testUpdaterSkipsUnchangedAndReportsFailures() throws Exception {
        // Served, so for this entry only the base-folder check can fail, not the download.
        files.put("/release/../escape.html", "E");
        List<String[]> paths = new ArrayList<String[]>();
        paths.add(new String[] { "/1/old.html", "ABC" });
        paths.add(new String[] { "/../escape.html", "e" });
        // An ftp: path cannot be read, which gives the read error.
        paths.add(new String[] { "ftp:/6/f.txt", "f" });
        // Record 10; a mixed result posts status=2 with a message for each failed path.
        FileUpdater.update(10, paths);
        String form = posted("/reportFileUpdateResult.do", false).get(0);
        assertTrue(form, form.contains("status=2") && !form.contains("/1/old.html")
            && form.contains("\"/../escape.html\":\"write file exception. path is outside the base folder.\"")
            && form.contains("\"ftp:/6/f.txt\":\"read file from oss error.\""));
        assertFalse(new File(base.getParentFile(), "escape.html").exists());

        // a failed write records no MD5, so the same file is fetched again once it can be written
        File blocked = new File(base, "6/d.html");
        // A directory where the file should go makes the write fail.
        blocked.mkdirs();
        files.put("/release/6/d.html", "D");
        List<String[]> retry = Collections.singletonList(new String[] { "/6/d.html", md5("D") });
        FileUpdater.update(11, retry);
        // Removing the empty directory lets the next write succeed.
        blocked.delete();
        FileUpdater.update(12, retry);
        assertEquals("D", local("6/d.html"));
    }

    @Test
    public void testRemoteFilesAreReadByProtocolAndEnv() throws Exception {
        files.put("/release/4/r.txt", "release");
        files.put("/prepub/4/r.txt", "prepub");
        // In PRODUCT the tms: prefix, the tpe-static: prefix and no prefix all read from /release;
        // ftp: gives null.
        assertEquals("release", RemoteFileReader.readRemoteFile("tms:/4/r.txt", "UTF-8"));
        assertEquals("release", RemoteFileReader.readRemoteFile("tpe-static:/4/r.txt", "UTF-8"));
        assertEquals("release", RemoteFileReader.readRemoteFile("/4/r.txt", "UTF-8"));
        assertNull(RemoteFileReader.readRemoteFile("ftp:/4/r.txt"));
        try {
            for (String env : Arrays.asList("DAILY", "PRE_PUB")) {
                // Called directly on GlobalContext here, not through MockUtil; both DAILY and
                // PRE_PUB read from /prepub.
                GlobalContext.getInstance().receiveConfigInfo(config(env));
                assertTrue(OssFileReader.getBasePath().endsWith("/prepub"));
                assertEquals("prepub", RemoteFileReader.readRemoteFile("tms:/4/r.txt", "UTF-8"));
            }
        } finally {
            // Restores PRODUCT so that later tests read from /release again.
            GlobalContext.getInstance().receiveConfigInfo(config("PRODUCT"));
        }
    }

    @Test
    public void testPathContainerRules() {
        PathContainer container = new PathContainer();
        container.initByLatestConfig("{\"recordId\":2,\"pathAndMd5Mapping\":{\"/7/a.html\":\"m1\"}}");
        // Text that does not parse is ignored, and the earlier mapping is kept.
        container.initByLatestConfig("not json");
        assertEquals("m1", container.getPathInfo("/7/a.html").getFileMD5());
        // A path with no file gets a null MD5 and is listed as not reported.
        container.addPath("/7/none.html", "UTF-8");
        assertNull(container.getPathInfo("/7/none.html").getFileMD5());
        assertEquals(Collections.singletonList("/7/none.html"), container.getNotReportPathList());
        // Marking an unknown path as reported does nothing, so the container still holds two
        // paths.
        container.setPathReported(Arrays.asList("/7/none.html", "/7/unknown.html"));
        assertTrue(container.getNotReportPathList().isEmpty());
        assertEquals(2, container.getPathList().size());
    }

    @Test
    public void testFile404CountsAboveMinTimes() {
        // With file404ReportMinTimes 1 from config(), a path is reported only when its count is
        // above 1: once.html with 1 is left out, twice.html with 2 is included.
        File404StatContainer container = new File404StatContainer();
        container.add404Path("/8/once.html");
        container.add404Path("/8/twice.html");
        container.add404Path("/8/twice.html");
        Map<String, Integer> report = container.getReportMap();
        assertEquals(Collections.singletonMap("/8/twice.html", 2), report);
        // cleanMap drops the reported counts, so one more hit on twice.html starts again at 1,
        // which is below the threshold.
        container.cleanMap(report);
        container.add404Path("/8/twice.html");
        assertTrue(container.getReportMap().isEmpty());
    }
}
