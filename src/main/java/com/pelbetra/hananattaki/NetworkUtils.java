/*
 * Answers whether the device seems to have a network by scanning its interfaces.
 */
package com.pelbetra.hananattaki;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when a network interface other than the loopback one is up.
	 */
	public static boolean isOnline() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when there are none, and a SocketException also
			// gives false; an interface that is up does not prove that anything can be reached.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
