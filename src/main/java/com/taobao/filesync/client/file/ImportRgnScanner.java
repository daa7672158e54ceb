/*
 * Collects the resource paths referenced by importRgn and importLocalTMSFile calls in .vm
 * templates, walking either a single file or a whole folder tree. Each regex match is reduced to
 * its argument list and rewritten into a "/prefix/path" form, and any reference containing a $
 * variable is dropped.
 */
package com.taobao.filesync.client.file;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 描述： 对vm中的importRgn和importLocalTMSFile进行扫描，提取引用的路径
 * 
 */
public class ImportRgnScanner {
    
    /**
     * Argument lists may not contain parentheses, so a call such as importRgn(getPath()) is not
     * matched at all, and each match ends at the first closing parenthesis.
     */
    private static final Pattern IMPORT_RGN_PATTERN = Pattern.compile("(\\.importRgn\\(([^\\(\\)]*)\\))|(\\.importLocalTMSFile\\(([^\\(\\)]*)\\))");

    /**
     * 
     * 对vm文件或模板文件夹目录进行扫描，跳过含有$变量的引用
     * 
     * @param path vm文件或模板所在的文件夹目录
     * @return 返回提取到的importRgn路径
     */
    public static Set<String> scan(File path) {
        Set<String> pathCollector = new HashSet<String>();
        // A missing path, or a file not ending in .vm, gives an empty set rather than an error.
        if (path.exists()) {
            if (path.isDirectory()) {
                scanFolder(path, pathCollector);
            }
            else if (path.getName().endsWith(".vm")) {
                scanFile(path, pathCollector);
            }
        }
        return pathCollector;
    }
    
    /**
     * 
     * 扫描文件夹
     * 
     * @param folder
     * @param pathCollector
     */
    private static void scanFolder(File folder, Set<String> pathCollector) {
        File[] children = folder.listFiles();
        // listFiles returns null for an unreadable folder or an I/O error; that subtree is
        // skipped.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                scanFolder(child, pathCollector);
            }
            else if (child.getName().endsWith(".vm")) {
                scanFile(child, pathCollector);
            }
        }
    }
    
    /**
     * 
     * 扫描vm文件
     * 
     * @param vmFile
     * @param pathCollector
     */
    private static void scanFile(File vmFile, Set<String> pathCollector) {
        // Reads with the platform default charset; a file that disappeared after listing yields
        // null and is skipped.
        String content = LocalFileOperator.readByAbsolutePath(vmFile.getAbsolutePath());
        if (content != null) {
            pathCollector.addAll(parseImportPath(content));
        }
    }

    /**
     * 
     * 匹配".importRgn(" 和 ".importLocalTMSFile(" 
     * 
     * @param content
     * @return
     */
    private static Set<String> parseImportPath(String content) {
        Set<String> result = new HashSet<String>();
        Matcher matcher = IMPORT_RGN_PATTERN.matcher(content);
        while (matcher.find()) {
            String value = matcher.group();
            String path = parseImportRgn(value);
            if (path != null) {
                result.add(path);
            }
        }
        return result;
    }
    
    /**
     * 
     * 对匹配到的.importRgn进行截取，组装路径（含有变量的返回null）
     * 
     * @param importRgn
     * @return
     */
    private static String parseImportRgn(String importRgn) {
        // All quotes and spaces are stripped, so .importRgn("/a.png", 31) becomes "/a.png,31";
        // only spaces are removed, not tabs.
        String paramStr = importRgn.replace(".importRgn(", "").replace(".importLocalTMSFile(", "").replace(")", "").replace("\"", "")
            .replaceAll(" ", "");
        if (paramStr.indexOf("$") >= 0) {
            return null;
        }
        else {
            // String.split drops trailing empty pieces, so importRgn("/a.png", "") becomes
            // "/a.png," and splits to one element, returning null; one argument or more than three
            // also gives null.
            String[] paramArray = paramStr.split(",");
            if (paramArray.length == 2) {
                if (StringUtils.isNumeric(paramArray[1])) {
                    // $rgnPath.importRgn("/p-images/home/logo.png", 31)
                    // -> /31/p-images/home/logo.png
                    return "/" + paramArray[1] + paramArray[0];
                }
                else {
                    // second parameter is not a number: default prefix "/1" + paramArray[0]
                    return "/1" + paramArray[0];
                }
            }
            else if (paramArray.length == 3) {
                // With three arguments the numeric check decides which argument is the path: index
                // 0 when the second is a number, index 1 otherwise.
                if (!StringUtils.isNumeric(paramArray[1])) {
                    // second parameter is not a number: default prefix "/1" + paramArray[1]
                    return "/1" + paramArray[1];
                }
                else {
                    // $rgnPath.importRgn("/p-images/home/logo.png", 31, "")
                    // -> /31/p-images/home/logo.png
                    return "/" + paramArray[1] + paramArray[0];
                }
            }
        }
        return null;
    }
    
    /**
     * Prints the set found under a fixed folder; the scan needs no GlobalContext.
     */
    public static void main(String[] args) {
        String path = "/Users/demo/workspace/demo-web/src/main/webapp";
        System.out.println(scan(new File(path)));
    }
}
