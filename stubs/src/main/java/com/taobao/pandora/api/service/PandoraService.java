/*
 * Stand-in for the Pandora container's service contract, which is served nowhere: the container
 * (here the host example) calls init and start on a service it loads.
 */
package com.taobao.pandora.api.service;

import com.taobao.pandora.common.exception.PandoraException;

public interface PandoraService {

    void init(Context context) throws PandoraException;

    void start(Context context) throws PandoraException;

    void stop(Context context) throws PandoraException;

    String getName();
}
