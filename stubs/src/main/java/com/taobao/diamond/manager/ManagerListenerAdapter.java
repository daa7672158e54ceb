/*
 * Stand-in for the Diamond config client's listener adapter, which no registry serves to this
 * project: a listener without an executor of its own.
 */
package com.taobao.diamond.manager;

import java.util.concurrent.Executor;

public abstract class ManagerListenerAdapter implements ManagerListener {

    @Override
    public Executor getExecutor() {
        return null;
    }
}
