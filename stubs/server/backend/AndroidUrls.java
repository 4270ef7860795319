// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * Makes the JVM's http/https URLConnection behave as Android's (OkHttp inside) does, installed once
 * per test JVM (BackendListener); URLs are opened by the JVM's own handlers, with two differences:
 * - non-ASCII characters of a URL are sent percent-encoded as UTF-8 (e.g. BusPage's
 *   ...?stopZh=臺北車站(忠孝)); the JVM sends them raw, which the stand-in's HTTP server refuses (400);
 * - a request body may be written without setDoOutput(true) (UdnLogin's POST); the JVM throws
 *   "cannot write to a URLConnection if doOutput=false". doOutput is on from the start (the JVM turns
 *   a request into a POST only when getOutputStream() is called).
 */
public class AndroidUrls {

	public static synchronized void install() {
		if (System.getProperty("backend.androidUrls") != null) return;
		try {
			// URLs made before the factory keep the JVM's handlers; new URL(context, spec) inherits them.
			final URL http = new URL("http://localhost/"), https = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new Handler(http, 80)
					: protocol.equals("https") ? new Handler(https, 443) : null);
			System.setProperty("backend.androidUrls", "installed");
		} catch (IOException | Error e) {
			System.err.println("AndroidUrls: " + e);
		}
	}

	static final class Handler extends URLStreamHandler {
		final URL jvm;
		final int port;

		Handler(URL jvm, int port) {
			this.jvm = jvm;
			this.port = port;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return bodyAllowed(new URL(jvm, encode(u.toExternalForm())).openConnection());
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy p) throws IOException {
			return bodyAllowed(new URL(jvm, encode(u.toExternalForm())).openConnection(p));
		}

		@Override
		protected int getDefaultPort() {
			return port;
		}

		private static URLConnection bodyAllowed(URLConnection c) {
			c.setDoOutput(true);
			return c;
		}
	}

	static String encode(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			if (b < 0 || b == ' ') sb.append(String.format("%%%02X", b & 0xff));
			else sb.append((char) b);
		}
		return sb.toString();
	}
}
