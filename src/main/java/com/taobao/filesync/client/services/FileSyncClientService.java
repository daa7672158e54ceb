/*
 * A Pandora service whose only effect is registering the client health indicator under the name
 * filesync-client. Its init, start and stop hooks do nothing.
 */
package com.taobao.filesync.client.services;

import com.alibaba.middleware.health.HealthIndicatorRegistry;
import com.taobao.pandora.api.service.Context;
import com.taobao.pandora.api.service.PandoraService;
import com.taobao.pandora.common.exception.PandoraException;

public class FileSyncClientService implements PandoraService {

    /**
     * Registration happens in the constructor, so every construction calls register on the default
     * registry again.
     */
    public FileSyncClientService(){
        HealthIndicatorRegistry.getDefault().register("filesync-client", new FileSyncClientHealthIndicator());
    }

    @Override
    public void init(Context context) throws PandoraException {

    }

    @Override
    public void start(Context context) throws PandoraException {

    }

    @Override
    public void stop(Context context) throws PandoraException {

    }

    @Override
    public String getName() {
        return FileSyncClientService.class.getName();
    }
}
