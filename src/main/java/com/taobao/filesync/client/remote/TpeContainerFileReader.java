/*
 * Reader registered for the "tpe-dynamic" protocol, and its read always returns null.
 */
package com.taobao.filesync.client.remote;

import java.io.InputStream;

public class TpeContainerFileReader extends RemoteFileReader {

    @Override
    protected InputStream read(String path) {
        return null;
    }
}
