package com.taobao.filesync.client.util;

import com.taobao.diamond.manager.ManagerListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MockUtil 
{
    private static volatile boolean testMode = false;
    private static ConcurrentHashMap<String, String> cfgs;
    private static ConcurrentHashMap<String, ManagerListener> listeners;
    private static ConcurrentHashMap<String, Map<String, Object>> postParams;
    public static void setUpMockServer()
    {
        // Repeat calls while in test mode do nothing, so stored configs and listeners survive.
        if (testMode)
        {
            return ;
        }
        testMode = true;
        cfgs = new ConcurrentHashMap<String, String>();
        listeners = new ConcurrentHashMap<String, ManagerListener>();
        postParams = new ConcurrentHashMap<String, Map<String, Object>>();
        String config = "{\"reportHost\":\"http://10.125.197.230/\",  \"relationReportDelay\":\"0\",  \"relationReportInterval\":\"3600\",  \"env\":\"PRODUCT\",  \"heartBeatInterval\":\"3600\",  \"ossHost\":\"http://release-bucket.oss.example/\",  \"tmsFileBasePath\":\"/home/admin/tms\",  \"dailyOssHost\":\"http://daily-bucket.oss.example/\",  \"open404Report\":true,   \"file404ReportDelay\":86400,  \"file404ReportInterval\":86400,   \"file404ReportMinTimes\":1,  \"ignoreReturnResult\":\"<!-- ignore content -->\", \"resetNoReport\": false, \"metricable\": true, \"metricsUrl\": \"http://10.125.197.230/metricsLog.do\", \"metricsDelay\": 1,\"metricsInterval\": 2}";
        // Seeds the config under helloworld-configfilesync-slave, which is appName + "-config" +
        // "filesync-slave". This is the same dataId+group concatenation DiamondWrapper uses for
        // lookups.
        setConfig(getAppName() + "-config" + "filesync-slave", config);
    }

    public static void tearDownMockServer()
    {
        // Only the flag is cleared. The next setUpMockServer then builds fresh maps, dropping all
        // earlier state.
        testMode = false;
    }
    
    public static boolean isTestMode()
    {
        return testMode;
    }
    
    public static String getAppName()
    {
        return "helloworld";
    }
    
    public static String getConfig(String key)
    {
        // If setUpMockServer has never run, cfgs is still null and this throws
        // NullPointerException.
        return cfgs.get(key);
    }
    
    public static void setConfig(String key, String configInfo)
    {
        cfgs.put(key, configInfo);
    }
    
    public static void addListener(String key, ManagerListener listener)
    {
        // One listener per key; a second registration replaces the first.
        listeners.put(key, listener);
    }
    
    public static void notifyKey(String key, String configInfo)
    {
        ManagerListener listener = listeners.get(key);
        // With no listener the content is dropped. Publishing never writes to cfgs, so getConfig
        // will not return published content.
        if (null != listener)
        {
            listener.receiveConfigInfo(configInfo);
        }
    }

    public static void addParams(String url, Map<String, Object> params)
    {
        postParams.put(url, params);
    }
    
    public static Map<String, Object> getParams(String url)
    {
        return postParams.get(url);
    }
}
