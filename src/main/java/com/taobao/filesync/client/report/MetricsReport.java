/*
 * Periodically posts the metrics logs collected in GlobalContext, with version, app, host and
 * environment, to the metrics URL. The job is disabled when metrics are turned off in the
 * configuration. The outcome is exposed through the static GlobalContext.metricsReport flag.
 */
package com.taobao.filesync.client.report;

import com.alibaba.fastjson.JSON;
import com.taobao.filesync.client.util.GlobalConfiguration;
import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.IPUtil;
import com.taobao.filesync.client.util.LoggerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * report metrics to the metrics url.
 */
public class MetricsReport extends ReportJob {
	private List<MetricsLog> metricsLogs;

	public MetricsReport() {
		init();
	}
	
	public void init() {
		GlobalConfiguration cfg = GlobalContext.getInstance().getGlobalConfiguration();
		setEnv(cfg.getEnv().name());
		setAppName(GlobalContext.getInstance().getAppName());
		setDelay(cfg.getMetricsDelay());
		setInterval(cfg.getMetricsInterval());
		setName(MetricsReport.class.getSimpleName());
		setUrl(cfg.getMetricsUrl());
		// ReportPool.startJob refuses to schedule a disabled job.
		setDisabled(!cfg.isMetricable());
		LoggerUtil.getLogger().warn(getName(), "global cfg = [{}]", JSON.toJSONString(cfg));
	}

	public Map<String, Object> prepareParams() {
		List<MetricsLog> metrics = GlobalContext.getInstance().getMetricsLogs();
		if(null == metrics || metrics.isEmpty()) {
			return null;
		}
		// Assigned only when there is something to send, so getMetricsLogs returns the batch most
		// recently prepared.
		this.metricsLogs = metrics;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("version", GlobalContext.getInstance().getVersion());
		params.put("appName", GlobalContext.getInstance().getAppName());
		String[] ipAndHost = IPUtil.getIpAndHost();
		params.put("host", ipAndHost[0]);
		params.put("hostName", ipAndHost[1]);
		params.put("env", getEnv());
		params.put("metrics", JSON.toJSONString(metrics));
		return params;
	}

	public List<MetricsLog> getMetricsLogs() {
		return metricsLogs;
	}
	
	@Override
	public void onSuccess() {
		GlobalContext.metricsReport = true;
	}

	@Override
	public void onFailure() {
		// ReportJob.run calls this only when an exception escapes the post, not when the server
		// returns an error code.
		GlobalContext.metricsReport = false;
	}
	
}
