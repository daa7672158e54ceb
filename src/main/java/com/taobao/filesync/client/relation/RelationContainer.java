/*
 * Keeps an in-memory set of paths, each flagged as reported or not, so that a reporter can send
 * only the ones still pending. New paths start unreported, and setPathReported marks them
 * reported.
 */
package com.taobao.filesync.client.relation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * register to register center actual path list
 * 注册到配置中心的path列表
 * 保存在内存中
 * 
 */
public class RelationContainer {

    /**
     * Each value is FALSE until setPathReported stores TRUE, and a null key or value throws
     * because the map is a ConcurrentHashMap.
     */
    private ConcurrentHashMap<String, Boolean> pathReportedMap = new ConcurrentHashMap<String, Boolean>();

    public void addPath(String path) {
        // Skipping a key that is already present stops a path marked reported from being reset to
        // unreported.
        if (pathReportedMap.containsKey(path)) {
            return;
        }
        pathReportedMap.put(path, Boolean.FALSE);
    }

    public void addPathList(List<String> pathList) {
        for (String path : pathList) {
            addPath(path);
        }
    }

    public List<String> getPathList() {
        return new ArrayList<String>(pathReportedMap.keySet());
    }

    public List<String> getNotReportPathList() {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : pathReportedMap.entrySet()) {
            // Only Boolean.FALSE or Boolean.TRUE is ever stored, so this unboxing never meets
            // null.
            if (!entry.getValue()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    // set this path list is report
    public void setPathReported(List<String> pathList) {
        // Paths that were never added are inserted here directly as reported.
        for (String path : pathList) {
            pathReportedMap.put(path, Boolean.TRUE);
        }
    }
}
