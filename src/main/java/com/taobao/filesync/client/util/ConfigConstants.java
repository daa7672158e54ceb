/*
 * Lookup keys for configuration entries that GlobalContext reads through DiamondWrapper.
 */
package com.taobao.filesync.client.util;

public interface ConfigConstants {

	/**
	 * diamond数据组
	 */
	public static final String DIAMOND_APP_GROUP = "filesync-slave";

	/**
	 * diamond里全局数据id
	 */
	public static final String DIAMOND_GLOBAL_DATA_ID = "filesync-slave.app.config";

	/**
	 * Appended to the app name, so an app named shop reads data id shop-config.
	 */
	public static final String DIAMOND_APP_DATA_ID_SUFFIX = "-config";

}
