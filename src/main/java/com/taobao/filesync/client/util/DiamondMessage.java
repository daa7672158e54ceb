/*
 * Publish event holding a record id and a map from file path to the expected MD5 of that file,
 * bound from JSON by fastjson through the setters.
 */
package com.taobao.filesync.client.util;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * 
 * 文件发布事件，格式：{"recordId":12,"pathAndMd5Mapping":{"/1/a.html":"md5"}}
 *
 */
public class DiamondMessage {

    private int recordId;

    private Map<String, String> pathAndMd5Mapping;

    /**
     * Keys missing from the JSON leave recordId at 0 and the mapping null, so callers check the
     * map before iterating it.
     */
    public static DiamondMessage fromJSON(String json) {
        return JSON.parseObject(json, DiamondMessage.class);
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public Map<String, String> getPathAndMd5Mapping() {
        return pathAndMd5Mapping;
    }

    public void setPathAndMd5Mapping(Map<String, String> pathAndMd5Mapping) {
        this.pathAndMd5Mapping = pathAndMd5Mapping;
    }
}
