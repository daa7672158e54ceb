/*
 * Tracks the local file paths this client knows, each mapped to a PathInfo holding its MD5 and
 * whether the path has been reported. initByLatestConfig adds entries from a saved config already
 * marked reported, while addPath adds them unreported. getNotReportPathList lists paths for a
 * report, and setPathReported marks them done afterwards. The backing ConcurrentHashMap lets these
 * calls run from different threads; entries are only added or replaced, never removed.
 */
package com.taobao.filesync.client.util;

import com.taobao.filesync.client.file.FileInfo;
import com.taobao.filesync.client.file.LocalFileOperator;
import com.taobao.middleware.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PathContainer {

	private static final Logger logger = LoggerUtil.getLogger();

	private ConcurrentHashMap<String, PathInfo> pathInfoMap = new ConcurrentHashMap<String, PathInfo>();

	/**
	 * Entries loaded here count as already reported and not tms-plus, and they overwrite any
	 * existing entry for the same path. A parse error is logged, not thrown, and entries put
	 * before the error stay.
	 */
	public void initByLatestConfig(String config) {
		try {
			DiamondMessage localDiamondMessage = DiamondMessage
					.fromJSON(config);
			Map<String, String> localPathAndMd5 = localDiamondMessage
					.getPathAndMd5Mapping();
			for (Map.Entry<String, String> entry : localPathAndMd5.entrySet()) {
				PathInfo pathInfo = new PathInfo();
				pathInfo.setTmsPlusFile(false);
				pathInfo.setReportRelation(true);
				pathInfo.setPath(entry.getKey());
				pathInfo.setFileMD5(entry.getValue());
				pathInfoMap.put(entry.getKey(), pathInfo);
			}
			logger.warn("init path container by local diamond config success."
					+ " path container is " + this);
		} catch (Throwable e) {
			logger.error(
					"",
					"init path container by local diamond config exception. config is ["
							+ config + "]", e);
		}
	}

	public void addPath(String path, String encode) {
		addPath(path, encode, false);
	}

	/**
	 * The first add for a path wins: later calls return early without rereading the file. The MD5
	 * stays null when the file does not exist yet.
	 */
	public void addPath(String path, String encode, boolean tmsPlusFile) {
		if (pathInfoMap.containsKey(path)) {
			return;
		}
		PathInfo pathInfo = new PathInfo();
		pathInfo.setPath(path);
		// New paths start unreported so that getNotReportPathList picks them up.
		pathInfo.setReportRelation(false);
		FileInfo fileInfo = LocalFileOperator.read(path, encode);
		if (fileInfo != FileInfo.NOT_EXIST) {
			pathInfo.setFileMD5(fileInfo.getMd5());
		}
		pathInfo.setTmsPlusFile(tmsPlusFile);
		pathInfoMap.put(path, pathInfo);
	}

	/**
	 * Unlike the other overloads, this one replaces any existing entry.
	 */
	public void addPath(PathInfo pathInfo) {
		pathInfoMap.put(pathInfo.getPath(), pathInfo);
	}

	public PathInfo getPathInfo(String path) {
		return pathInfoMap.get(path);
	}

	/**
	 * Returns a snapshot copy, so later changes to the map do not show in it.
	 */
	public List<String> getPathList() {
		return new ArrayList<String>(pathInfoMap.keySet());
	}

	public List<String> getNotReportPathList() {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, PathInfo> entry : pathInfoMap.entrySet()) {
			if (!entry.getValue().isReportRelation()) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	public void setPathReported(List<String> pathList) {
		for (String path : pathList) {
			PathInfo pathInfo = pathInfoMap.get(path);
			// Paths not in the map are skipped.
			if (pathInfo != null) {
				pathInfo.setReportRelation(true);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (String path : getPathList()) {
			sb.append(path + "=" + getPathInfo(path).getFileMD5() + ",");
		}
		sb.append("]");
		return sb.toString();
	}

}
