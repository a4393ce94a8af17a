/*
 * Stand-in for the analytics SDK's back end (the requests in the javadoc of
 * com.dorbevex.android.internal.service.RequestService), on the JDK's HTTP server at 127.0.0.1.
 * It keeps every request it receives, so that a run can read them back, answers with the campaigns
 * and the data wallet policy it is given, and serves the files (in-app templates) put into it.
 *
 * Run alone: AnalyticsServer [port [settings directory]], printing each request. The directory
 * may hold campaigns.json (a JSON array of campaigns), policy.json (a policy object with a
 * "version") and any other file, which is served at its path below the directory.
 */
package com.cymelia.docushare.analytics;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AnalyticsServer {

	/** A request as received: path, decoded query parameters and body. */
	public record Request(String path, Map<String, String> query, String body) {
	}

	/** The POST requests the SDK sends; each is kept and acknowledged. */
	private static final Set<String> POSTS = Set.of("/api/logs", "/api/notifications", "/api/devices/test",
			"/api/gdpr/access", "/api/gdpr/delete");
	private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"");

	private final HttpServer http;
	private final List<Request> received = new CopyOnWriteArrayList<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private volatile String campaigns = "[]";
	private volatile String policy;
	/** Set when run alone: each request is also printed. */
	private volatile boolean print;

	private AnalyticsServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	/** Starts the server on the port (0 for a free one). */
	public static AnalyticsServer start(int port) throws IOException {
		return new AnalyticsServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The address of a path on this server, e.g. for a campaign's "zip_url". */
	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	public void stop() {
		http.stop(0);
	}

	/** The requests received on the path, oldest first. */
	public List<Request> getRequests(String path) {
		return received.stream().filter(r -> r.path().equals(path)).collect(Collectors.toList());
	}

	/** The campaigns (a JSON array) that GET /api/campaigns returns. */
	public void setCampaigns(String campaigns) {
		this.campaigns = campaigns;
	}

	/** The policy (a JSON object with a "version") that GET /api/data_wallet/policy returns. */
	public void setPolicy(String policy) {
		this.policy = policy;
	}

	/** A file served at the path, e.g. an in-app template zip. */
	public void putFile(String path, byte[] content) {
		files.put(path, content);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		received.add(new Request(path, query, body));
		if (print) {
			System.out.println(method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
		}

		if ("POST".equals(method) && POSTS.contains(path)) {
			reply(exchange, 200, "{\"success\":true}");
		} else if ("GET".equals(method) && "/api/campaigns".equals(path)) {
			reply(exchange, 200, "{\"success\":true,\"result\":" + campaigns + "}");
		} else if ("GET".equals(method) && "/api/data_wallet/policy".equals(path)) {
			String current = policy;
			if (current == null || version(current).equals(query.get("if_modified_since_version"))) {
				exchange.sendResponseHeaders(304, -1);
			} else {
				reply(exchange, 200, "{\"success\":true,\"result\":" + current + "}");
			}
		} else if ("GET".equals(method) && files.containsKey(path)) {
			byte[] content = files.get(path);
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, content.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content);
			}
		} else {
			reply(exchange, 404, "{\"success\":false}");
		}
	}

	private static String version(String policy) {
		Matcher matcher = VERSION.matcher(policy);
		return matcher.find() ? matcher.group(1) : "";
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	public static void main(String[] args) throws IOException {
		AnalyticsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		server.print = true;
		if (args.length > 1) {
			Path dir = Paths.get(args[1]);
			try (Stream<Path> paths = Files.walk(dir)) {
				paths.filter(Files::isRegularFile).forEach(file -> {
					try {
						String name = dir.relativize(file).toString().replace('\\', '/');
						if ("campaigns.json".equals(name)) {
							server.setCampaigns(Files.readString(file));
						} else if ("policy.json".equals(name)) {
							server.setPolicy(Files.readString(file));
						} else {
							server.putFile("/" + name, Files.readAllBytes(file));
						}
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
			}
		}
		System.out.println("Analytics server stand-in on " + server.url("/"));
	}
}
