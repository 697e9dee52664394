// Stand-in for the app's backend (not the vendor's server), written from the app's client code; state in memory.
// Starts the services the client classes talk to: LoginService (LoginManager), UserDataService (UserModule),
// WebService and SoapService on one HTTP server (ServerRequests). Listens on the given host (127.0.0.1).
package standin.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class StandInServer {
	private final Store store = new Store();
	private final LoginService login;
	private final UserDataService data;
	private final HttpServer http;

	/**
	 * settings: loginPort, dataPort, httpPort (0 = a free port), appKey, teamsKey, loginTag, dataTag,
	 * latestVersion ("x.y.z,force", default "1.0.0,0"). Binds at once.
	 */
	public StandInServer(String host, Properties settings) throws IOException {
		login = new LoginService(host, port(settings, "loginPort"), store, settings.getProperty("loginTag", "LOGIN"));
		data = new UserDataService(host, port(settings, "dataPort"), store, settings.getProperty("dataTag", "DATA"));
		http = HttpServer.create(new InetSocketAddress(host, port(settings, "httpPort")), 0);
		new WebService(store, settings.getProperty("latestVersion", "1.0.0,0"), settings.getProperty("teamsKey", "")).register(http);
		new SoapService(store, settings.getProperty("appKey", "")).register(http);
	}

	private static int port(Properties settings, String key) {
		return Integer.parseInt(settings.getProperty(key, "0").trim());
	}

	/** Accounts as in accounts.txt: "<account>.password", "<account>.id" and optional "<account>.<field>". */
	public void addAccounts(Properties accounts) {
		store.add(accounts);
	}

	public void start() {
		login.start();
		data.start();
		http.start();
	}

	public void stop() {
		login.stop();
		data.stop();
		http.stop(0);
	}

	public int getLoginPort() {
		return login.port();
	}

	public int getDataPort() {
		return data.port();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** The push token the account registered at /deviceReg, or null. */
	public String getDeviceToken(String account) {
		return store.deviceToken(account);
	}

	public static Properties load(String path) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	/** args: settings file (the app's appconfig.properties), accounts file. */
	public static void main(String[] args) throws IOException {
		Properties settings = load(args[0]);
		StandInServer server = new StandInServer(settings.getProperty("host", "127.0.0.1"), settings);
		server.addAccounts(load(args[1]));
		server.start();
		System.out.println("StandInServer loginPort=" + server.getLoginPort() + " dataPort=" + server.getDataPort()
				+ " httpPort=" + server.getHttpPort());
	}
}
