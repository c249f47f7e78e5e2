/*
 * Holds static settings shared by the HTTP server code: the host, two port numbers picked when the
 * class loads, the URL maps and a running flag.
 */
package com.dravovex.mobile_setup;

import com.dravovex.mobile_setup.system.mLog;

import java.util.HashMap;
import java.util.Map;

/**
 * for the HTTP Server usage.
 */
public class HTTPServerData {
	public static String HOST = null;
	public static int PORT = getRandomNum();
	public static int ServerSocketPort = getRandomNum();
	public static Map<String, String> GENERATEDURL = new HashMap<String, String>();
	public static boolean RUNNING = true;
	public static Map<String, String> LINK_MAP = new HashMap<String, String>();

	private static  int getRandomNum() {
		// Math.random() is in [0,1), so the result runs from 10000 to 65534; the two ports are
		// drawn separately and can coincide.
		int  port=((int) (Math.random() * 55535) + 10000); 
		mLog.w("HTTPServerData", "getRandomNum : "+port);
		return port; }
}
