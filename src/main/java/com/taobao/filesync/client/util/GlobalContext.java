/*
 * Keeps the process-wide current GlobalConfiguration and refreshes it from the config service.
 * init builds the single INSTANCE. Its constructor loads the app's own entry, falls back to the
 * global entry when that is empty or unreadable, then registers itself as a listener so that
 * receiveConfigInfo reparses each update. The configuration sits in an AtomicReference that is
 * replaced only on a successful parse, so a bad update keeps the previous one.
 */
package com.taobao.filesync.client.util;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.middleware.logger.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;

public class GlobalContext extends ManagerListenerAdapter {

	private static final Logger logger = LoggerUtil.getLogger();

	/**
	 * Stays null if neither the app entry nor the global entry has ever parsed.
	 */
	private AtomicReference<GlobalConfiguration> globalConfiguration = new AtomicReference<GlobalConfiguration>();

	private PathContainer pathContainer;

	/**
	 * Null until init runs, so getInstance called before init returns null.
	 */
	public static GlobalContext INSTANCE = null;

	private String appName;

	private String latestConfigMD5;

	/**
	 * Volatile switches shared across threads, each starting switched on.
	 */
	public static volatile boolean relationReport = true;

	public static volatile boolean pubReport = true;

	public static volatile boolean pubListener = true;

	public static volatile boolean heartBeat = true;

	public static volatile boolean metricsReport = true;

	public static void init(String appName) {
		INSTANCE = new GlobalContext(appName);
	}

	public static GlobalContext getInstance() {
		return INSTANCE;
	}

	public GlobalContext(String appName) {
		String dataID = appName
				+ ConfigConstants.DIAMOND_APP_DATA_ID_SUFFIX;
		try {
			setAppName(appName);
			// Parses before the listener is registered, so the first value is in place before any
			// update arrives.
			parseConfig(DiamondWrapper.getConfig(dataID,
					ConfigConstants.DIAMOND_APP_GROUP, 3000));
		} catch (IOException e) {
			logger.error("get diamond config exception. dataID is [{}]",
					dataID, e);
			parseConfig(null);
		}
		new Diamond();
		DiamondWrapper.addListener(dataID, ConfigConstants.DIAMOND_APP_GROUP, this);

	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public String getLatestConfigMD5() {
		return latestConfigMD5;
	}

	public void setLatestConfigMD5(String latestConfigMD5) {
		this.latestConfigMD5 = latestConfigMD5;
	}

	public PathContainer getPathContainer() {
		return pathContainer;
	}

	public void setPathContainer(PathContainer pathContainer) {
		this.pathContainer = pathContainer;
	}

	public GlobalConfiguration getGlobalConfiguration() {
		return globalConfiguration.get();
	}

	public void receiveConfigInfo(String configInfo) {
		parseConfig(configInfo);
	}

	private void parseConfig(String configInfo) {
		logger.warn("receive diamond config: {}", configInfo);
		try {
			// An empty app entry, or the null passed after an IOException, falls back to the
			// global data id.
			if (StringUtils.isEmpty(configInfo)) {
				configInfo = DiamondWrapper.getConfig(
						ConfigConstants.DIAMOND_GLOBAL_DATA_ID,
						ConfigConstants.DIAMOND_APP_GROUP, 3000);
			}
			globalConfiguration.set(GlobalConfiguration.parse(configInfo));
		} catch (Throwable t) {
			logger.error("", "configInfo format error. configInfo is {}",
					configInfo, t);
		}
	}

}
