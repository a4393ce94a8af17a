/*
 * Stand-in for the document server: CMIS AtomPub at /docushare/ds_mobile_connector/atom (the
 * OpenCMIS InMemory server) with its session cookie, plus the login, e-mail and print pages, in an
 * embedded Jetty.
 */
package com.cymelia.docushare.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;

public final class DocuShareServer {

	/** An e-mail queued by EmailFiles.jsp. */
	public record Mail(String to, String subject, String body, String choice, List<String> documents) {
	}

	private static final String COOKIE = "DSSESSION";
	private static final Pattern SESSION = Pattern.compile(COOKIE + "=([^;\\s]+)");

	private final Server jetty;
	private final DsServiceFactory factory;
	private final Properties settings;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** The CMIS binding's session cookies, each with the Authorization header that opened it. */
	private final Map<String, String> cmisSessions = new ConcurrentHashMap<>();
	private final List<Mail> outbox = new CopyOnWriteArrayList<>();
	private final List<List<String>> printQueue = new CopyOnWriteArrayList<>();

	private DocuShareServer(int port) throws Exception {
		settings = settings();
		Map<String, String> users = new HashMap<>();
		// Each comma-separated entry is user:password split at its first colon, so "dom/ann:a:b"
		// gives user "dom/ann" with password "a:b". An entry without a colon makes indexOf give -1
		// and substring throw. A missing docushare.users key makes split throw on null.
		for (String user : settings.getProperty("docushare.users").split(",")) {
			int colon = user.indexOf(':');
			users.put(user.substring(0, colon).trim(), user.substring(colon + 1).trim());
		}
		factory = new DsServiceFactory(users);
		factory.init(settings.stringPropertyNames().stream().collect(Collectors.toMap(k -> k, settings::getProperty)));

		ServletContextHandler context = new ServletContextHandler();
		context.setAttribute(CmisRepositoryContextListener.SERVICES_FACTORY, factory);
		ServletHolder atom = new ServletHolder(new CmisAtomPubServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				super.service(request, response);
				// The AtomPub parser stops at the end of the entry. Jetty closes a connection whose
				// request was not read to its end, which the app's client may find only when it
				// sends its next request on it.
				request.getInputStream().readAllBytes();
			}
		});
		atom.setInitParameter("callContextHandler", BasicAuthCallContextHandler.class.getName());
		atom.setInitParameter("cmisVersion", "1.1");
		context.addServlet(atom, "/docushare/ds_mobile_connector/atom/*");
		context.addFilter(new FilterHolder(new SessionCookieFilter()), "/docushare/ds_mobile_connector/atom/*",
				EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new LoginServlet()), "/docushare/dscgi/ds.py/LOGIN");
		context.addServlet(new ServletHolder(new EmailFilesServlet()), "/docushare/EmailUtility/EmailFiles.jsp");
		context.addServlet(new ServletHolder(new QueueServlet()), "/docushare/EmailUtility/queue");
		jetty = new Server(new InetSocketAddress("127.0.0.1", port));
		jetty.setHandler(context);
		jetty.start();
	}

	/** Starts the server on the port (0 for a free one). */
	public static DocuShareServer start(int port) throws Exception {
		return new DocuShareServer(port);
	}

	public static void main(String[] args) throws Exception {
		DocuShareServer server = start(Integer.parseInt(settings().getProperty("docushare.port")));
		System.out.println("Document server stand-in: http://127.0.0.1:" + server.getPort()
				+ "/docushare/ds_mobile_connector/atom");
		server.jetty.join();
	}

	/** docushare-server.properties, each entry overridden by a system property of the same name. */
	private static Properties settings() throws IOException {
		Properties settings = new Properties();
		try (InputStream in = DocuShareServer.class.getResourceAsStream("/docushare-server.properties")) {
			settings.load(in);
		}
		for (String key : settings.stringPropertyNames()) {
			settings.setProperty(key, System.getProperty(key, settings.getProperty(key)));
		}
		return settings;
	}

	public int getPort() {
		return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		jetty.stop();
		factory.destroy();
	}

	/** The e-mails queued so far. */
	public List<Mail> getOutbox() {
		return Collections.unmodifiableList(outbox);
	}

	/** The print jobs queued so far, each the ids of its documents. */
	public List<List<String>> getPrintQueue() {
		return Collections.unmodifiableList(printQueue);
	}

	private boolean enabled(String feature) {
		return Boolean.parseBoolean(settings.getProperty("docushare." + feature + ".enabled"));
	}

	/**
	 * The CMIS binding's session cookie: a request that passes basic authentication gets a
	 * Set-Cookie-DS header, a request with a known Cookie-DS is let in as that cookie's user
	 * without an Authorization header, and one with an unknown cookie gets status 419.
	 */
	private class SessionCookieFilter implements Filter {
		@Override
		public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
				throws IOException, ServletException {
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			HttpServletResponse response = (HttpServletResponse) servletResponse;
			String cookie = request.getHeader("Cookie-DS");
			if (cookie != null) {
				Matcher session = SESSION.matcher(cookie);
				String authorization = session.find() ? cmisSessions.get(session.group(1)) : null;
				if (authorization == null) {
					response.sendError(419);
					return;
				}
				request = new HttpServletRequestWrapper(request) {
					@Override
					public String getHeader(String name) {
						return "Authorization".equalsIgnoreCase(name) ? authorization : super.getHeader(name);
					}
				};
			} else if (basicAuthenticated(request.getHeader("Authorization"))) {
				String session = UUID.randomUUID().toString();
				cmisSessions.put(session, request.getHeader("Authorization"));
				response.addHeader("Set-Cookie-DS", COOKIE + "=" + session);
			}
			chain.doFilter(request, response);
		}

		private boolean basicAuthenticated(String authorization) {
			if (authorization == null || !authorization.startsWith("Basic ")) {
				return false;
			}
			String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = credentials.indexOf(':');
			return colon > 0 && factory.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
		}

		@Override
		public void init(FilterConfig config) {
		}

		@Override
		public void destroy() {
		}
	}

	/** Checks the XML credentials and sets the session cookie. */
	private class LoginServlet extends HttpServlet {
		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			try {
				Document login = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request.getInputStream());
				String user = text(login, "domain") + "/" + text(login, "username");
				if (!factory.authenticate(user, text(login, "password"))) {
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					return;
				}
			} catch (Exception e) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			response.addHeader("Set-Cookie", COOKIE + "=" + session + "; Path=/docushare");
		}

		private String text(Document document, String tag) {
			return document.getElementsByTagName(tag).item(0).getTextContent();
		}
	}

	/** GET tells whether e-mail and print are enabled; POST queues an e-mail or a print job. */
	private class EmailFilesServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			if (loggedIn(request, response)) {
				response.setContentType("text/xml;charset=UTF-8");
				response.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<EmailFiles>\n"
						+ "<EmailAction><Enable>" + enabled("email") + "</Enable></EmailAction>\n"
						+ "<MobilePrint><Enable>" + enabled("print") + "</Enable></MobilePrint>\n</EmailFiles>\n");
			}
		}

		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
			if (!loggedIn(request, response)) {
				return;
			}
			// A POST without document_handles throws here. One with to_address is an e-mail and
			// one without is a print job, and the matching docushare.email or docushare.print flag
			// must be true or the answer is 404.
			List<String> documents = Arrays.asList(request.getParameter("document_handles").split(","));
			String to = request.getParameter("to_address");
			if (!enabled(to == null ? "print" : "email")) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else if (to == null) {
				printQueue.add(documents);
			} else {
				outbox.add(new Mail(to, request.getParameter("emailSubject"), request.getParameter("body_field"),
						request.getParameter("choice"), documents));
			}
		}

		private boolean loggedIn(HttpServletRequest request, HttpServletResponse response) throws IOException {
			for (String cookie : Collections.list(request.getHeaders("Cookie"))) {
				Matcher session = SESSION.matcher(cookie);
				if (session.find() && sessions.contains(session.group(1))) {
					return true;
				}
			}
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}
	}

	/** The queued e-mails and print jobs as JSON, for a run to read back. */
	private class QueueServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("application/json;charset=UTF-8");
			response.getWriter().write("{\"mail\":[" + outbox.stream()
					.map(m -> "{\"to\":" + json(m.to()) + ",\"subject\":" + json(m.subject()) + ",\"body\":" + json(m.body())
							+ ",\"choice\":" + json(m.choice()) + ",\"documents\":" + json(m.documents()) + "}")
					.collect(Collectors.joining(",")) + "],\"print\":["
					+ printQueue.stream().map(QueueServlet::json).collect(Collectors.joining(",")) + "]}");
		}

		private static String json(List<String> values) {
			return values.stream().map(QueueServlet::json).collect(Collectors.joining(",", "[", "]"));
		}

		private static String json(String value) {
			if (value == null) {
				return "null";
			}
			StringBuilder json = new StringBuilder("\"");
			for (char c : value.toCharArray()) {
				json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			return json.append('"').toString();
		}
	}
}
