/*
 * Stand-in for the company's server, which can't be had here. It answers the app's activation and
 * BLE tag update requests over HTTP and takes its records over the TCP socket, from a drivers file
 * that lists the registered phones, one a line: mobile user-id hash-key ble-name ble-mac wifi-name
 * wifi-mac.
 *
 *   java stubs/server/GeoServer.java <http port> <socket port> <drivers file> [records log]
 *
 * A line typed on standard input (for example REPORTING_TIME_UPDATE|30) goes to every connected
 * phone. GCM can't be had, so the activation push is only printed (see README).
 */
package geoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GeoServer {
	private static final String DATE_TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";
	public static final int REPORTING_INTERVAL = 20;

	private final Map<String, String[]> phones = new HashMap<>();
	private final File log;
	private final HttpServer http;
	private final ServerSocket socket;
	private final List<PrintWriter> connected = new CopyOnWriteArrayList<>();

	public GeoServer(int httpPort, int socketPort, File drivers, File log) throws IOException {
		for (String line : Files.readAllLines(drivers.toPath())) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 7 && !line.startsWith("#")) {
				phones.put(fields[0], fields);
			}
		}
		this.log = log;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/app_driver_result.php", this::handle);
		socket = new ServerSocket(socketPort, 50, java.net.InetAddress.getByName("127.0.0.1"));
	}

	public void start() {
		http.start();
		Thread acceptor = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket phone = socket.accept();
					new Thread(() -> serve(phone)).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		http.stop(0);
		socket.close();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int socketPort() {
		return socket.getLocalPort();
	}

	/** Sends a command to every connected phone. */
	public void broadcast(String command) {
		for (PrintWriter out : connected) {
			out.print(command + "~");
			out.flush();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String appId = query.getOrDefault("app_id", "");
		String[] phone = phones.get(query.get("mobile"));
		StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><georadius><result>");
		if ("ble_update".equals(query.get("action"))) {
			if (!registered(query.get("id"), query.get("hash_key"))) {
				xml.append("1</result>");
			} else {
				xml.append("0</result><data>");
				for (String[] tagged : phones.values()) {
					xml.append("<ble name=\"").append(tagged[3]).append("\" macaddress=\"").append(tagged[4])
							.append("\"/>");
				}
				xml.append("</data>");
			}
		} else if (!"activateapp".equals(query.get("action")) || appId.isEmpty()) {
			xml.append("1</result>");
		} else if (phone == null) {
			xml.append("2</result>");
		} else {
			xml.append("0</result><data><socket ip_address=\"127.0.0.1\" port=\"").append(socketPort())
					.append("\" reporting_interval=\"").append(REPORTING_INTERVAL)
					.append("\" permission_app=\"GRGP\"/><ble name=\"").append(phone[3])
					.append("\" macaddress=\"").append(phone[4]).append("\"/><wifi name=\"").append(phone[5])
					.append("\" macaddress=\"").append(phone[6]).append("\"/></data>");
			System.out.println("PUSH to " + appId + ": userid=" + phone[1] + " hashkey=" + phone[2]);
		}
		byte[] body = xml.append("</georadius>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void serve(Socket phone) {
		try (Socket s = phone;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			StringBuilder message = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				if (c != '~') {
					message.append((char) c);
					continue;
				}
				String reply = answer(message.toString().trim(), out);
				message.setLength(0);
				if (reply != null) {
					out.print(reply + "~");
					out.flush();
				}
			}
			connected.remove(out);
		} catch (IOException e) {
			// the phone went away
		}
	}

	private String answer(String message, PrintWriter out) throws IOException {
		String[] fields = message.split("\\|");
		if (fields[0].equals("CONNECT")) {
			if (fields.length == 3 && registered(fields[1], fields[2])) {
				connected.add(out);
				return "CONNECTED";
			}
			return "NOT_REGISTERED";
		}
		if (!connected.contains(out)) {
			return null;
		}
		synchronized (this) {
			try (Writer w = new FileWriter(log, true)) {
				w.write(message + "\n");
			}
		}
		for (String field : fields) {
			if (field.matches(DATE_TIME)) {
				return "OK|" + field;
			}
		}
		return null;
	}

	/** Whether a phone of the drivers file has this user id and hash key. */
	private boolean registered(String userId, String hashKey) {
		for (String[] phone : phones.values()) {
			if (phone[1].equals(userId) && phone[2].equals(hashKey)) {
				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) throws IOException {
		GeoServer server = new GeoServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]),
				new File(args.length > 3 ? args[3] : "records.log"));
		server.start();
		System.out.println("GeoServer: http on " + server.httpPort() + ", socket on " + server.socketPort());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			server.broadcast(line.trim());
		}
	}
}
