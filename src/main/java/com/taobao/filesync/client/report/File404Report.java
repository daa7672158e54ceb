/*
 * Periodically posts per-path counts of missing files, gathered by the 404 stat container, to the
 * report host, and clears the posted counts once the post succeeds. Configuration is read once, at
 * construction, through init. prepareParams saves the map it sends in a field so that onSuccess
 * can hand that same map to cleanMap.
 */
package com.taobao.filesync.client.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.filesync.client.util.GlobalConfiguration;
import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.IPUtil;
import com.taobao.filesync.client.util.LoggerUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * report files don't exist.
 */
public class File404Report extends ReportJob {
	
	private static final String REGISTER_URI = "report404File.do";
	private Map<String, Integer> pathTimesMap;
	
	public File404Report() {
		init();
	}
	
	@Override
	public void init() {
		GlobalConfiguration cfg = GlobalContext.getInstance().getGlobalConfiguration();
		setEnv(cfg.getEnv().name());
		setAppName(GlobalContext.getInstance().getAppName());
		setDelay(cfg.getFile404ReportDelay());
		setInterval(cfg.getFile404ReportInterval());
		setName(File404Report.class.getSimpleName());
		setUrl(cfg.getReportHost()+REGISTER_URI);
		
		LoggerUtil.getLogger().warn(getName(), "global cfg = [{}]", JSON.toJSONString(cfg));
	}

	@Override
	public Map<String, Object> prepareParams() {
		// Kept in a field because ReportJob.run calls onSuccess after a successful post, and
		// onSuccess must clean exactly the entries that were sent.
		pathTimesMap = GlobalContext.getInstance().getFile404StatContainer().getReportMap();
		// Returning null makes ReportJob.run skip the post for this tick.
		if(null == pathTimesMap||pathTimesMap.isEmpty()) {
			return null;
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		String[] ipAndHost = IPUtil.getIpAndHost();
		params.put("host", ipAndHost[0]);
		params.put("appName", GlobalContext.getInstance().getAppName());
		params.put("env", getEnv());
		params.put("pathMap", JSONObject.toJSONString(pathTimesMap));
		return params;
	}

	@Override
	public void onSuccess() {
		GlobalContext.getInstance().getFile404StatContainer().cleanMap(pathTimesMap);
	}
	
}
