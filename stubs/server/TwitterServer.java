/*
 * Stand-in for Twitter's old statuses/update.xml, which can't be had here: an HTTPS server for
 * twitter.com on 127.0.0.1:443. It asks for HTTP Basic credentials (401 with WWW-Authenticate),
 * checks them against the one account it was started with, keeps each status posted with them
 * and answers it as an XML status; wrong credentials get a body holding <error>.
 * GET /statuses/user_timeline.xml lists the statuses kept, so that a run can read them back.
 * The app's JVM reaches it through -Djdk.net.hosts.file (twitter.com to 127.0.0.1) and a trust
 * store holding its certificate (see README).
 * Run: java stubs/server/TwitterServer.java <keystore.p12> <storepass> <user> <password>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TwitterServer {
	static final List<String> statuses = new ArrayList<>();
	static String account;

	public static void main(String[] args) throws Exception {
		char[] storePass = args[1].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keys.load(in, storePass);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, storePass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(managers.getKeyManagers(), null, null);
		account = args[2] + ":" + args[3];

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/statuses/update.xml", TwitterServer::update);
		server.createContext("/statuses/user_timeline.xml", TwitterServer::timeline);
		server.start();
		System.out.println("listening");
	}

	static synchronized void update(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		boolean valid = auth != null && auth.startsWith("Basic ")
				&& new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).equals(account);
		if (!valid) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Twitter API\"");
			send(exchange, 401, "<hash><request>/statuses/update.xml</request><error>Could not authenticate you.</error></hash>");
			return;
		}
		String status = "";
		for (String pair : body.split("&")) {
			if (pair.startsWith("status=")) {
				status = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
			}
		}
		statuses.add(status);
		send(exchange, 200, "<status><id>" + statuses.size() + "</id><text>" + xml(status) + "</text><user><screen_name>"
				+ xml(account.substring(0, account.indexOf(':'))) + "</screen_name></user></status>");
	}

	static synchronized void timeline(HttpExchange exchange) throws IOException {
		StringBuilder out = new StringBuilder("<statuses>");
		for (String status : statuses) {
			out.append("<status><text>").append(xml(status)).append("</text></status>");
		}
		send(exchange, 200, out.append("</statuses>").toString());
	}

	static void send(HttpExchange exchange, int code, String text) throws IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
