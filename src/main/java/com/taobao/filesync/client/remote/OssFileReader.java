/*
 * Reads a remote file over HTTP from a URL made of the configured OSS host, an environment folder
 * and the given path.
 */
package com.taobao.filesync.client.remote;

import com.taobao.filesync.client.util.Env;
import com.taobao.filesync.client.util.GlobalConfiguration;
import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.HttpUtil;

import java.io.InputStream;

public class OssFileReader extends RemoteFileReader {

    @Override
    public InputStream read(String path) {
        // The parts are joined with no separator, so with host "h/" and path "/a.js" in release
        // the URL is "h/release/a.js".
        String url = getBasePath() + path;
        return HttpUtil.get(url, 3);
    }

    public static String getBasePath() {
        GlobalConfiguration globalConfiguration = GlobalContext.getInstance().getGlobalConfiguration();
        Env env = globalConfiguration.getEnv();
        String ossHost = globalConfiguration.getOssHost();
        String envPath = null;
        // PRE_PUB and DAILY share the "prepub" folder, and any other value, including a null env,
        // falls to "release".
        if (env == Env.PRE_PUB || env == Env.DAILY) {
            envPath = "prepub";
        } else {
            envPath = "release";
        }
        return ossHost + envPath;
    }
}
