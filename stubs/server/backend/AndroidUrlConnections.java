package backend;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Makes the JDK's http/https URLConnection take a request body the way Android's does: Android
 * (OkHttp inside) writes a POST body without setDoOutput(true), the JDK throws "cannot write to a
 * URLConnection if doOutput=false". Each connection is opened by the JDK's own handler with doOutput
 * already on (the JDK turns a request into a POST only when getOutputStream() is called).
 * Installed once per test JVM by BackendListener.
 */
public class AndroidUrlConnections {

	private static boolean installed;

	public static synchronized void install() {
		if (installed) return;
		try {
			// URLs made before the factory is set keep the JDK's handlers; new URL(context, spec)
			// with the same protocol reuses the context's handler.
			final URL http = new URL("http://jdk.handler/");
			final URL https = new URL("https://jdk.handler/");
			URL.setURLStreamHandlerFactory(protocol -> {
				if (protocol.equals("http")) return new Handler(http, 80);
				if (protocol.equals("https")) return new Handler(https, 443);
				return null;
			});
			installed = true;
		} catch (MalformedURLException | Error e) {
			// another factory is already set: leave it
		}
	}

	static final class Handler extends URLStreamHandler {
		private final URL jdk;
		private final int port;

		Handler(URL jdk, int port) {
			this.jdk = jdk;
			this.port = port;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return bodyAllowed(new URL(jdk, u.toExternalForm()).openConnection());
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy p) throws IOException {
			return bodyAllowed(new URL(jdk, u.toExternalForm()).openConnection(p));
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
}
