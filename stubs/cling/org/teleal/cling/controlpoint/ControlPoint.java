/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling.controlpoint;

import org.teleal.cling.transport.Router;

public class ControlPoint {
	private final Router router;

	public ControlPoint(Router router) {
		this.router = router;
	}

	/** Sends an SSDP search for every device; the answers reach the registry through the router. */
	public void search() {
		new Thread() {
			public void run() {
				router.send("M-SEARCH * HTTP/1.1\r\nHOST: " + Router.SSDP_GROUP + ":" + Router.SSDP_PORT
						+ "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: ssdp:all\r\n\r\n");
			}
		}.start();
	}
}
