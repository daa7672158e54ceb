/*
 * Runs a background thread that posts this host's app name, environment, IP and host name to the
 * heartbeat endpoint, and records the outcome in GlobalContext.heartBeat. A beat that fails with a
 * service-unavailable or system error gets up to three more tries, while a parameter error is only
 * logged. Any throwable sets the flag to false, and the loop continues. Each cycle then sleeps for
 * the configured interval minus a random 0 to 9 seconds.
 */
package com.taobao.filesync.client.report;

import com.alibaba.fastjson.JSON;
import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.HttpUtil;
import com.taobao.filesync.client.util.IPUtil;
import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.filesync.client.util.ReportStatusCode;
import com.taobao.middleware.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class HeartBeatReport {

    private static final Logger logger        = LoggerUtil.getLogger();

    private static final String HEARTBEAT_URI = "/heartBeat.do";

    /**
     * There is one thread per instance, and because Thread.start throws on a second call, start
     * may be used only once.
     */
    private Thread              thread        = new Thread(new HeartBeatRunnable());

    public HeartBeatReport() {
        thread.setName("heartbeat thread");
    }

    public void start() {
        thread.start();
    }

    private class HeartBeatRunnable implements Runnable {
        @Override
        public void run() {
            logger.warn("start heartbeat thread success!");
            while (true) {
                try {
                    ReportResult reportResult = doHeartBeat();
                    // This holds the first attempt's result, which the retry branch below may
                    // overwrite.
                    GlobalContext.heartBeat = reportResult.isSuccess();
                    if (reportResult.isSuccess()) {
                        logger.warn("heartbeat success.");
                    } else {
                        // Error codes outside the three handled here leave the flag false with no
                        // log.
                        if (reportResult.getErrorCode() == ReportStatusCode.PARAMETER_ERROR) {
                            logger.error("", "heartbeat error. errorMessage is [{}].", reportResult.getErrorMessage());
                        } else if (reportResult.getErrorCode() == ReportStatusCode.SERVICE_UNAVAILABLE
                                || reportResult.getErrorCode() == ReportStatusCode.SYSTEM_ERROR) {
                            // retry 3 times
                            logger.error("", "remote system error. errorMessage is [{}]. try again.",
                                    reportResult.getErrorMessage());
                            // The retries run back to back in this cycle, pausing 3 s after each
                            // failure, including the last. An exception in a retry goes to the
                            // catch below.
                            int retryCount = 3;
                            boolean success = false;
                            while (retryCount > 0) {
                                ReportResult retryResult = doHeartBeat();
                                if (retryResult.isSuccess()) {
                                    success = true;
                                    break;
                                } else {
                                    Thread.sleep(3000);
                                }
                                retryCount--;
                            }
                            GlobalContext.heartBeat = success;
                            if (success) {
                                logger.warn("heartbeat success.");
                            } else {
                                logger.error("HEARTBEAT-ERROR", "heartbeat error");
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Catching Throwable, including InterruptedException from the retry sleep,
                    // keeps a failed beat from ending the thread.
                    GlobalContext.heartBeat = false;
                    logger.error("HEARTBEAT-ERROR", "heartbeat exception.", t);
                }

                // sleep the heartbeat interval minus a random 0~9s
                try {
                    // The value is 0 to 9 and the interval is in seconds. For example, an interval
                    // of 60 gives a sleep of 51 to 60 s, and an interval of 5 with a value of 7
                    // sleeps the full 5 s instead of going negative.
                    int value = (int) (Math.random() * 10);
                    long interval = GlobalContext.getInstance().getGlobalConfiguration().getHeartBeatInterval();
                    long sleepTime = 0;
                    if (interval < value) {
                        sleepTime = interval * 1000;
                    } else {
                        sleepTime = (interval - value) * 1000;
                    }
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // The interrupt is logged and swallowed, so the loop keeps running.
                    logger.error("", "", e);
                }
            }
        }
    }

    /**
     * Each call builds fresh parameters, posts synchronously and returns the parsed server reply,
     * and it is also used directly for the retries.
     */
    public ReportResult doHeartBeat() {
        logger.warn("do heartbeat...");
        Map<String, Object> params = new HashMap<String, Object>();
        String[] ipAndHost = IPUtil.getIpAndHost();
        params.put("appName", GlobalContext.getInstance().getAppName());
        // The environment must be configured, because name() is called on it here.
        params.put("env", GlobalContext.getInstance().getGlobalConfiguration().getEnv().name());
        params.put("host", ipAndHost[0]);
        params.put("host_name", ipAndHost[1]);
        String postResult = HttpUtil
                .post(GlobalContext.getInstance().getGlobalConfiguration().getReportHost() + HEARTBEAT_URI, params);
        return JSON.parseObject(postResult, ReportResult.class);
    }
}
