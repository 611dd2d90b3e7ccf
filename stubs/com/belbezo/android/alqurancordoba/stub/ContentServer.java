// Stand-in for the app's content servers, which cannot be had here: a small HTTP server over a folder.
package com.belbezo.android.alqurancordoba.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the app's content servers (BASE_SERVER, IMG_HOST, ZIP_HOST, TAFSIR_SERVER, TAFSIRNEW_SERVER,
 * TRANSLATE_HOST, BLOCK_SERVER, VIDEO_SERVER and the reciter URLs): serves the files of one folder.
 * A request maps to folder + path; with a query, to folder + path + "/" + the value of the first query parameter
 * (img?file=X.png&page=1 -> img/X.png). Proxy-form requests (GET http://host/path) map by their path only.
 * Missing file -> 404; a Range request -> 206 with Content-Range.
 */
public class ContentServer {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private HttpServer server;
	private File folder;

	public void start(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "content-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private File fileFor(String path, String query) throws IOException {
		String name = URLDecoder.decode(path, "UTF-8");
		if (query != null && !query.isEmpty()) {
			String first = query.split("&", 2)[0];
			int eq = first.indexOf('=');
			name += "/" + URLDecoder.decode(eq < 0 ? first : first.substring(eq + 1), "UTF-8");
		}
		return new File(folder, name);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			File file = fileFor(ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery());
			if (!file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			long length = file.length();
			long from = 0, to = length - 1;
			int status = 200;
			String range = ex.getRequestHeaders().getFirst("Range");
			Matcher m = range == null ? null : RANGE.matcher(range.trim());
			if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
				if (m.group(1).isEmpty()) {
					from = Math.max(0, length - Long.parseLong(m.group(2)));
				} else {
					from = Long.parseLong(m.group(1));
					if (!m.group(2).isEmpty()) {
						to = Math.min(to, Long.parseLong(m.group(2)));
					}
				}
				if (from >= length || from > to) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				status = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			}
			long count = to - from + 1;
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			ex.getResponseHeaders().set("Content-Type", contentType(file.getName()));
			if ("HEAD".equals(ex.getRequestMethod())) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
				ex.sendResponseHeaders(status, -1);
				return;
			}
			// count 0 would mean chunked to HttpServer; an empty file gets -1 (no body)
			ex.sendResponseHeaders(status, count == 0 ? -1 : count);
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
				in.seek(from);
				byte[] buf = new byte[8192];
				while (count > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, count));
					if (n < 0) {
						break;
					}
					out.write(buf, 0, n);
					count -= n;
				}
			}
		} finally {
			ex.close();
		}
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".json")) return "application/json";
		if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
		if (n.endsWith(".mp3")) return "audio/mpeg";
		return "application/octet-stream";
	}

	/** Standalone: java ContentServer FOLDER [PORT] */
	public static void main(String[] args) throws IOException {
		ContentServer s = new ContentServer();
		s.start(new File(args.length > 0 ? args[0] : "stubs/content"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + s.folder.getAbsolutePath() + " on http://localhost:" + s.getPort() + "/");
	}
}
