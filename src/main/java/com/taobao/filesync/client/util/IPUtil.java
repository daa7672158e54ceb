/*
 * Returns the local host's address and name as a two-element array, ip first and host second; a
 * failed lookup becomes an unchecked RuntimeException.
 */
package com.taobao.filesync.client.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPUtil {

	public static String[] getIpAndHost() {
		InetAddress address = null;
		try {
			address = InetAddress.getLocalHost();
			String ip = address.getHostAddress();
			String host = address.getHostName();
			return new String[] { ip, host };
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

}
