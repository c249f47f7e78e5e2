/*
 * Stand-in for the wireless speaker (a device): it serves the settings page that MainService
 * reads, stores the name and network that MainService posts, and answers UPnP discovery with a
 * device description, all on this machine (HTTP on 127.0.0.1, SSDP on the loopback interface).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SpeakerStandIn {
	public final String setupSsid;
	public volatile String name;
	public volatile String ssid;
	public volatile String passphrase;
	private final String[] networks;
	private HttpServer http;
	private MulticastSocket ssdp;

	/** networks as the speaker lists them, such as Home(WPA2-PSK CCMP) or Guest(NONE). */
	public SpeakerStandIn(String setupSsid, String name, String... networks) {
		this.setupSsid = setupSsid;
		this.name = name;
		this.networks = networks;
	}

	/** host:port of the settings pages. */
	public String address() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	public SpeakerStandIn start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/1000/wireless_network_config.asp", e -> reply(e, configPage()));
		http.createContext("/goform/formHandlerConfigureDMPName", e -> {
			name = form(e).get("DMPName");
			reply(e, "OK");
		});
		http.createContext("/goform/formHandlerConfigureProfileSettings", e -> {
			Map<String, String> form = form(e);
			ssid = form.get("SSID");
			passphrase = form.get("Passphrase");
			reply(e, "OK");
		});
		http.createContext("/description.xml", e -> reply(e, "<?xml version=\"1.0\"?>\n<root><device>"
				+ "<friendlyName>Wireless Speaker " + name + "</friendlyName><UDN>uuid:" + udn()
				+ "</UDN></device></root>"));
		http.start();

		ssdp = new MulticastSocket(1900);
		ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900),
				NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
		Thread answer = new Thread(this::answerSearches, "speaker-ssdp");
		answer.setDaemon(true);
		answer.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		ssdp.close();
	}

	/** The speaker's UDN holds the six characters after the "_" of its setup network. */
	private String udn() {
		String id = setupSsid.substring(setupSsid.indexOf('_') + 1).toLowerCase(Locale.ENGLISH);
		return "5f9ec1b3-ed59-79bb-4530-" + id + "000000";
	}

	/**
	 * The settings page: the name in the DMPName input, the scanned networks in aspgetstringval.
	 */
	private String configPage() {
		StringBuilder list = new StringBuilder();
		for (String network : networks) {
			list.append(network).append("zirgtspghwq");
		}
		return "<html><body><form>\n<input type=\"text\" name=\"DMPName\" value=\"" + name
				+ "\" maxlength=\"32\" size=\"32\" class=\"text\" title=\"The speaker name shown on the network\">\n"
				+ "</form>\n<script>\nvar aspgetstringval = \"" + list + "\";\n"
				+ "var mySplitResult = aspgetstringval.split(\"zirgtspghwq\");\n</script>\n</body></html>\n";
	}

	private void answerSearches() {
		byte[] buffer = new byte[8192];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(packet);
				if (!new String(buffer, 0, packet.getLength()).startsWith("M-SEARCH")) {
					continue;
				}
				// Each M-SEARCH gets this same root-device answer at once, whatever its ST or MX,
				// and without EXT or SERVER headers; under the UPnP Device Architecture a device
				// answers only searches whose ST matches it, waits a random time up to MX seconds,
				// and includes EXT and SERVER.
				byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: upnp:rootdevice\r\n"
						+ "USN: uuid:" + udn() + "::upnp:rootdevice\r\nLOCATION: http://" + address()
						+ "/description.xml\r\n\r\n").getBytes(StandardCharsets.UTF_8);
				ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (IOException e) {
				return;
			}
		}
	}

	private static Map<String, String> form(HttpExchange e) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return form;
	}

	private static void reply(HttpExchange e, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		e.sendResponseHeaders(200, bytes.length);
		OutputStream out = e.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
