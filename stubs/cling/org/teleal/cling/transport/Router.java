/*
 * Stand-in for the Cling UPnP library (not served by any registry here): a small replacement
 * written from this app's calls, with only the members the app uses.
 */
package org.teleal.cling.transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import org.teleal.cling.UpnpServiceConfiguration;
import org.teleal.cling.protocol.ProtocolFactory;

/**
 * Sends SSDP datagrams to the multicast group through the loopback interface only, and hands
 * every answer to the protocol factory.
 */
public class Router {
	public static final String SSDP_GROUP = "239.255.255.250";
	public static final int SSDP_PORT = 1900;
	private final MulticastSocket socket;

	public Router(UpnpServiceConfiguration configuration, final ProtocolFactory protocolFactory) {
		try {
			socket = new MulticastSocket(0);
			socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
		} catch (IOException e) {
			throw new IllegalStateException("Could not open the SSDP socket", e);
		}
		Thread receiver = new Thread("ssdp-receiver") {
			public void run() {
				byte[] buffer = new byte[8192];
				while (!socket.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(packet);
					} catch (IOException e) {
						return;
					}
					protocolFactory.received(new String(packet.getData(), 0, packet.getLength()));
				}
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	public void send(String message) {
		byte[] data = message.getBytes();
		try {
			socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(SSDP_GROUP, SSDP_PORT)));
		} catch (IOException e) {
			// a search that could not go out is like one nobody answered
		}
	}

	public void shutdown() {
		socket.close();
	}
}
