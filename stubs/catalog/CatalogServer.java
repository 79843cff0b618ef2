/*
 * Stand-in for the catalog server, which can't be had here: a small HTTP server on loopback.
 * GET /tongyao?...&page=N answers, in GBK, the rows of catalog.txt from offset N (PAGE_SIZE of them,
 * nothing past the end) as comma-separated name,icon,video triples with the icon and video as full URLs;
 * every other path is a file under files/ (icons, videos, moreapp.html), or 404.
 * Start it with `java -cp target/classes catalog.CatalogServer [port]`; the port defaults to the one in
 * the manifest's catalog_url.
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CatalogServer {
	public static final int PAGE_SIZE = 8;
	private static final File DIR = new File("stubs/catalog");
	private static final Pattern PAGE = Pattern.compile("(?:^|&)page=(\\d+)");

	/** The paths and queries asked for, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	private CatalogServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static CatalogServer start(int port) throws IOException {
		return new CatalogServer(port);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		byte[] body;
		if (path.equals("/tongyao")) {
			Matcher m = PAGE.matcher(query == null ? "" : query);
			int start = m.find() ? Integer.parseInt(m.group(1)) : 0;
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
			List<String> rows = Files.readAllLines(new File(DIR, "catalog.txt").toPath(), StandardCharsets.UTF_8);
			List<String> page = new ArrayList<String>();
			for (int i = start; i < rows.size() && i < start + PAGE_SIZE; i++) {
				String[] f = rows.get(i).split(",");
				page.add(f[0] + "," + base + f[1] + "," + base + f[2]);
			}
			body = String.join(",", page).getBytes(Charset.forName("GBK"));
		} else {
			File file = new File(DIR, "files" + path);
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = Files.readAllBytes(file.toPath());
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
		start(port);
		System.out.println("catalog stand-in on port " + port);
	}
}
