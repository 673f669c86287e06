/*
 * Stand-in for the app's update server, which cannot be had here. It publishes one release, given
 * at its start, on localhost at the port that src/main/resources/com/dalraria/util/messages.properties
 * names, answers HttpUtil's checkUpdate requests from what they send and serves the release's file.
 *
 * java stubs/updateserver/UpdateServer.java PACKAGE VERSION APK_FILE MESSAGE
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateServer {
	public final static int PORT = 18765;
	private final HttpServer server;
	private final String packageName;
	private final String version;
	private final File apk;
	private final String message;
	/** The query string of each update request, in order of arrival. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public UpdateServer(String packageName, String version, File apk, String message) throws IOException {
		this.packageName = packageName;
		this.version = version;
		this.apk = apk;
		this.message = message;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/api", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				requests.add(query);
				send(exchange, "application/json; charset=UTF-8", answer(query).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/download/" + apk.getName(), new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(UpdateServer.this.apk.toPath()));
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private String answer(String query) {
		Map<String, String> param = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				param.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		if (!"checkUpdate".equals(param.get("method"))) {
			return reply("error", "1", "unknown method " + param.get("method"), "{}");
		}
		for (String name : new String[] { "version", "signature", "package" }) {
			if (param.get(name) == null) {
				return reply("error", "2", "missing parameter " + name, "{}");
			}
		}
		boolean update = packageName.equals(param.get("package")) && compare(param.get("version"), version) < 0;
		String body = "{\"update\":" + quote(String.valueOf(update)) + ",\"version\":" + quote(version)
				+ ",\"url\":" + quote("http://localhost:" + PORT + "/download/" + apk.getName())
				+ ",\"message\":" + quote(message) + "}";
		return reply("success", "0", "", body);
	}

	private static String reply(String result, String errorCode, String errorMessage, String body) {
		String head = "{\"result\":" + quote(result) + ",\"errorCode\":" + quote(errorCode)
				+ ",\"errorMessage\":" + quote(errorMessage) + "}";
		return "{\"head\":" + head + ",\"body\":" + body + ",\"sign\":" + quote(md5(body)) + "}";
	}

	/** Compares dotted version names part by part, as numbers; a part that is no number counts as 0. */
	static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(number(x, i), number(y, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static long number(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: UpdateServer PACKAGE VERSION APK_FILE MESSAGE");
			System.exit(2);
		}
		new UpdateServer(args[0], args[1], new File(args[2]), args[3]).start();
		System.out.println("update server on http://localhost:" + PORT + "/api");
	}
}
