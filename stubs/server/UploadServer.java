/*
 * Stand-in for the upload server, which cannot be had. Plain JDK, run as
 *   java stubs/server/UploadServer.java [port] [folder]
 * (defaults: 18765, target/uploads). It takes the app's PUTs on the rating and device paths and
 * keeps each record on disk, one file each: the first line is the path and query, the rest is
 * the body. GET /browse/DEVICE_ID lists the records of that device id.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class UploadServer {
	private final Path folder;

	UploadServer(Path folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
		final Path folder = Paths.get(args.length > 1 ? args[1] : "target/uploads");
		Files.createDirectories(folder);
		final UploadServer server = new UploadServer(folder);
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/upload/rating", server::store);
		http.createContext("/upload/device", server::store);
		http.createContext("/browse/", server::browse);
		http.start();
		System.out.println("Upload server on http://localhost:" + port + "/, records in " + folder);
	}

	private void store(HttpExchange exchange) throws IOException {
		if (!"PUT".equals(exchange.getRequestMethod())) {
			answer(exchange, 405, "PUT only\n");
			return;
		}
		final byte[] body = exchange.getRequestBody().readAllBytes();
		final String query = exchange.getRequestURI().getRawQuery();
		final byte[] head = (exchange.getRequestURI().getPath() + "?" + (query == null ? "" : query)
				+ "\n").getBytes(StandardCharsets.UTF_8);
		final byte[] record = new byte[head.length + body.length];
		System.arraycopy(head, 0, record, 0, head.length);
		System.arraycopy(body, 0, record, head.length, body.length);
		synchronized (this) {
			Files.write(folder.resolve("record-" + System.nanoTime() + ".txt"), record);
		}
		answer(exchange, 200, "OK\n");
	}

	private void browse(HttpExchange exchange) throws IOException {
		final String deviceId = exchange.getRequestURI().getPath().substring("/browse/".length());
		final StringBuilder page = new StringBuilder("Records of device " + deviceId + "\n");
		try (Stream<Path> files = Files.list(folder)) {
			for (Path file : (Iterable<Path>) files.sorted()::iterator) {
				final byte[] record = Files.readAllBytes(file);
				int end = 0;
				while (end < record.length && record[end] != '\n') {
					end++;
				}
				final String head = new String(record, 0, end, StandardCharsets.UTF_8);
				if (hasDeviceId(head, deviceId)) {
					page.append(URLDecoder.decode(head, StandardCharsets.UTF_8)).append(" (")
							.append(Math.max(0, record.length - end - 1)).append(" bytes)\n");
				}
			}
		}
		answer(exchange, 200, page.toString());
	}

	private static boolean hasDeviceId(String head, String deviceId) {
		final int query = head.indexOf('?');
		for (String pair : head.substring(query + 1).split("&")) {
			if (pair.equals("device_id=" + deviceId)) {
				return true;
			}
		}
		return false;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
