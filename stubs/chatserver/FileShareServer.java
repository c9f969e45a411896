/*
 * Stand-in for the chat server's file-download service, which can't be had here: serves the files
 * of one folder. GET /fdownload?id=<id> answers the record of the file whose name without its
 * extension is that id; GET /files/<name> answers that file's bytes.
 * Start: java stubs/chatserver/FileShareServer.java <folder> [port]
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileShareServer {
	public static final int PORT = 8765;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : PORT);
		System.out.println("Serving " + args[0] + " on port " + server.getAddress().getPort());
	}

	/** Starts the service over folder on port (0 takes a free one). */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/fdownload", ex -> {
			String query = ex.getRequestURI().getQuery();
			File file = find(folder, query == null ? "" : query.replaceFirst("^id=", ""), true);
			if (file == null) {
				send(ex, 200, "{\"resp_code\":\"1\",\"resp_msg\":\"File not found\"}");
				return;
			}
			String name = json(file.getName());
			String url = json("http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + file.getName());
			send(ex, 200, "{\"resp_code\":\"0\",\"resp_msg\":\"Success\",\"data\":{\"id\":" + json(key(file.getName(), true))
					+ ",\"namafile_ori\":" + name + ",\"namafile\":" + name + ",\"typefile\":" + json(ext(file.getName())) + ",\"urlfile\":" + url + "}}");
		});
		server.createContext("/files/", ex -> {
			File file = find(folder, ex.getRequestURI().getPath().substring("/files/".length()), false);
			if (file == null) {
				send(ex, 404, "not found");
			} else {
				ex.sendResponseHeaders(200, file.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
		});
		server.start();
		return server;
	}

	/** The folder's file whose name (without its extension when byId) is wanted, or null. */
	private static File find(File folder, String wanted, boolean byId) {
		File[] files = folder.listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.isFile() && key(file.getName(), byId).equals(wanted)) {
				return file;
			}
		}
		return null;
	}

	private static String key(String name, boolean byId) {
		int dot = name.lastIndexOf('.');
		return byId && dot > 0 ? name.substring(0, dot) : name;
	}

	private static String ext(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : "";
	}

	private static String json(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
