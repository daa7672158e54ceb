/*
 * Tests ImportRgnScanner.scan, which searches .vm templates for importRgn and importLocalTMSFile
 * calls and returns each imported path prefixed with a number, for example /31/home/nav.html.
 */
package com.taobao.filesync.client.file;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ImportRgnScannerTest {

    /**
     * Creates the parent folders first, so names such as screen/index.vm work.
     */
    private static File write(File folder, String name, String content) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void testScanListsImportsOfTemplatesInAFolder() throws Exception {
        File folder = Files.createTempDirectory("vm").toFile();
        // Lies in a subfolder, so the scan has to descend into folders.
        write(folder, "screen/index.vm", "<div>$rgnPath.importRgn(\"/home/nav.html\", 31)</div>");
        write(folder, "layout.vm", "$tmsTool.importLocalTMSFile(\"/home/foot.html\", 2)");
        // Not a .vm file, so its import is skipped.
        write(folder, "notes.txt", "$rgnPath.importRgn(\"/home/skip.html\", 31)");
        assertEquals(new HashSet<String>(Arrays.asList("/31/home/nav.html", "/2/home/foot.html")),
            ImportRgnScanner.scan(folder));
    }

    @Test
    public void testScanRulesOfTheArguments() throws Exception {
        File vm = write(Files.createTempDirectory("vm").toFile(), "page.vm",
            "$rgnPath.importRgn(\"/p/logo.png\", 31)\n"
                + "$rgnPath.importRgn( \"/p/x.html\" , \"gbk\" )\n"
                + "$rgnPath.importRgn(\"/p/z.html\", 5, \"\")\n"
                + "$tmsTool.importLocalTMSFile(\"site\", \"/p/y.html\", \"utf-8\")\n"
                + "$rgnPath.importRgn(\"/p/$name.html\", 31)\n"
                + "$rgnPath.importRgn(\"/p/one.html\")\n");
        // A numeric second argument gives the prefix (31, 5) and extra arguments or spaces are
        // allowed. A quoted string in place of the number gives /1. With three strings,
        // importLocalTMSFile takes the second as the path. A path that contains $ or a call with
        // only one argument is dropped.
        assertEquals(new HashSet<String>(Arrays.asList("/31/p/logo.png", "/1/p/x.html", "/5/p/z.html", "/1/p/y.html")),
            ImportRgnScanner.scan(vm));
    }
}
