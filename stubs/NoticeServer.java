/*
 * Stand-in for the game's notice server, which can't be had here. It listens on 127.0.0.1 and answers
 * /common/connect.jsp with the text of the given file, in UTF-8.
 *
 * Run: java stubs/NoticeServer.java PORT FILE
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class NoticeServer {
	public static void main(final String[] args) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/common/connect.jsp", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] text = Files.readAllBytes(Paths.get(args[1]));
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				exchange.sendResponseHeaders(200, text.length);
				OutputStream out = exchange.getResponseBody();
				out.write(text);
				out.close();
			}
		});
		server.start();
		System.out.println("notice server on 127.0.0.1:" + server.getAddress().getPort());
	}
}
