/*
 * Periodically registers with the report server the paths this host has not reported yet, then
 * marks them reported in the shared path container so that later runs skip them. Each run first
 * logs every known path with its file MD5, then posts the pending list, and a success sets
 * GlobalContext.relationReport. Not-reporter and parameter errors are only logged and leave the
 * paths pending for the next run. Unavailable or system errors get up to three retries 3 s apart.
 */
package com.taobao.filesync.client.report;

import com.alibaba.fastjson.JSON;
import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.HttpUtil;
import com.taobao.filesync.client.util.IPUtil;
import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.filesync.client.util.PathContainer;
import com.taobao.filesync.client.util.PathInfo;
import com.taobao.filesync.client.util.ReportStatusCode;
import com.taobao.middleware.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RelationReport implements Runnable {

    private static final Logger logger                  = LoggerUtil.getLogger();

    private static final String REGISTER_URI            = "/registerRelation.do";

    /**
     * A single thread means runs never overlap, so a slow run, such as one with retries, delays
     * the next one.
     */
    private ScheduledExecutorService executorService         = Executors.newScheduledThreadPool(1);

    public void start() {
        // The delay and interval are read once here, in seconds. The catch of Throwable in run
        // matters because scheduleAtFixedRate stops all later runs after one throws.
        executorService.scheduleAtFixedRate(this, GlobalContext.getInstance().getGlobalConfiguration()
                .getRelationReportDelay(), GlobalContext.getInstance().getGlobalConfiguration()
                .getRelationReportInterval(), TimeUnit.SECONDS);
        logger.warn("start relation report thread.");
    }

    @Override
    public void run() {
        try {
            logger.warn("execute relation report.");
            // This snapshot is what gets sent and marked, so paths added during the run wait for
            // the next one.
            List<String> pathList = GlobalContext.getInstance().getPathContainer().getNotReportPathList();
            
            //输出目录列表的MD5值
            PathContainer pathContainer = GlobalContext.getInstance().getPathContainer();
            StringBuilder pathInfoBuilder = new StringBuilder();
            for(String path : pathContainer.getPathList()) {
            	// The MD5 is read from each listed path's PathInfo, and a missing one throws into
            	// the catch below, which skips this run.
            	PathInfo pathInfo = pathContainer.getPathInfo(path);
            	pathInfoBuilder.append(path + "=" + pathInfo.getFileMD5()).append(",");
            }
            // Drops the trailing comma, so "a=m1,b=m2," becomes "a=m1,b=m2", while an empty
            // builder is left as it is.
            if(pathInfoBuilder.length() > 0) {
            	pathInfoBuilder.deleteCharAt(pathInfoBuilder.length() - 1);
            }
            logger.info("local path container >> [{}].", pathInfoBuilder.toString());
            
            // When nothing is pending, the run returns without contacting the server and leaves
            // relationReport unchanged.
            if (pathList.isEmpty()) {
                logger.warn("there is no path to report.");
                return;
            }
            ReportResult reportResult = report(pathList);
            GlobalContext.relationReport = reportResult.isSuccess();
            if (reportResult.isSuccess()) {
                // report success. record
                GlobalContext.getInstance().getPathContainer().setPathReported(pathList);
                logger.warn("report result success.");
                return;
            } else {
                // On any failure branch the paths stay unreported, so the next scheduled run sends
                // them again.
                if (reportResult.getErrorCode() == ReportStatusCode.NOT_REPORTER) {
                    logger.warn("this host is not the report for the app [{}].", GlobalContext.getInstance().getAppName());
                } else if (reportResult.getErrorCode() == ReportStatusCode.PARAMETER_ERROR) {
                    logger.error("parameter error. contract tms client. errorMessage is [{}]",
                            reportResult.getErrorMessage());
                } else if (reportResult.getErrorCode() == ReportStatusCode.SERVICE_UNAVAILABLE
                        || reportResult.getErrorCode() == ReportStatusCode.SYSTEM_ERROR) {
                    // retry 3 times
                    logger.error("remote system error. errorMessage is [{}]. try again.",
                            reportResult.getErrorMessage());
                    // A pause of 3 s follows every failed retry, including the last, which adds up
                    // to about 9 s. If all retries fail, relationReport stays false from the first
                    // attempt.
                    int retryCount = 3;
                    while (retryCount > 0) {
                        ReportResult retryResult = report(pathList);
                        if (retryResult.isSuccess()) {
                            GlobalContext.relationReport = true;
                            GlobalContext.getInstance().getPathContainer().setPathReported(pathList);
                            return;
                        } else {
                            Thread.sleep(3000);
                        }
                        retryCount--;
                    }
                }
            }
        } catch (Throwable t) {
            // Swallowing the error keeps the scheduled task alive, and the paths remain pending.
            GlobalContext.relationReport = false;
            logger.error("REPORT-RELATION-ERROR", "report relation exception.", t);
        }
    }

    /**
     * Builds the same host, app and environment parameters as the heartbeat plus the path list,
     * then posts them and returns the parsed reply.
     */
    public ReportResult report(List<String> pathList) {
        Map<String, Object> params = new HashMap<String, Object>();
        String[] ipAndHost = IPUtil.getIpAndHost();
        params.put("host", ipAndHost[0]);
        params.put("host_name", ipAndHost[1]);
        params.put("appName", GlobalContext.getInstance().getAppName());
        params.put("env", GlobalContext.getInstance().getGlobalConfiguration().getEnv().name());
        params.put("path", pathList);
        String postResult = HttpUtil
                .post(GlobalContext.getInstance().getGlobalConfiguration().getReportHost() + REGISTER_URI, params);
        return JSON.parseObject(postResult, ReportResult.class);
    }
}
