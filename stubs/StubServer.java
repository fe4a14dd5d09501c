// A stand-in for Twitter's OAuth endpoints and the media upload service, on 127.0.0.1, for the
// tests and for tries on this machine. It checks no signatures. Start alone:
// java stubs/StubServer.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

	public final HttpServer server;
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	// The raw multipart body of the last accepted upload.
	public volatile String lastUpload = null;

	public StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/request_token", ex -> answer(ex, 200, newToken(false) + "&oauth_callback_confirmed=true"));
		server.createContext("/oauth/access_token", ex -> answer(ex, 200, newToken(true)));
		server.createContext("/upload", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Matcher m = TOKEN.matcher(String.valueOf(ex.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization")));
			if (!m.find() || !accessTokens.contains(m.group(1))) {
				answer(ex, 401, "unauthorized");
				return;
			}
			lastUpload = body;
			answer(ex, 200, "ok");
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	// Makes up a fresh token and secret; an access token is remembered for the upload check.
	private String newToken(boolean access) {
		String token = UUID.randomUUID().toString();
		if (access) {
			accessTokens.add(token);
		}
		return "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID();
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		ex.getRequestBody().readAllBytes();
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/x-www-form-urlencoded");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Stand-in listening on " + new StubServer(Integer.parseInt(args[0])).url());
	}
}
