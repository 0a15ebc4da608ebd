/*
 * Scans the JVM's network interfaces and answers true at the first one that is up and not
 * loopback.
 */
package app.teldarel.aa90751235;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over, without a Context.
 */
final class NetworkChecker {

	private NetworkChecker() {
	}

	// True when a network interface other than loopback is up.
	static boolean isAvailable() {
		try {
			Enumeration <NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces may return null when it finds none. A SocketException from any
			// interface ends the whole scan with false, even if a later interface is up.
			while(interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && ! networkInterface.isLoopback()) {
					return true;
				}
			}
		}
		catch(SocketException e) {
			// No interface can be read: no network.
		}
		return false;
	}
}
