/*
 * Integer status codes for the outcome of a file update, from 0 for success to 3 for a system
 * error.
 */
package com.taobao.filesync.client.util;

public interface FileUpdateStatus {

	public static final int SUCCESS = 0;

	public static final int OSS_READ_FAILURE = 1;

	public static final int LOCAL_WRITE_FAILURE = 2;

	public static final int SYSTEM_ERROR = 3;

}
