/*
 * Result codes for report calls; HttpUtil.post sets SERVICE_UNAVAILABLE when a request fails or
 * returns a non-200 status.
 */
package com.taobao.filesync.client.util;

public interface ReportStatusCode {

	public static final int SUCCESS = 0;

	public static final int SYSTEM_ERROR = 1;

	public static final int NOT_REPORTER = 2;

	public static final int PARAMETER_ERROR = 3;

	public static final int SERVICE_UNAVAILABLE = 4;

}
