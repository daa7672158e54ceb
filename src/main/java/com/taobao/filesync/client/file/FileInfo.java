/*
 * Mutable holder for what was read from one local file: path, length, modification time, content
 * and MD5. A missing file is represented by the shared NOT_EXIST instance, which callers compare
 * by identity, as the tests do with assertSame.
 */
package com.taobao.filesync.client.file;

/**
 * 
 * 本地文件信息，文件不存在时为NOT_EXIST
 *
 */
public class FileInfo {

    /**
     * Shared sentinel with default fields; calling a setter on it would change what every caller
     * sees for a missing file.
     */
    public static final FileInfo NOT_EXIST = new FileInfo();

    private String file;

    private long length;

    private long lastModified;

    private String content;

    private String md5;

    public void setFile(String file) {
        this.file = file;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
