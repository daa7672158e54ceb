/*
 * File kinds with fixed integer codes 1 to 3; valueOf(int) turns a code back into its constant.
 */
package com.taobao.filesync.client.util;

/**
 * 文件类型
 */
public enum FileType {

	/**
	 * 静态资源
	 */
	ASSET(1),

	/**
	 * html页面模板
	 */
	PAGE(2),

	/**
	 * node程序
	 */
	NODE(3);

	private int value;

	private FileType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Overloads Enum.valueOf(String) for the integer codes; a new constant needs its own branch
	 * here, and any other code, such as 0, throws IllegalArgumentException.
	 */
	public static FileType valueOf(int value) {
		if (value == 1) {
			return FileType.ASSET;
		} else if (value == 2) {
			return FileType.PAGE;
		} else if (value == 3) {
			return FileType.NODE;
		}
		throw new IllegalArgumentException(
				"value can't create FileType. value is [" + value + "]");

	}

}
