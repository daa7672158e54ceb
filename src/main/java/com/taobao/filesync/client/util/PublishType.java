/*
 * Publish kinds with integer codes: RELEASE is 2 and PRE_PUB is 1.
 */
package com.taobao.filesync.client.util;

public enum PublishType {

	RELEASE(2),

	PRE_PUB(1);

	private int value;

	PublishType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Compares the value against each constant's code, so 2 gives RELEASE and 1 gives PRE_PUB; any
	 * other value throws IllegalArgumentException.
	 */
	public static PublishType valueOf(int value) {
		if (value == RELEASE.getValue()) {
			return PublishType.RELEASE;
		} else if (value == PRE_PUB.getValue()) {
			return PublishType.PRE_PUB;
		}
		throw new IllegalArgumentException("unknown publishType value ["
				+ value + "]");
	}
}
