/*
 * Unchecked exception for failures while reading or writing local files, keeping the original
 * cause.
 */
package com.taobao.filesync.client.file;

/**
 * 
 * 本地文件操作异常
 *
 */
public class FileOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FileOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
