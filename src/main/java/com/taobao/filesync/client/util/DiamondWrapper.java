/*
 * Routes config reads, publishes, removals and listener registration to one of three places. In
 * test mode they go to the in-memory MockUtil store, keyed by dataId and group concatenated.
 * Otherwise they go to a DiamondEnv built from system properties, or to the static Diamond client
 * when no env was built. The static initializer runs initWrapper at class load, and test mode is
 * checked again on every call.
 */
package com.taobao.filesync.client.util;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.client.impl.DiamondEnv;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.middleware.logger.Logger;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public class DiamondWrapper
{

    private static Logger logger = LoggerUtil.getLogger();

    public static final String DOMAIN_KEY = "filesync.diamond.domain";
    public static final String DOMAIN_PORT_KEY = "filesync.diamond.port";
    public static final String DIAMOND_DOMAIN_KEY = "address.server.domain";
    public static final String DOMAIN_NAME = "address-server.example";
    public static final int DOMAIN_PORT = 8080;
    
    private static DiamondEnv diamondEnv = null;

    static {
        initWrapper();
    }

    public static void initWrapper() {
        logger.warn("init DiamonWrapper");
        if (MockUtil.isTestMode()) {
            logger.warn("DiamonWrapper is test mode not inited");
            return;
        }

        // initWrapper is public and may be called again; once an env exists, later calls return
        // here. When no env was built, repeated calls re-run the selection.
        if (null != diamondEnv){
            logger.warn("DiamondWrapper had inited than return");
            return;
        }

        String domainName = System.getProperty(DOMAIN_KEY);
        int port = DOMAIN_PORT;
        // A domain given by filesync.diamond.domain takes priority, paired with
        // filesync.diamond.port or the default port 8080.
        if (StringUtils.isNotEmpty(domainName)) {
            String portValue = System.getProperty(DOMAIN_PORT_KEY);
            if (StringUtils.isNotEmpty(portValue)) {
                // A non-numeric port throws NumberFormatException. During class loading this
                // surfaces as ExceptionInInitializerError.
                port = Integer.parseInt(portValue);
            }
            diamondEnv = Diamond.getTargetEnv(domainName, port);
            logger.warn("config key [{}] and domainName = [{}]", DOMAIN_KEY, domainName);
        } else {
            domainName = System.getProperty(DIAMOND_DOMAIN_KEY, DOMAIN_NAME);
            // If address.server.domain is set to anything other than DOMAIN_NAME, an env for
            // DOMAIN_NAME on port 8080 is built. If it is unset or equals DOMAIN_NAME, diamondEnv
            // stays null and every call falls through to the static Diamond methods.
            if (!DOMAIN_NAME.equals(domainName)){
                diamondEnv = Diamond.getTargetEnv(DOMAIN_NAME, port);
                logger.warn("diamond server not valid than use [{}]", DOMAIN_NAME);
            }else{
                logger.warn("diamond server is valid than use default");
            }
        }
     }

    public static void addListener(String dataId, String group, ManagerListener listener) {
        // In test mode the listener is stored in MockUtil under dataId+group only.
        if (MockUtil.isTestMode()) {
            MockUtil.addListener(dataId + group, listener);
            return;
        }
        if (null == diamondEnv){
            Diamond.addListener(dataId, group, listener);
            return;
        }
        diamondEnv.addListeners(dataId, group, Arrays.asList(listener));
    }

    public static void removeListener(String dataId, String group, ManagerListener listener) {
        // There is no test-mode branch, so removal always reaches Diamond or the env.
        if (null == diamondEnv){
            Diamond.removeListener(dataId, group, listener);
            return;
        }
        diamondEnv.removeListener(dataId, group, listener);
    }

    public static String getConfig(String dataId, String group, long timeoutMs) throws IOException {
        if (MockUtil.isTestMode()) {
            return MockUtil.getConfig(dataId + group);
        }
        if (null == diamondEnv){
            return Diamond.getConfig(dataId, group, timeoutMs);
        }
        return diamondEnv.getConfig(dataId, group, timeoutMs);
    }

    public static boolean publishSingle(String dataId, String group, String content) {
        if (MockUtil.isTestMode()) {
            MockUtil.notifyKey(dataId + group, content);
            return true;
        }
        if (null == diamondEnv){
            return Diamond.publishSingle(dataId, group, content);
        }
        return diamondEnv.publishSingle(dataId, group, content);
    }

    public static boolean remove(String dataId, String group) {
        if (MockUtil.isTestMode()) {
            return true;
        }
        if (null == diamondEnv){
            return Diamond.remove(dataId, group);
        }
        return diamondEnv.remove(dataId, group);
    }
}
