// Stand-in for the app's backend (not the vendor's server), written from the app's client code; state in memory.
// Starts the services the client classes talk to: LoginService (LoginManager), UserDataService (UserModule),
// WebService, SoapService, PhoneLookupService, OfficialService and InvestService on one HTTP server (ServerRequests). Listens on the given host (127.0.0.1).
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
	private final ChatService chat;
	private final OfficialService officials;
	private final InvestService invest;
	private final Teams teams = new Teams(store);
	private final TeamPushService teamPush;
	private final TeamMessageService teamMessages;
	private final ConfirmService confirm = new ConfirmService();

	/**
	 * settings: loginPort, dataPort, httpPort (0 = a free port), appKey, teamsKey, loginTag, dataTag,
	 * latestVersion ("x.y.z,force", default "1.0.0,0"). Binds at once.
	 */
	public StandInServer(String host, Properties settings) throws IOException {
		login = new LoginService(host, port(settings, "loginPort"), store, settings.getProperty("loginTag", "LOGIN"));
		data = new UserDataService(host, port(settings, "dataPort"), store, settings.getProperty("dataTag", "DATA"));
		http = HttpServer.create(new InetSocketAddress(host, port(settings, "httpPort")), 0);
		WebService web = new WebService(store, settings.getProperty("latestVersion", "1.0.0,0"), settings.getProperty("teamsKey", ""));
		web.teams = new TeamWebService(teams, settings.getProperty("teamUsersKey", ""), settings.getProperty("addTeamKey", ""),
				settings.getProperty("recommendTeamsKey", ""), settings.getProperty("unreadKey", ""));
		web.register(http);
		web.teams.register(http, confirm);
		teamPush = new TeamPushService(host, port(settings, "teamPort"), teams, settings.getProperty("hbtTag", "HBT"));
		teamMessages = new TeamMessageService(host, port(settings, "udpPort"), teams, settings.getProperty("tmsgTag", "TMSG"));
		SoapService soap = new SoapService(store, settings.getProperty("appKey", ""));
		soap.register(http);
		chat = new ChatService(host, port(settings, "chatPort"), store, settings.getProperty("msgTag", "MSG"), settings.getProperty("hbtTag", "HBT"));
		chat.register(http);
		confirm.chat = chat::confirm;
		confirm.register(http);
		AppToken.webContent = settings.getProperty("webContent", "");
		FileService files = new FileService(store);
		files.register(http);
		files.baseUrl = "http://" + host + ":" + http.getAddress().getPort() + "/files/";
		soap.add("P3009", files::avatar);
		new RedPacketService(store, settings.getProperty("webContent", "")).register(http, soap);
		new WebPageService(store, settings.getProperty("webAppVersion", "1.0.0.0")).register(http);
		new PhoneLookupService(store).register(http);
		officials = new OfficialService(store);
		officials.register(http);
		invest = new InvestService(store);
		invest.register(http);
	}

	private static int port(Properties settings, String key) {
		return Integer.parseInt(settings.getProperty(key, "0").trim());
	}

	/** Accounts as in accounts.txt: "<account>.password", "<account>.id" and optional "<account>.<field>". */
	public void addAccounts(Properties accounts) {
		store.add(accounts);
		officials.add(accounts);
		invest.add(accounts);
	}

	/** A message of official account group to user toId (0 = everybody); see OfficialService.post. Returns its id. */
	public int postOfficialMessage(int group, int toId, String title, String content, String url, int type) {
		return officials.post(group, toId, title, content, url, type, 0);
	}

	/** Messages of official account group the account has not reported read (/read). */
	public int unreadOfficialMessages(String account, int group) {
		return officials.unread(account, group);
	}

	public void start() {
		login.start();
		chat.start();
		data.start();
		teamPush.start();
		teamMessages.start();
		http.start();
	}

	public void stop() {
		login.stop();
		chat.stop();
		data.stop();
		teamPush.stop();
		teamMessages.stop();
		http.stop(0);
	}

	public int getChatPort() {
		return chat.port();
	}

	public int getLoginPort() {
		return login.port();
	}

	public int getDataPort() {
		return data.port();
	}

	/** The team push socket (the app's pushPort). */
	public int getTeamPort() {
		return teamPush.port();
	}

	/** The team message UDP port (the app's webPort). */
	public int getUdpPort() {
		return teamMessages.port();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** The push token the account registered at /deviceReg, or null. */
	public String getDeviceToken(String account) {
		return store.deviceToken(account);
	}

	/** The push message ids the account acknowledged at /updatePush, in order. */
	public java.util.List<String> getPushAcks(String account) {
		return store.pushAcks(account);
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
