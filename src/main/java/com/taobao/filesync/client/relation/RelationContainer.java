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

    private ConcurrentHashMap<String, Boolean> pathList = new ConcurrentHashMap<String, Boolean>();

    public void addPath(String path) {
        if (pathList.containsKey(path)) {
            return;
        }
        pathList.put(path, Boolean.FALSE);
    }

    public void addPathList(List<String> pathList) {
        for (String path : pathList) {
            addPath(path);
        }
    }

    public List<String> getPathList() {
        return new ArrayList<String>(pathList.keySet());
    }

    public List<String> getNotReportPathList() {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : pathList.entrySet()) {
            if (!entry.getValue()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    // set this path list is report
    public void setPathReported(List<String> pathList) {
        for (String path : pathList) {
            this.pathList.put(path, Boolean.TRUE);
        }
    }
}
