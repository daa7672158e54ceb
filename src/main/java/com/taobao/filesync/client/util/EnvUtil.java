/*
 * Picks the app environment from the filesync environment and the publish type.
 */
package com.taobao.filesync.client.util;

public class EnvUtil {

	public static Env getAppEnv(Env filesyncEnv, PublishType publishType) {
		Env result = null;
		// DAILY wins regardless of publish type; otherwise RELEASE gives PRODUCT and anything
		// else, null included, gives PRE_PUB, so PRE_PUB plus RELEASE yields PRODUCT.
		if (filesyncEnv == Env.DAILY) {
			result = Env.DAILY;
		} else {
			if (publishType == PublishType.RELEASE) {
				result = Env.PRODUCT;
			} else {
				result = Env.PRE_PUB;
			}
		}
		return result;
	}

}
