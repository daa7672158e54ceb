/*
 * Stand-in for the Diamond config client, which no registry serves to this project. Its static
 * methods use the file store at the root folder (see DiamondEnv); getTargetEnv(domain, port) the
 * store at <root>/<domain>-<port>.
 */
package com.taobao.diamond.client;

import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.manager.ManagerListener;

import java.io.IOException;
import java.util.Arrays;

public class Diamond {

    private static final DiamondEnv DEFAULT_ENV = new DiamondEnv(null);

    public Diamond() {
    }

    public static DiamondEnv getTargetEnv(String domain, int port) {
        return new DiamondEnv(domain + "-" + port);
    }

    public static void addListener(String dataId, String group, ManagerListener listener) {
        DEFAULT_ENV.addListeners(dataId, group, Arrays.asList(listener));
    }

    public static void removeListener(String dataId, String group, ManagerListener listener) {
        DEFAULT_ENV.removeListener(dataId, group, listener);
    }

    public static String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        return DEFAULT_ENV.getConfig(dataId, group, timeoutMs);
    }

    public static boolean publishSingle(String dataId, String group, String content) {
        return DEFAULT_ENV.publishSingle(dataId, group, content);
    }

    public static boolean remove(String dataId, String group) {
        return DEFAULT_ENV.remove(dataId, group);
    }
}
