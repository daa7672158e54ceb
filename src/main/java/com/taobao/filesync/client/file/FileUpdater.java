/*
 * Applies a publish event to local files: each path whose MD5 is unknown or differs from the one
 * held in the shared PathContainer is fetched remotely, written under the base folder and recorded
 * in the container, and one result per record id is then sent through FileUpdateResultReport.
 */
package com.taobao.filesync.client.file;

import com.taobao.filesync.client.remote.RemoteFileReader;
import com.taobao.filesync.client.report.FileUpdateResultReport;
import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.filesync.client.util.PathContainer;
import com.taobao.filesync.client.util.PathInfo;
import com.taobao.middleware.logger.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 更新文件
 *
 */
public class FileUpdater {

    private static final Logger logger = LoggerUtil.getLogger();
    
    /**
     * 
     * 更新文件的入口方法
     * 
     * @param recordId 操作记录id
     * @param pathAndFileMd5Map 格式：{path1=md5_1, path2=md5_2}
     */
    public static void update(int recordId, Map<String, String> pathAndFileMd5Map) {
        // Copies the map into the list form so both entry points share one implementation.
        List<String[]> pathAndMd5List = new ArrayList<String[]>();
        for (Map.Entry<String, String> entry : pathAndFileMd5Map.entrySet()) {
            pathAndMd5List.add(new String[] { entry.getKey(), entry.getValue() });
        }
        update(recordId, pathAndMd5List);
    }

    /**
     * 
     * 更新文件的入口方法
     * 
     * @param recordId 操作记录id
     * @param pathAndMd5List 格式：[[path1, md5_1], [path2, md5_2]]
     */
    public static void update(int recordId, List<String[]> pathAndMd5List) {
        PathContainer pathContainer = GlobalContext.getInstance().getPathContainer();
        logger.warn("path container is " + pathContainer);
        Map<String, String> updatePath = new HashMap<String, String>();
        // Status starts at 1 and becomes 2 once any path fails, never returning to 1. With three
        // paths where one is unchanged, one writes and one fails to read, the report carries
        // status 2 and a map of only the two attempted paths.
        int status = 1;
        for (String[] pathAndMd5 : pathAndMd5List) {
            String path = pathAndMd5[0];
            String md5 = pathAndMd5[1];
            PathInfo pathInfo = pathContainer.getPathInfo(path);
            if (pathInfo != null && StringUtils.equalsIgnoreCase(md5, pathInfo.getFileMD5())) {
                logger.warn("file is not change. ignore path [{}]", path);
            }
            else {
                String info = "success";
                // A null stream counts as a failed read; the stored MD5 stays as it was, so the
                // same event tries this path again.
                InputStream ossFile = RemoteFileReader.readRemoteFile(path);
                if (ossFile == null) {
                    info = "read file from oss error.";
                    status = 2;
                }
                else {
                    // write closes ossFile in every case, so it is not closed here.
                    String writeResult = LocalFileOperator.write(path, ossFile);
                    if (writeResult != null) {
                        info = writeResult;
                        status = 2;
                    }
                    else if (pathInfo == null) {
                        pathInfo = new PathInfo();
                        pathInfo.setPath(path);
                        pathInfo.setFileMD5(md5);
                        // Paths first learned from an event are flagged for relation reporting.
                        pathInfo.setReportRelation(true);
                        pathContainer.addPath(pathInfo);
                    }
                    else {
                        pathInfo.setFileMD5(md5);
                    }
                }
                // Skipped paths never reach this map; a path listed twice keeps the info of its
                // last occurrence.
                updatePath.put(path, info);
            }
        }
        FileUpdateResultReport.report(recordId, status, updatePath);
    }
}
