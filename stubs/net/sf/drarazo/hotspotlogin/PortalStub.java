/*
 * Stands in for a hotspot's web portal, which can't be had here: a small HTTP server on 127.0.0.1
 * (JDK's com.sun.net.httpserver) that accepts the user and password it is given. Its status page
 * shows the portal's login address until the client has logged in, and its own address after; its
 * login page checks the form's username and password and answers with SsidParams' default
 * loggedInText or loggedOutText; its logout page ends the client's session.
 */
package net.sf.drarazo.hotspotlogin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PortalStub {

	private final HttpServer server;
	final Set<String> sessions = ConcurrentHashMap.newKeySet();
	final AtomicInteger logins = new AtomicInteger();

	public PortalStub(final String user, final String password) throws IOException {
		final SsidParams defaults = new SsidParams();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/status", exchange -> answer(exchange, sessions.contains(client(exchange))
				? "You are online: " + url("/status") : "Please log in at " + url("/login")));
		server.createContext("/login", exchange -> {
			Map<String, String> form = new HashMap<>();
			Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&");
			while (scanner.hasNext()) {
				String[] pair = scanner.next().split("=", 2);
				form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
			}
			boolean accepted = user.equals(form.get("username")) && password.equals(form.get("password"));
			if (accepted) {
				sessions.add(client(exchange));
				logins.incrementAndGet();
			}
			answer(exchange, accepted ? defaults.getLoggedInText() : defaults.getLoggedOutText());
		});
		server.createContext("/logout", exchange -> {
			sessions.remove(client(exchange));
			answer(exchange, "Goodbye");
		});
		server.start();
	}

	public String url(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Settings for the SSID pointed at this portal, with one-second waits.
	 */
	public SsidParams ssidParams(final String ssid) {
		SsidParams sp = new SsidParams();
		sp.setSSID(ssid);
		sp.setStatusCheckUrl(url("/status"));
		sp.setStatusCheckFailedResponse(url("/login"));
		sp.setStatusCheckSucceededResponse(url("/status"));
		sp.setLogInURL(url("/login"));
		sp.setLogOutURL(url("/logout"));
		sp.setWaitForSsidPollIntervall("1");
		sp.setInternetPollIntervall("1");
		sp.setShortWait("1");
		sp.setMediumWait("1");
		sp.setLongWait("1");
		return sp;
	}

	public void stop() {
		server.stop(0);
	}

	private static String client(final HttpExchange exchange) {
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}

	private static void answer(final HttpExchange exchange, final String text) throws IOException {
		byte[] body = ("<html><body>" + text + "</body></html>").getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
