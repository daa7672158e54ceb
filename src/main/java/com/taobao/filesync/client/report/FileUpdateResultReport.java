/*
 * Sends the outcome of one file update to the report server: the record id, a status, and a
 * per-path result map serialized as JSON, along with the app name and host identity. It retries up
 * to three times with growing pauses and stops at the first success. The flag from the latest
 * reply is kept in GlobalContext.pubReport.
 */
package com.taobao.filesync.client.report;

import com.alibaba.fastjson.JSON;
import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.HttpUtil;
import com.taobao.filesync.client.util.IPUtil;
import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.middleware.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class FileUpdateResultReport {

    private static final Logger logger     = LoggerUtil.getLogger();

    private static final String REPORT_URI = "/reportFileUpdateResult.do";

    public static void report(long recordId, int status, Map<String, String> updatePath) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appName", GlobalContext.getInstance().getAppName());
        params.put("recordId", recordId);
        params.put("status", status);
        String[] ipAndHost = IPUtil.getIpAndHost();
        params.put("host", ipAndHost[0]);
        params.put("hostName", ipAndHost[1]);
        // The whole map goes as a single JSON string parameter, not as separate fields.
        params.put("reportResult", JSON.toJSONString(updatePath));
        // retry 3 times
        int retryTime = 3;
        int time = 0;
        // The time variable counts failed attempts, and the loop ends on a success or after the
        // third failure.
        while (time != retryTime) {
            String response = HttpUtil.post(getReportUrl(), params);
            ReportResult reportResult = JSON.parseObject(response, ReportResult.class);
            // This is overwritten on each attempt, so after the loop it reflects only the last
            // reply.
            GlobalContext.pubReport = reportResult.isSuccess();
            if (!reportResult.isSuccess()) {
                logger.error(
                        "REPORT-RESULT-ERROR",
                        "report update result error. recordId is [{}]. report info is [{}]. errorMessage is [{}]",
                        recordId, params, reportResult.getErrorMessage());
                time++;
                try {
                    // Pauses grow linearly at 500, 1000 and 1500 ms, and the last one still runs
                    // after the third failure before the loop exits. An interrupt is logged and
                    // the retries go on.
                    Thread.sleep(500 * time);
                } catch (InterruptedException e) {
                    logger.error("", "", e);
                }
            } else {
                logger.warn("report update result success. recordId is [{}]. report info is [{}]", recordId, params);
                break;
            }
        }
    }

    private static String getReportUrl() {
        String host = GlobalContext.getInstance().getGlobalConfiguration().getReportHost();
        return host + REPORT_URI;
    }

}
