// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for every server the app calls (test code only; the app's main code never sees it).
 *
 * Listens on ${backend.host}:80 (http), :443 (https, certificate target/backend/backend.p12 made
 * by build/backend.sh for every name in stubs/hosts.template) and :8080 (the JVM's http proxy:
 * -Dhttp.proxyHost=${backend.host} -Dhttp.proxyPort=8080, so every plain-http request of
 * HttpURLConnection/OkHttp, including the fixed IP 203.0.113.10:8080, arrives here in absolute form).
 * All three ports go through one router: host (absolute URI or Host header) + longest path prefix.
 *
 * Adding an area (e.g. BusApi):
 *   1. write stubs/server/backend/BusApi.java: {@code public class BusApi implements Backend.Handler}
 *      answering {@code handle(Call c)} (see Call: params, body, json/text/bytes replies; a call left
 *      unanswered gets 404). Sample data may sit beside it in stubs/server/backend/data/ (read with
 *      {@code Call.resource("data/x.json")}); keep what is posted in the class's own fields.
 *   2. add ONE line to routes() below: {@code on(new BusApi(), "api5.example/apps/metro_test/Bus/", ...);}
 *      each string is "host/path-prefix" ("*" as host matches any host).
 *   3. a new host name goes into stubs/hosts.template too (it also becomes a certificate name).
 *
 * Starting: the surefire listener backend.BackendListener calls {@code Backend.start()} before any test
 * of `mvn test` / `mvn verify`; anything else may call it too (idempotent: returns at once when it
 * already runs for this JVM, whichever class loader asks, or when another process holds the ports).
 * start() runs the servers in a child JVM that ends with the caller (log: target/backend/server.log);
 * {@code java -cp target/test-classes:<gson jar> backend.Backend} runs them in the foreground.
 */
public class Backend {

	/** Answers one request. */
	public interface Handler {
		void handle(Call c) throws Exception;
	}

	static final class Route {
		final String host, prefix;
		final Handler handler;
		Route(String host, String prefix, Handler handler) {
			this.host = host; this.prefix = prefix; this.handler = handler;
		}
	}

	private static final List<Route> ROUTES = new ArrayList<Route>();

	// ---- registration table: one line per area ----
	private static void routes() {
		on(new MemberApi(), "member.example/official/Member/", "member-bridge.example/official/Member/",
				"data.example/apps/metro_test/Member/", "data.example/apps/metro_test/mrt_group/bg_bighead_on.png",
				"www.googleapis.com/plus/v1/people/", "lh3.googleusercontent.com/", "graph.facebook.com/");
		on(new AppApi(), "push-api.example/admin/", "config.example/ad-dfp/", "api7.example/apps/metro/moreapp/",
				"play.google.com/store/apps/developer", "data.example/apps/metro_test/Class/");
		on(new NoticeApi(), "its.taipei.gov.tw/atis_index/data/");
		on(new MapApi(), "maps.googleapis.com/maps/api/staticmap");
		on(new MrtApi(), "data.example/apps/metro_test/mrt_group/mrt_info2.php",
				"data.example/apps/metro_test/mrt_group/mrt_getData_0218.php", "data.example/apps/metro_test/HSR/");
		on(new CarParkingApi(), "data.example/apps/metro_test/CarParking/");
		on(new UbikeApi(), "data.example/apps/metro_test/Ubike/", "data.example/apps/metro_test/CVS/", "maps.googleapis.com/maps/api/directions/");
		on(new BusApi(), "api5.example/apps/metro_test/Bus/", "data.example/apps/metro_test/Bus/");
		on(new AdApi(), "ad-api.example/prod/userBehaviorApplicationPlatformAPI", "ad-api.example/creative/", "ad-api.example/landing/");
		on(new NewsApi(), "feed.example/news/", "news-api.example/datafeed/news/article/", "news-api.example/photo/",
				"news-site.example/story/", "crm.offers.example/crm/", "203.0.113.10/crm/GetTimeOfferByJobId.do");
	}

	/** Registers a handler for each "host/path-prefix". */
	public static synchronized void on(Handler handler, String... hostPrefixes) {
		for (String hp : hostPrefixes) {
			int slash = hp.indexOf('/');
			ROUTES.add(new Route(hp.substring(0, slash).toLowerCase(), hp.substring(slash), handler));
		}
	}

	static synchronized Handler route(String host, String path) {
		Handler best = null;
		int bestLen = -1;
		for (Route r : ROUTES) {
			if ((r.host.equals("*") || r.host.equals(host)) && path.startsWith(r.prefix) && r.prefix.length() > bestLen) {
				best = r.handler;
				bestLen = r.prefix.length();
			}
		}
		return best;
	}

	/** Address the stand-in binds (system property backend.host, default 127.0.0.1). */
	public static String host() {
		return System.getProperty("backend.host", "127.0.0.1");
	}

	private static final String RUNNING = "backend.running";
	private static final List<HttpServer> SERVERS = new ArrayList<HttpServer>();

	/**
	 * Starts the stand-in once per JVM, in a child JVM of its own (Robolectric installs Conscrypt as the
	 * first security provider, and the JDK's TLS server then fails inside the test JVM); the child ends
	 * when this JVM does. Returns when it answers; tolerates "already running" (any class loader of this
	 * JVM, or another process holding the ports).
	 */
	public static void start() {
		// System properties are shared by every class loader (Robolectric's sandbox loads its own copy of this class).
		synchronized (System.getProperties()) {
			if (System.getProperty(RUNNING) != null) return;
			try {
				File log = new File(System.getProperty("backend.log", "target/backend/server.log"));
				log.getAbsoluteFile().getParentFile().mkdirs();
				List<String> cmd = new ArrayList<String>();
				cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
				cmd.add("-cp");
				cmd.add(classPath());
				for (String p : new String[] {"backend.host", "backend.keystore", "backend.keystore.password"}) {
					if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
				}
				cmd.add(Backend.class.getName());
				cmd.add("--child");
				final Process child = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.appendTo(log)).start();
				BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF-8"));
				String state = out.readLine();
				if ("ready".equals(state)) {
					Runtime.getRuntime().addShutdownHook(new Thread(child::destroy));
					System.setProperty(RUNNING, "child");
				} else if ("busy".equals(state)) {
					System.setProperty(RUNNING, "elsewhere");
				} else {
					child.destroy();
					throw new IllegalStateException("backend stand-in did not start on " + host() + ", see " + log);
				}
			} catch (IOException e) {
				throw new IllegalStateException("backend stand-in could not start on " + host(), e);
			}
		}
	}

	/** Class path of the stand-in: where this class and Gson come from, else this JVM's. */
	private static String classPath() {
		StringBuilder cp = new StringBuilder();
		for (Class<?> c : new Class<?>[] {Backend.class, com.google.gson.Gson.class}) {
			try {
				String f = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
				cp.append(f).append(File.pathSeparator);
			} catch (Exception ignored) {
			}
		}
		return cp.append(System.getProperty("java.class.path")).toString();
	}

	/** Binds the three ports in this JVM; false when they are taken. */
	static synchronized boolean serve() throws Exception {
		if (ROUTES.isEmpty()) routes();
		try {
			InetAddress addr = InetAddress.getByName(host());
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			});
			HttpServer http = HttpServer.create(new InetSocketAddress(addr, 80), 50);
			HttpServer proxy = HttpServer.create(new InetSocketAddress(addr, 8080), 50);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(addr, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer s : new HttpServer[] {http, proxy, https}) {
				s.createContext("/", Backend::dispatch);
				s.setExecutor(pool);
				s.start();
				SERVERS.add(s);
			}
			return true;
		} catch (java.net.BindException e) {
			for (HttpServer s : SERVERS) s.stop(0);
			SERVERS.clear();
			return false;
		}
	}

	private static SSLContext sslContext() throws Exception {
		String file = System.getProperty("backend.keystore", "target/backend/backend.p12");
		char[] pass = System.getProperty("backend.keystore.password", "backend").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void dispatch(HttpExchange ex) {
		Call c = null;
		try {
			c = new Call(ex);
			Handler h = route(c.host, c.path);
			if (h != null) h.handle(c);
			if (!c.answered()) c.notFound();
			System.err.println(c.status() + " " + c.method + " " + c.host + ex.getRequestURI().getRawPath()
					+ (c.rawQuery == null ? "" : "?" + c.rawQuery));
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				if (c != null && !c.answered()) c.reply(500, "text/plain", String.valueOf(t).getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** Runs the stand-in in this JVM; with --child it ends when its parent closes stdin. */
	public static void main(String[] args) throws Exception {
		PrintStream parent = System.out;
		boolean child = args.length > 0 && args[0].equals("--child");
		if (child) System.setOut(System.err);
		System.setProperty("java.awt.headless", "true");
		boolean up = serve();
		parent.println(up ? "ready" : "busy");
		parent.flush();
		System.err.println("backend stand-in on " + host() + ":80, :443, :8080: " + (up ? "started" : "ports taken"));
		if (!up) System.exit(child ? 0 : 1);
		if (child) {
			while (System.in.read() >= 0) {
			}
			System.exit(0);
		}
		Thread.currentThread().join();
	}
}
