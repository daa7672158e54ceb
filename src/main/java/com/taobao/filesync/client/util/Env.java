/*
 * Deployment environments, named by the global config's env key and chosen by EnvUtil.
 */
package com.taobao.filesync.client.util;

public enum Env {

	PRODUCT, PRE_PUB, DAILY, UNIT;

}
