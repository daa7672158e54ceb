/*
 * Stand-in for the Diamond config client's listener, which no registry serves to this project.
 */
package com.taobao.diamond.manager;

import java.util.concurrent.Executor;

public interface ManagerListener {

    /**
     * The executor that delivers the config; null delivers it on the polling thread.
     */
    Executor getExecutor();

    void receiveConfigInfo(String configInfo);
}
