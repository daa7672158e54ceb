/*
 * Mutable per-path record kept by PathContainer: the relative path, the file MD5, whether the path
 * has been reported, and whether it came from a tms-plus message. Both flags default to false, so
 * a fresh instance counts as unreported.
 */
package com.taobao.filesync.client.util;

public class PathInfo {

	/**
	 * 是否上报
	 */
	private boolean reportRelation;

	/**
	 * 文件md5
	 */
	private String fileMD5;

	/**
	 * 本地相对路径
	 */
	private String path;

	/**
	 * 是否tms资源中心过来的消息
	 */
	private boolean tmsPlusFile = false;

	public boolean isReportRelation() {
		return reportRelation;
	}

	public void setReportRelation(boolean reportRelation) {
		this.reportRelation = reportRelation;
	}

	public String getFileMD5() {
		return fileMD5;
	}

	public void setFileMD5(String fileMD5) {
		this.fileMD5 = fileMD5;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isTmsPlusFile() {
		return tmsPlusFile;
	}

	public void setTmsPlusFile(boolean tmsPlusFile) {
		this.tmsPlusFile = tmsPlusFile;
	}
}
