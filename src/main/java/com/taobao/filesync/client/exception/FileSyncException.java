/*
 * Unchecked exception carrying a message and cause; GlobalConfiguration.parse throws it for bad
 * configuration text.
 */
package com.taobao.filesync.client.exception;

/**
 * 
 * 文件同步客户端异常
 *
 */
public class FileSyncException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FileSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
