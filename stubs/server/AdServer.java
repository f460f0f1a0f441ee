/*
 * Stand-in for the in-house ad server at Ajax.DOMAIN, which can't be had here: a plain HTTP
 * server on 127.0.0.1 that answers the ad library's requests under /numbernine/ with the JSON
 * shapes that NetworkWorker and FullPageAdNetworkWorker read. It serves the few ads held below
 * as data, the two full-page ads in turn with the address of their image, and those images (the
 * placeholder PNGs beside this file). It keeps the values posted for each question and answers
 * their average and count, and logs every request so that a run can read back what the library
 * sent (log.php).
 * setup.php?serve=ON|ON_MODES|OFF&next=<ad id> sets what it serves.
 * Run: java stubs/server/AdServer.java [port]; it prints the port it listens on.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
	/** id, question, type (1 slider, 2 rating, 3 Ringz, 4 a kind the library doesn't know), mode, left label, right label */
	static final Object[][] ADS = {
		{ 101, "Who wins the next Super Bowl?", 1, 1, "AFC", "NFC" },
		{ 102, "How much do you like overtime?", 1, 2, "Not at all", "A lot" },
		{ 103, "Should the season be longer?", 1, 4, "No", "Yes" },
		{ 201, "How good is this quiz?", 2, 3, null, null },
		{ 301, "Ringz", 3, 1, null, null },
		{ 401, "Which team do you follow?", 4, 1, null, null },
	};
	/** id, address, name of the links sent with a result */
	static final Object[][] LINKS = {
		{ 11, "http://en.m.wikipedia.org/wiki/Super_Bowl", "Super Bowl" },
		{ 12, "http://en.m.wikipedia.org/wiki/Overtime_(sports)", "Overtime" },
	};
	/** id, link, image file beside this server, text, header, link text */
	static final Object[][] FULL_PAGE_ADS = {
		{ 501, "http://en.m.wikipedia.org/wiki/NFL_playoffs", "full_page_ad_1.png",
			"Every playoff game, every week.", "Playoff season", "Read about the playoffs" },
		{ 502, "http://en.m.wikipedia.org/wiki/Pro_Bowl", "full_page_ad_2.png",
			"The season's best players in one game.", "Pro Bowl week", "Read about the Pro Bowl" },
	};

	static String serve = "ON";
	static int next = 0;
	static int nextFullPage = 0;
	/** the address the full-page ads give for their images, and the folder the images lie in */
	static String images;
	static Path folder;
	static final Map<String, List<Integer>> votes = new HashMap<>();
	static final List<String> log = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		folder = Path.of(AdServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
		server.createContext("/numbernine/", AdServer::handle);
		server.start();
		images = "http://127.0.0.1:" + server.getAddress().getPort() + "/numbernine/";
		System.out.println(server.getAddress().getPort());
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String answer;
		byte[] image = null;
		if (page.equals("log.php")) {
			List<String> quoted = new ArrayList<>();
			for (String entry : log) {
				quoted.add(json(entry));
			}
			answer = "[" + String.join(",", quoted) + "]";
		} else {
			if (!page.equals("setup.php")) {
				log.add(exchange.getRequestURI().toString());
			}
			answer = answer(page, query);
			if (page.endsWith(".png") && Files.isRegularFile(folder.resolve(page))) {
				image = Files.readAllBytes(folder.resolve(page));
			}
		}
		byte[] body = image != null ? image : (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", image != null ? "image/png" : "application/json");
		exchange.sendResponseHeaders(answer == null && image == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String answer(String page, Map<String, String> query) {
		switch (page) {
		case "setup.php":
			if (query.containsKey("serve")) {
				serve = query.get("serve");
			}
			for (int i = 0; i < ADS.length; i++) {
				if (String.valueOf(ADS[i][0]).equals(query.get("next"))) {
					next = i;
				}
			}
			return "[\"ok\"]";
		case "shouldserve.php":
			return "[[\"appid\"," + json(query.get("appid")) + "],[\"serve\"," + json(serve) + "]]";
		case "get.php":
			Object[] ad = ADS[next];
			next = (next + 1) % ADS.length;
			String options = ad[4] == null ? "[]" : "[[1," + json(ad[4]) + "],[2," + json(ad[5]) + "]]";
			return "[[" + ad[0] + "," + json(ad[1]) + "," + ad[2] + "," + ad[3] + "]," + options + "]";
		case "post.php":
			List<Integer> values = votes.computeIfAbsent(query.get("qid"), k -> new ArrayList<>());
			values.add(Integer.parseInt(query.get("sval")));
			double average = values.stream().mapToInt(Integer::intValue).average().getAsDouble();
			String result = average + "," + values.size();
			if ("0".equals(query.get("mo"))) {
				return "[" + result + "]";
			}
			List<String> links = new ArrayList<>();
			for (Object[] link : LINKS) {
				links.add("[" + link[0] + "," + json(link[1]) + "," + json(link[2]) + "]");
			}
			return "[[" + result + "],[" + String.join(",", links) + "]]";
		case "report_more.php":
		case "report_about.php":
		case "report_link.php":
			return "[\"ok\"]";
		case "getFullPageAdd.php":
			Object[] fullPage = FULL_PAGE_ADS[nextFullPage];
			nextFullPage = (nextFullPage + 1) % FULL_PAGE_ADS.length;
			List<String> fields = new ArrayList<>();
			for (int i = 0; i < fullPage.length; i++) {
				Object field = i == 2 ? images + fullPage[i] : fullPage[i];
				fields.add(field instanceof String ? json(field) : String.valueOf(field));
			}
			return "[[" + String.join(",", fields) + "]]";
		default:
			return null;
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	static String json(Object value) {
		return value == null ? "null" : "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
