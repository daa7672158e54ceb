/*
 * Holds the client's global settings, built only through parse from a JSON string. GlobalContext
 * calls parse each time config arrives and swaps the whole new object in, so a half-parsed object
 * is never published. The field initializers act as defaults only for keys that parse treats as
 * optional; the required keys always overwrite them.
 */
package com.taobao.filesync.client.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.filesync.client.exception.FileSyncException;
import com.taobao.middleware.logger.Logger;

import java.util.HashSet;
import java.util.Set;

public class GlobalConfiguration {

	private static final Logger logger = LoggerUtil.getLogger();

	private Env env;

	private String reportHost;

	/**
	 * This default and the two below never survive a parse: relationReportDelay,
	 * relationReportInterval and heartBeatInterval are always read, and a missing one unboxes null
	 * and fails the parse.
	 */
	private long relationReportDelay = 30;

	private long relationReportInterval = 180;

	private long heartBeatInterval = 600;

	/**
	 * tmsFileBasePath and ossHost are assigned unconditionally, so when the JSON lacks them they
	 * become null rather than keeping these values.
	 */
	private String tmsFileBasePath = "/home/admin/tms";

	private String ossHost = "http://oss-files.example/";

	/**
	 * metaq group
	 */
	private String metaqGroup;

	/**
	 * metaq消息订阅方式
	 */
	private int workModel = 1;

	private int file404ReportMinTimes = 100;

	/**
	 * Filled from the JSON arrays publishTypes and requireDirs; duplicates collapse, and an absent
	 * key leaves the set empty.
	 */
	private Set<Integer> requiredPublishTypes = new HashSet<Integer>();

	private Set<String> requireDirs = new HashSet<String>();

	/**
	 * Any failure, such as malformed JSON, an env name that is not an Env constant, or a missing
	 * required long key, is wrapped in FileSyncException together with the raw text.
	 */
	public static GlobalConfiguration parse(String configInfo) {
		try {
			GlobalConfiguration result = new GlobalConfiguration();
			JSONObject jsonObject = JSON.parseObject(configInfo);
			result.reportHost = jsonObject.getString("reportHost");
			result.env = Env.valueOf(jsonObject.getString("env"));
			result.relationReportDelay = jsonObject
					.getLong("relationReportDelay");
			result.relationReportInterval = jsonObject
					.getLong("relationReportInterval");

			result.tmsFileBasePath = jsonObject.getString("tmsFileBasePath");
			result.ossHost = jsonObject.getString("ossHost");
			result.heartBeatInterval = jsonObject.getLong("heartBeatInterval");
			// Optional keys replace the defaults only when present; for example, without workModel
			// it stays 1 and without file404ReportMinTimes it stays 100.
			if (jsonObject.containsKey("workModel")) {
				result.workModel = jsonObject.getIntValue("workModel");
			}
			if (jsonObject.containsKey("file404ReportMinTimes")) {
				result.file404ReportMinTimes = jsonObject.getIntValue("file404ReportMinTimes");
			}
			if (jsonObject.containsKey("metaqGroup")) {
				result.metaqGroup = jsonObject.getString("metaqGroup");
			}

			if (jsonObject.containsKey("requireDirs")) {
				JSONArray array = jsonObject.getJSONArray("requireDirs");
				for (int i = 0; i < array.size(); i++) {
					result.getRequireDirs().add(array.getString(i));
				}
			}

			if (jsonObject.containsKey("publishTypes")) {
				JSONArray array = jsonObject.getJSONArray("publishTypes");
				for (int i = 0; i < array.size(); i++) {
					result.getRequiredPublishTypes().add(array.getInteger(i));
				}
			}

			// Logs the whole parsed object, serialized through its getters.
			logger.warn(
					"filesync-client global configuration init success. global config is [{}]",
					JSON.toJSONString(result));
			return result;
		} catch (Throwable t) {
			throw new FileSyncException(
					"parse global configuration exception. configInfo is ["
							+ configInfo + "].", t);
		}
	}

	public Env getEnv() {
		return env;
	}

	public String getReportHost() {
		return reportHost;
	}

	public long getRelationReportDelay() {
		return relationReportDelay;
	}

	public long getRelationReportInterval() {
		return relationReportInterval;
	}

	public long getHeartBeatInterval() {
		return heartBeatInterval;
	}

	public String getTmsFileBasePath() {
		return tmsFileBasePath;
	}

	public String getOssHost() {
		return ossHost;
	}

	public Set<String> getRequireDirs() {
		return requireDirs;
	}

	public String getMetaqGroup() {
		return metaqGroup;
	}

	public int getWorkModel() {
		return workModel;
	}

	public Set<Integer> getRequiredPublishTypes() {
		return requiredPublishTypes;
	}

	public int getFile404ReportMinTimes() {
		return file404ReportMinTimes;
	}
}
