/*
 * Reads and writes files for the sync client. read and write resolve their path against the
 * configured base folder, while the readByAbsolutePath pair takes any path as given. Read failures
 * are wrapped in FileOperationException, whereas write never throws: it returns null on success or
 * an error message, which FileUpdater and FilePublishListener test. Writes are refused when the
 * canonical target lies outside the base folder.
 */
package com.taobao.filesync.client.file;

import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.filesync.client.util.MD5Util;
import com.taobao.middleware.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 
 * 本地文件操作
 * 
 */
public class LocalFileOperator {
    
    private static final Logger logger = LoggerUtil.getLogger();

    /**
     * 
     * 读取本地文件
     * 
     * @param path
     * @param encode
     * @return
     */
    public static FileInfo read(String path, String encode) {
        File filePath = new File(GlobalContext.getInstance().getGlobalConfiguration().getTmsFileBasePath(), path);
        if (!filePath.exists()) {
            // A missing file is signalled by the shared FileInfo.NOT_EXIST value rather than null.
            return FileInfo.NOT_EXIST;
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            FileInfo result = new FileInfo();
            result.setFile(filePath.getAbsolutePath());
            result.setLength(filePath.length());
            result.setLastModified(filePath.lastModified());
            // A null or empty encode decodes with the platform default charset.
            String content = StringUtils.isEmpty(encode) ? IOUtils.toString(inputStream) : IOUtils.toString(inputStream, encode);
            result.setContent(content);
            if (StringUtils.isEmpty(encode)) {
                // The MD5 is taken over the decoded text, not the raw bytes, so the digest depends
                // on the charset chosen above.
                result.setMd5(MD5Util.getInstance().getMD5String(content));
            } else {
                result.setMd5(MD5Util.getInstance().getMD5String(content, encode));
            }
            return result;
        } catch (Throwable e) {
            throw new FileOperationException("read file exception. path is [" + filePath.getAbsolutePath() + "].", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
    
    /**
     * 
     * 读取指定地址的文件
     * 
     * @param path
     * @return
     */
    public static String readByAbsolutePath(String path) {
        File filePath = new File(path);
        if (!filePath.exists()) {
            // Returns null instead of throwing when the file is absent; ImportRgnScanner checks
            // for that null.
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            return IOUtils.toString(inputStream);
        } catch (Throwable e) {
            throw new FileOperationException("read file exception. path is [" + filePath.getAbsolutePath() + "].", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
    
    /**
     * 
     * 读取指定地址的文件
     * 
     * @param path
     * @param encode
     * @return
     */
    public static String readByAbsolutePath(String path, String encode) {
        File filePath = new File(path);
        if (!filePath.exists()) {
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            return IOUtils.toString(inputStream, encode);
        } catch (Throwable e) {
            throw new FileOperationException("read file exception. path is [" + filePath.getAbsolutePath() + "].", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
    
    /**
     * 
     * 写内容到本地文件
     * 
     * @param path
     * @param inputStream 
     */
    public static String write(String path, InputStream inputStream) {
        // File(parent, child) joins even a child starting with a separator, so base "/data/base"
        // and path "/a/b.js" give "/data/base/a/b.js".
        File filePath = new File(GlobalContext.getInstance().getGlobalConfiguration().getTmsFileBasePath(), path);
        FileOutputStream outputStream = null;
        try {
            if (!isInsideBasePath(filePath)) {
                logger.error("", "path [" + filePath.getAbsolutePath() + "] is outside the base folder.");
                return "write file exception. path is outside the base folder.";
            }
            // FileOutputStream creates a missing file but not missing parent folders, so
            // createFile must run first for new nested paths.
            createFile(filePath.getAbsolutePath());
            logger.warn("write file to path: [{}].", filePath.getAbsolutePath());
            // Opening without append truncates an existing file before the copy.
            outputStream = new FileOutputStream(filePath);
            IOUtils.copy(inputStream, outputStream);
            return null;
        } catch (Throwable t) {
            logger.error("", "write content to path [" + filePath.getAbsolutePath() + "] exception.", t);
            return "write file exception. errorMessage is [" + t.getMessage() + "]";
        } finally {
            IOUtils.closeQuietly(outputStream);
            // The input stream is closed here too, so the method takes ownership of the caller's
            // stream, even on the outside-base rejection.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * 
     * 判断文件是否位于基础目录之内
     * 
     * @param file
     * @return
     * @throws IOException
     */
    private static boolean isInsideBasePath(File file) throws IOException {
        String basePath = new File(GlobalContext.getInstance().getGlobalConfiguration().getTmsFileBasePath(), "")
            .getCanonicalPath();
        // The trailing separator keeps a sibling such as /data/base2 from passing the prefix test
        // for base /data/base; canonical paths also resolve "..", so "../etc/x" becomes
        // /data/etc/x and is refused.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * 
     * 创建文件及路径（如果文件已存在则不需要新建） 
     * 
     * @param path
     */
    private static void createFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return;
        }

        // The result of mkdirs is not checked; a failure shows up when the output stream is
        // opened.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new FileOperationException("create file exception. file path is [" + path + "]", e);
        }
    }
}
