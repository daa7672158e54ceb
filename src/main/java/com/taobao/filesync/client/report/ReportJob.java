/*
 * Base class for a periodic HTTP report. A subclass sets delay, interval, URL and name, usually in
 * init. On each scheduled run it supplies the request parameters through prepareParams. run posts
 * them once. It then calls onSuccess, logs and gives up, or retries, depending on the error code.
 * The callbacks let subclasses react to the result.
 */
package com.taobao.filesync.client.report;

import com.taobao.filesync.client.util.HttpResult;
import com.taobao.filesync.client.util.HttpUtil;
import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.filesync.client.util.ReportStatusCode;
import com.taobao.middleware.logger.Logger;

import java.util.Map;
import java.util.Random;

public abstract class ReportJob implements Runnable {

	private static final Logger logger = LoggerUtil.getLogger();
	private long delay;
	private long interval;
	private String name;
	private String url;
	private String appName;
	/**
	 * Extra posts made after a first failure with code 1 or 4, so up to four posts per run by
	 * default.
	 */
	private int retryCount = 3;
	private int perRetrySeconds = 3;
	private boolean disabled = false;
	private String env;

	private Random random = new Random();

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public int getPerRetryMillSeconds() {
		// Base wait plus up to one second of jitter. For example, perRetrySeconds 3 gives between
		// 3000 and 4000 ms.
		return perRetrySeconds * 1000 + Math.round(random.nextFloat()*1000);
	}

	public void setPerRetrySeconds(int perRetrySeconds) {
		this.perRetrySeconds = perRetrySeconds;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * Returning null or an empty map skips the run without posting.
	 */
	public abstract Map<String, Object> prepareParams();

	public void onSuccess(){
		//default is do nothing.
	}

	public void onFailure(){
		//default is do nothing.
	}

	public void init(){
		//default is do nothing.
	}

	public void run() {
		try {
			Map<String,Object> params = prepareParams();
			// An empty run calls neither onSuccess nor onFailure.
			if (null==params||params.isEmpty()) {
				return;
			}

			logger.warn("ReportJob Runner", "start job name [{}], request url [{}]", getName(), getUrl());
			HttpResult result = HttpUtil.post(getUrl(), params);
			if (result.isSuccess()) {
				logger.warn("ReportJob Runner", "end job name [{}] report success", getName());
				onSuccess();
			} else {
				// Code 2 is logged as this host not being the reporter for the app, and code 3 as
				// a parameter error. Neither is retried.
				if (result.getErrorCode() == ReportStatusCode.NOT_REPORTER) {
					logger.warn("ReportJob Runner", "this host is not the report for the app [{}] job name [{}].", getAppName(), getName());
				} else if (result.getErrorCode() == ReportStatusCode.PARAMETER_ERROR) {
					logger.error("ReportJob Runner", null, "parameter error. errorMessage is [{}] job name [{}]", result.getErrorMessage(),getName());
				} else if (result.getErrorCode() == ReportStatusCode.SERVICE_UNAVAILABLE
						|| result.getErrorCode() == ReportStatusCode.SYSTEM_ERROR) {
					logger.error("ReportJob Runner", null, "remote system error. errorMessage is [{}] job name [{}]. try again.", result.getErrorMessage(),getName());
					int retryCount = getRetryCount();
					// A successful retry calls onSuccess and returns at once.
					while (retryCount > 0) {
						HttpResult retryresult = HttpUtil.post(getUrl(), params);
						if (retryresult.isSuccess()) {
							onSuccess();
							return;
						}
						try {
							// Also sleeps after the last failed retry before the loop ends.
							Thread.sleep(getPerRetryMillSeconds());
						} catch (Exception e) {
							// interrupted, as by ReportPool.reset: stop retrying.
							Thread.currentThread().interrupt();
							return;
						}
						retryCount--;
					}
				}
			}

		} catch (Exception e) {
			// Catching everything here also keeps ScheduledThreadPoolExecutor from cancelling
			// later runs, which it does when a periodic task throws.
			logger.error("job name [{}] report error: [{}]", getName(), e);onFailure();
		}
	}
}
