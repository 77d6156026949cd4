import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the launcher's download server, which can't be had here. Run as
 * {@code java stubs/DownloadServer.java PORT FOLDER}: on 127.0.0.1:PORT it
 * answers each GET with FOLDER/&lt;the request URL's path&gt; and its length, or
 * 404. The launcher reaches it through -Dhttp.proxyHost/-Dhttp.proxyPort.
 */
public class DownloadServer {
	public static void main(final String[] args) throws IOException {
		final Path folder = Paths.get(args[1]);
		final HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			final Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}
}
