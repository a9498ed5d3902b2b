// Stand-in for the remote-configuration and promotions back end: an HTTP server on 127.0.0.1 serving what its data folder holds.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LocalBackend {
	private static final String TAG = "LocalBackend";
	private static final Map<String, String> TYPES = Map.of("json", "application/json; charset=utf-8",
			"js", "application/javascript; charset=utf-8", "html", "text/html; charset=utf-8", "htm", "text/html; charset=utf-8",
			"css", "text/css; charset=utf-8", "txt", "text/plain; charset=utf-8", "zip", "application/zip", "png", "image/png",
			"jpg", "image/jpeg");

	// One received request; header names are matched case-insensitively.
	public record Request(String method, String path, String query, Map<String, String> headers, String body) {
	}

	private final Path mDataDir;
	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());

	private LocalBackend(File dataDir, int port) throws IOException {
		mDataDir = dataDir.getCanonicalFile().toPath();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mExecutor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, TAG);
			thread.setDaemon(true);
			return thread;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	// Port 0 takes any free port.
	public static LocalBackend start(File dataDir, int port) throws IOException {
		return new LocalBackend(dataDir, port);
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public List<Request> requests() {
		synchronized (mRequests) {
			return new ArrayList<Request>(mRequests);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(", ", values)));
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			mRequests.add(new Request(method, path, exchange.getRequestURI().getRawQuery(), Collections.unmodifiableMap(headers), body));

			String[] parts = path.replaceAll("^/+|/+$", "").split("/");
			if (method.equals("POST") && parts.length == 4 && parts[0].equals("remote-config") && parts[1].equals("v4")) {
				serve(exchange, file("remote-config", parts[2], parts[3] + ".json"), false, null);
			} else if (method.equals("GET") && parts.length == 5 && parts[0].equals("rest") && parts[1].equals("promotions")) {
				serve(exchange, file("promotions", parts[2], parts[3], parts[4] + ".json"), true, headers.get("If-None-Match"));
			} else if (method.equals("GET") && parts.length > 1 && parts[0].equals("files")) {
				String name = String.join("/", Arrays.copyOfRange(parts, 1, parts.length));
				Path file = file("files", name);
				Path dir = name.endsWith(".zip") ? file("files", name.substring(0, name.length() - ".zip".length())) : null;
				if (file != null && !Files.isRegularFile(file) && dir != null && Files.isDirectory(dir)) {
					send(exchange, 200, contentType(name), null, zip(dir));
				} else {
					serve(exchange, file, false, null);
				}
			} else {
				send(exchange, 404, null, null, null);
			}
		} catch (Exception e) {
			System.err.println(TAG + ": " + exchange.getRequestURI() + ": " + e);
			send(exchange, 500, null, null, null);
		}
	}

	// Resolves a path inside the given folder of the data folder; null for anything that would leave it.
	private Path file(String folder, String... names) {
		Path base = mDataDir.resolve(folder);
		Path file = base.resolve(String.join("/", names)).normalize();
		return file.startsWith(base) && !file.equals(base) ? file : null;
	}

	// Promotions carry an ETag: the md5 hex of the served bytes, in double quotes.
	private void serve(HttpExchange exchange, Path file, boolean withETag, String ifNoneMatch) throws Exception {
		if (file == null || !Files.isRegularFile(file)) {
			send(exchange, 404, null, null, null);
			return;
		}

		String name = file.getFileName().toString();
		byte[] bytes = content(name, Files.readAllBytes(file));
		String eTag = null;
		if (withETag) {
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
			eTag = "\"" + md5 + "\"";
			if (ifNoneMatch != null && ifNoneMatch.replace("\"", "").trim().equals(md5)) {
				send(exchange, 304, null, eTag, null);
				return;
			}
		}
		send(exchange, 200, contentType(name), eTag, bytes);
	}

	// In text files the token {{server}} becomes this server's url.
	private byte[] content(String name, byte[] bytes) {
		if (!contentType(name).contains("charset")) {
			return bytes;
		}
		return new String(bytes, StandardCharsets.UTF_8).replace("{{server}}", url()).getBytes(StandardCharsets.UTF_8);
	}

	private static String contentType(String name) {
		return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
	}

	// Entries are relative to the directory, directories included, text files with {{server}} replaced.
	private byte[] zip(Path root) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(root)) {
			for (Path path : (Iterable<Path>) paths.filter(p -> !p.equals(root)).sorted()::iterator) {
				String name = root.relativize(path).toString().replace(File.separatorChar, '/');
				boolean isDir = Files.isDirectory(path);
				zip.putNextEntry(new ZipEntry(isDir ? name + "/" : name));
				if (!isDir) {
					zip.write(content(name, Files.readAllBytes(path)));
				}
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String contentType, String eTag, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		if (eTag != null) {
			exchange.getResponseHeaders().set("ETag", eTag);
		}
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	// Usage: LocalBackend <data dir> [port]
	public static void main(String[] args) throws Exception {
		LocalBackend backend = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println(TAG + " serving " + backend.mDataDir + " at " + backend.url());
		Thread.currentThread().join();
	}
}
