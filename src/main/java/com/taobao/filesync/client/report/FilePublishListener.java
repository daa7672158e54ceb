/*
 * Subscribes to a Diamond entry keyed by the app name. Each non-ping message is parsed into a
 * record id and a set of path-to-MD5 pairs. Every path whose MD5 differs from the cached PathInfo
 * is downloaded, written locally and recorded in the PathContainer. The result for each path, plus
 * one overall status, is then posted to the report host with up to three attempts. The constructor
 * registers the listener, fetches the current config and processes it at once. Outcomes are
 * recorded in the shared GlobalContext flags pubListener and pubReport and in the stored
 * latest-config MD5.
 */
package com.taobao.filesync.client.report;

import com.alibaba.fastjson.JSON;
import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.filesync.client.file.LocalFileOperator;
import com.taobao.filesync.client.remote.RemoteFileReader;
import com.taobao.filesync.client.util.DiamondMessage;
import com.taobao.filesync.client.util.DiamondWrapper;
import com.taobao.filesync.client.util.GlobalConfiguration;
import com.taobao.filesync.client.util.GlobalContext;
import com.taobao.filesync.client.util.HttpResult;
import com.taobao.filesync.client.util.HttpUtil;
import com.taobao.filesync.client.util.IPUtil;
import com.taobao.filesync.client.util.LoggerUtil;
import com.taobao.filesync.client.util.MD5Util;
import com.taobao.filesync.client.util.PathContainer;
import com.taobao.filesync.client.util.PathInfo;
import com.taobao.middleware.logger.Logger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

/**
 * event received when new file sync message is published.
 */
public class FilePublishListener extends ManagerListenerAdapter {
	private static final Logger logger = LoggerUtil.getLogger();
	/**
	 * A liveness payload. It causes no file sync; it only triggers republishing of the config
	 * fetched at startup.
	 */
	private static final String PING = "client_ping";
	private static final String FILE_PUBLISH_EVENT = "file-publish-event";
	/**
	 * A single-thread pool, exposed through getExecutor and stopped by shutdown.
	 */
	private ExecutorService fixedThreadPool = null;
	private static final String REPORT_URI = "reportFileUpdateResult.do";
	private String url;
	/**
	 * Set only by the startup getConfig call, so a later ping republishes this value and not the
	 * newest message received.
	 */
	private String configInfo;
	private String dataId;
	private String env;
	private Random random = new Random();

	public Executor getExecutor() {
		return fixedThreadPool;
	}

	public FilePublishListener() {
		fixedThreadPool = Executors.newFixedThreadPool(1);
		this.dataId = GlobalContext.getInstance().getAppName();
		DiamondWrapper.addListener(dataId,FILE_PUBLISH_EVENT,this);
		logger.warn("FilePublishListener","start file publish listener success. listen dataId [{}].",this.dataId);
		try {
			// Waits up to 3000 ms. On failure configInfo stays null, so the receiveConfigInfo call
			// below logs an empty config and leaves pubListener false.
			this.configInfo = DiamondWrapper.getConfig(dataId, FILE_PUBLISH_EVENT, 3000l);
		} catch (Exception e) {
			logger.error("FilePublishListener", "publish getConfig error", e);
			GlobalContext.pubListener=false;
		}
//		此处会进行一次同步file,如果同步失败则表示此次发布出错.
		GlobalConfiguration cfg = GlobalContext.getInstance().getGlobalConfiguration();
		// url and env must be set before the initial receiveConfigInfo, because that first sync
		// reports through report().
		this.url = cfg.getReportHost()+REPORT_URI;
		this.env = cfg.getEnv().name();
		receiveConfigInfo(configInfo);
	}

	public void shutdown() {
		if (!fixedThreadPool.isShutdown())
			fixedThreadPool.shutdownNow();
		DiamondWrapper.removeListener(dataId, FILE_PUBLISH_EVENT, this);
	}

	@Override
	public void receiveConfigInfo(final String cfgInfo) {
		// A null or empty payload is treated as a listener failure, not as "no files".
		if(StringUtils.isEmpty(cfgInfo)){
			logger.error("FilePublishListener","receive diamond config is empty!");
			GlobalContext.pubListener=false;
			return;
		}
		logger.warn("FilePublishListener","receive diamond config: [{}]",cfgInfo);
		// A ping after a real config republishes that config. The resulting callback then reaches
		// handleDiamondEvent, whose MD5 check ignores it if it was already applied.
		if (PING.equals(cfgInfo)) {
			//如果上次的配置为非ping,而这次是ping,则强制将其更新到配置中心.
			if(null!=configInfo && !PING.equals(configInfo)){
				DiamondWrapper.publishSingle(dataId,FILE_PUBLISH_EVENT,configInfo);
			}
			return;
		}
		// Any exception from parsing, downloading or reporting is logged as a metric and sets
		// pubListener to false.
		try {
			handleDiamondEvent(cfgInfo);
			GlobalContext.pubListener=true;
		} catch (Exception e) {
			logger.error("FilePublishListener","file publish listener handle diamond event error [{}]", e);
			GlobalContext.getInstance().addMetricsLog(null,null, "ERROR_REPORT", String.format("handle diamond config error [%s]", e.getMessage()),"LOG");
			GlobalContext.pubListener=false;
		}
	}

	/**
	 * handle diamond event.
	 * @param configInfo
	 */
	public void handleDiamondEvent(String configInfo) {
		// Deduplication uses the MD5 of the whole config text, so a replayed identical message
		// does nothing.
		final String configMD5 = MD5Util.getInstance().getMD5String(configInfo, "UTF-8");
		final String latestConfigMD5 = GlobalContext.getInstance().getLatestConfigMD5();
		if(StringUtils.equals(configMD5, latestConfigMD5)){
			logger.warn("FilePublishListener","config md5 is not change. ignore this diamond config.");
			return;
		}

		final DiamondMessage diamondMessage = DiamondMessage.fromJSON(configInfo);
		GlobalContext.getInstance().addMetricsLog(null,null, "INFO_REPORT",String.format("handle diamond config update start, recordId is [%d]",diamondMessage.getRecordId()),"LOG");

		update(diamondMessage.getRecordId(), diamondMessage.getPathAndMd5Mapping());
		GlobalContext.getInstance().addMetricsLog(null,null, "INFO_REPORT",String.format("handle diamond config update end, recordId is [%d]",diamondMessage.getRecordId()),"LOG");

		//更新global context.
		try {
			// Stored only after update returns. If update throws, the MD5 is not saved, and the
			// same config is processed again when it next arrives. A failure here is logged and
			// not rethrown.
			GlobalContext.getInstance().setLatestConfigMD5(configMD5);
		}catch (Throwable t){
			logger.error("FilePublishListener", "write config file exception. configInfo is [{}] error [{}]", configInfo, t);
		}
	}
	
	/**
	 * Flattens the map into [path, md5] pairs; their order follows the map's iteration order.
	 */
	public void update(int recordId, Map<String, String> pathAndFileMd5Map) {
		List<String[]> pathAndMd5List = new ArrayList<String[]>();
		for(Map.Entry<String, String> entry : pathAndFileMd5Map.entrySet()) {
			pathAndMd5List.add(new String[] {entry.getKey(), entry.getValue()});
		}
		update(recordId, pathAndMd5List);
	}
	

	/**
	 * search each path in pathContainer.<br>
	 * if pathContainer doesn't contain the file, write it and add it.<br>
	 * if pathContainer contains this file and MD5 is not equal, update local file.<br>
	 * finally , report all these paths to server. <br>
	 * <br>
	 * @param recordId
	 * @param pathAndMd5List
	 */
	public void update(int recordId, List<String[]> pathAndMd5List) {
		PathContainer pathContainer = GlobalContext.getInstance().getPathContainer();
		logger.warn("path container is [{}]",pathContainer);
		Map<String, String> updatePath = new HashMap<String, String>();
		// 1 means every path was unchanged or updated. The first read or write failure sets it to
		// 2, and nothing resets it to 1.
		int status = 1;
		for(String[] pathAndMd5 : pathAndMd5List) {
			String path = pathAndMd5[0];
			String md5 = pathAndMd5[1];
			
			// container 中已存在且MD5相同的情况，则直接跳过.
			PathInfo pathInfo = pathContainer.getPathInfo(path);
			String info = "success";
			// Compared case-insensitively; a matching path is skipped without a download and is
			// still reported as "success".
			if(pathInfo != null && StringUtils.equalsIgnoreCase(md5,pathInfo.getFileMD5())) {
				logger.warn("FilePublishListener","file is not change. ignore path [{}]",path);
				GlobalContext.getInstance().addMetricsLog(path,md5, "END", String.format("file is not change[%s]-[%s]",path,md5), "SUCCESS");
			} else {
				HttpResult httpResult = RemoteFileReader.readRemoteFile(path);
				
				if (!httpResult.isSuccess()) {
					info = "read file from oss error.";
					status = 2;
					GlobalContext.getInstance().addMetricsLog(path,md5, "READ_OSS", httpResult.getErrorMessage(), "FAILURE");
				} else {
					GlobalContext.getInstance().addMetricsLog(path,md5, "READ_OSS","", "SUCCESS");
					String writeResult = LocalFileOperator.write(path, new ByteArrayInputStream(httpResult.getContent()));
					if (writeResult != null) {
						info = writeResult;
						status = 2;
						GlobalContext.getInstance().addMetricsLog(path,md5, "WRITE_LOCAL", writeResult, "FAILURE");
					} else {
						GlobalContext.getInstance().addMetricsLog(path,md5, "WRITE_LOCAL","", "SUCCESS");
						// New paths are added with reportRelation set to true; an existing
						// PathInfo has its MD5 updated in place. On any failure the cached MD5 is
						// left as it was, so a later config with the same MD5 still retries the
						// download.
						if (pathInfo == null) {
							pathInfo = new PathInfo();
							pathInfo.setPath(path);
							pathInfo.setFileMD5(md5);
							pathInfo.setReportRelation(true);
							pathContainer.addPath(pathInfo);
						} else {
							pathInfo.setFileMD5(md5);
						}
					}
				}
			}
			// Keyed by path, so if a path appears twice the outcome of its last occurrence is the
			// one reported.
			updatePath.put(path, info);
			// Every path gets an END metric, whatever its outcome.
			GlobalContext.getInstance().addMetricsLog(path,md5, "END","", "SUCCESS");
		}
		
		report(recordId, status, updatePath);
	}
	
	public void report(long recordId, int status, Map<String, String> updatePath) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("appName", GlobalContext.getInstance().getAppName());
		params.put("recordId", recordId);
		params.put("status", status);
		String[] ipAndHost = IPUtil.getIpAndHost();
		params.put("host", ipAndHost[0]);
		params.put("hostName", ipAndHost[1]);
		params.put("reportResult", JSON.toJSONString(updatePath));
		params.put("env", env);
		// Three attempts, with a sleep after every failure, including the last. For example, the
		// minimum waits are 500, 1000 and 1500 ms, so with the maximum jitter of 1000 ms added to
		// each, three failures block this thread for at most 6000 ms. After that the method
		// returns with pubReport false and nothing is thrown.
		int retryTime = 3;
		for (int i =0 ;i<retryTime;i++) {
			HttpResult reportResult = HttpUtil.post(getUrl(), params);
			if (!reportResult.isSuccess()) {
				GlobalContext.pubReport = false;
				logger.error("FilePublishListener", "report update result error. recordId is [{}]. report info is [{}]. errorMessage is [{}]", recordId, params, reportResult.getErrorMessage());
				// growing wait of 500ms per attempt plus up to 1000ms random jitter.
				try {
					Thread.sleep(500*(i+1)+Math.round(random.nextFloat()*1000));
				} catch (InterruptedException e) {
					// An interrupted sleep is logged, and the loop goes on to the next attempt.
					logger.error("FilePublishListener","file publish report interrpted",e);
				}
			} else {
				GlobalContext.pubReport = true;
				logger.warn("FilePublishListener", "report update result success. recordId is [{}]. report info is [{}]", recordId, params);
				return;
			}
		}
	}
	
	/**
	 * Built in the constructor from the report host plus REPORT_URI.
	 */
	public String getUrl() {
		return this.url;
	}
}
