/*
 * Receives pushed publish events, applies the listed file changes through FileUpdater, then caches
 * the event text as .config and records its MD5 so an identical repeat push is skipped. Events
 * arrive either as plain text or as JSON beginning with '{'. GlobalContext.pubListener ends false
 * after a malformed event or a failed cache write, and true after a successful write.
 */
package com.taobao.filesync.client.file;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.filesync.client.util.DiamondMessage;
import com.taobao.filesync.client.util.DiamondWrapper;
import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.filesync.client.util.MD5Util;
import com.taobao.middleware.logger.Logger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 监听发布事件
 *
 */
public class FilePublishListener extends ManagerListenerAdapter {
    
    private static final Logger logger = LoggerUtil.getLogger();
    
    public FilePublishListener() {
        new Diamond();
        // Registers this instance with the app name and "file-publish-event" as keys;
        // receiveConfigInfo is then called for each push.
        DiamondWrapper.addListener(GlobalContext.getInstance().getAppName(), "file-publish-event", this);
        logger.warn("start file publish listener success. listen dataId [{}].", GlobalContext.getInstance().getAppName());
    }
    
    @Override
    public void receiveConfigInfo(String configInfo) {
        logger.warn("receive diamond config: " + configInfo);
        handleDiamondEvent(configInfo);
    }

    private void handleDiamondEvent(String configInfo) {
        
        String configMD5 = MD5Util.getInstance().getMD5String(configInfo, "UTF-8");
        
        String latestConfigMD5 = GlobalContext.getInstance().getLatestConfigMD5();
        
        // The stored MD5 comes from the last cached event or the .config read at startup; the
        // early returns below leave it unchanged, so a malformed event pushed again is processed
        // again.
        if (StringUtils.equals(configMD5, latestConfigMD5)) {
            logger.warn("config md5 is not change. ignore this diamond config.");
            return;
        }
        
        if (!configInfo.startsWith("{")) {
            
            // process the plain-text data format
            String[] lines = configInfo.split("\n");
            
            if (lines.length < 2) {
                logger.error("", "error diamond value format. configInfo is [{}]", configInfo);
                GlobalContext.pubListener = false;
                return;
            }
            
            int recordId = Integer.valueOf(lines[1].replaceAll("\r", ""));
            
            List<String[]> pathAndMd5List = new ArrayList<String[]>();
            if (lines.length > 2) {
                for (int i = 2; i < lines.length; i++) {
                    String[] pathMd5 = lines[i].trim().replaceAll("\r", "").split("=");
                    // Lines with no '=' or with more than one are dropped silently; if every line
                    // is dropped, update still runs with an empty list.
                    if (pathMd5.length == 2) {
                        pathAndMd5List.add(pathMd5);
                    }
                }
                
                // update the container
                FileUpdater.update(recordId, pathAndMd5List);
            }
            else {
                logger.error("MESSAGE-FORMAT-ERROR", "there is no path to update for recordId [{}]",
                    recordId);
                GlobalContext.pubListener = false;
                return;
            }
        }
        else {
            DiamondMessage diamondMessage = DiamondMessage.fromJSON(configInfo);
            FileUpdater.update(diamondMessage.getRecordId(), diamondMessage.getPathAndMd5Mapping());
        }

        // update latestConfig and write file.
        try {
            String writeResult = LocalFileOperator.write(".config", new ByteArrayInputStream(configInfo.getBytes("UTF-8")));
            // The MD5 is recorded even when write returns an error message; only pubListener
            // reflects the write outcome.
            GlobalContext.getInstance().setLatestConfigMD5(configMD5);
            GlobalContext.pubListener = writeResult == null;
        }
        catch (Throwable e) {
            GlobalContext.pubListener = false;
            logger.error("FILE-WRITE-ERROR", "write config file exception. configInfo is "
                    + configInfo, e);
        }
    }
}
