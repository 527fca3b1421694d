/*
 * Tells whether the device has a usable network by scanning its interfaces for one that is up and
 * not loopback.
 */
package com.dorretec.dancemonkey;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public final class NetworkUtils {
	private NetworkUtils() {
	}

	/**
	 * True when some network interface other than loopback is up now.
	 */
	public static boolean isAvailable() {
		try {
			// Android gives null when the device has no interface at all
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				for (NetworkInterface networkInterface : Collections.list(interfaces)) {
					// Loopback is skipped, so a device whose only live interface is loopback
					// counts as offline.
					if (networkInterface.isUp() && !networkInterface.isLoopback())
						return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be read, so none is up
		}
		return false;
	}
}
