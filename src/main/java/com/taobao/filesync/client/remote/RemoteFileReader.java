/*
 * Routes remote file reads to a reader chosen by the protocol prefix of a "protocol:path" string,
 * using a static registry, while subclasses supply read(). The string variant wraps the stream
 * variant, decodes the whole stream with the given charset and always closes it.
 */
package com.taobao.filesync.client.remote;

import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.middleware.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

abstract public class RemoteFileReader {

    private static final Logger                      logger                = LoggerUtil.getLogger();

    /**
     * Filled once in the static block below, where "tms" and "tpe-static" both map to an OSS
     * reader.
     */
    private static Map<String, RemoteFileReader> PROTOCOL_REMOTE_READER = new HashMap<String, RemoteFileReader>();

    static {
        PROTOCOL_REMOTE_READER.put("tms", new OssFileReader());
        PROTOCOL_REMOTE_READER.put("tpe-static", new OssFileReader());
        PROTOCOL_REMOTE_READER.put("tpe-dynamic", new TpeContainerFileReader());
    }

    public static String readRemoteFile(String path, String encode) {
        InputStream inputStream = readRemoteFile(path);
        // A null stream from an unknown protocol or from a reader is passed on as a null string.
        if (inputStream == null) {
            return null;
        }
        try {
            // An IOException is rethrown unchecked, and the finally block closes the stream on
            // both the success and the failure path.
            return IOUtils.toString(inputStream, encode);
        } catch (IOException e) {
            throw new RuntimeException("read input stream exception.", e);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    public static InputStream readRemoteFile(String path) {
        String[] protocolAndFilePath = parsePath(path);
        String protocol = protocolAndFilePath[0];
        String filePath = protocolAndFilePath[1];
        RemoteFileReader remoteFileReader = PROTOCOL_REMOTE_READER.get(protocol);
        // An unregistered protocol is logged and yields null rather than throwing.
        if (remoteFileReader == null) {
            logger.error("protocol [{}] is not supported.", protocol);
            return null;
        }
        return remoteFileReader.read(filePath);
    }

    private static String[] parsePath(String path) {
        // A path with no colon defaults to "tms", so "/a/b.js" becomes {"tms", "/a/b.js"}.
        if (!StringUtils.contains(path, ":")) {
            return new String[] { "tms", path };
        }
        // Splitting on every colon gives "tpe-static:/x" as {"tpe-static", "/x"}.
        return StringUtils.split(path, ":");
    }

    abstract protected InputStream read(String path);
}
