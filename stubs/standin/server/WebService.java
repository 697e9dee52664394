// Stand-in for the app's backend (not the vendor's server): the plain HTTP endpoints of the login area.
// Answers com.obvovik.tt.async.ServerRequests: DownloadLatestVersionThread (/version), PostLoginThread (/loginInfo),
// AddContactThread (/addFriend), FetchTeamListThread (/teams), PostRegDeviceIdThread (/deviceReg),
// PostUpdatePushFlagThread (/updatePush).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class WebService {
	private final Store store;
	private final String latestVersion, teamsKey;
	/** The team endpoints; /teams answers from them. */
	TeamWebService teams;

	WebService(Store store, String latestVersion, String teamsKey) {
		this.store = store;
		this.latestVersion = latestVersion;
		this.teamsKey = teamsKey;
	}

	void register(HttpServer http) {
		http.createContext("/version", ex -> send(ex, 200, latestVersion, StandardCharsets.UTF_8));
		http.createContext("/loginInfo", ex -> send(ex, 200, known(params(ex).get("ac")) ? "OK" : "NG", StandardCharsets.UTF_8));
		http.createContext("/addFriend", this::addFriend);
		http.createContext("/teams", this::teams);
		http.createContext("/deviceReg", this::deviceReg);
		http.createContext("/updatePush", this::updatePush);
	}

	/** keyword=... -> <users><user .../>...</users>, GB2312 (AddFriendsSearchActivity.parseUsers). */
	private void addFriend(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<users>");
		for (Account a : store.search(params(ex).getOrDefault("keyword", "").trim())) sb.append(a.toXml());
		send(ex, 200, sb.append("</users>").toString(), Wire.GB2312);
	}

	/**
	 * ac, code=md5(md5 password), mkey=md5(teamsKey) -> <teams>...</teams>, GB2312 (MessageStore.parseTeamListXml);
	 * with team=id the one team (MessageStore.parseTeamXml).
	 */
	private void teams(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		Account a = store.find(p.getOrDefault("ac", ""));
		if (a == null || !Wire.md5(a.md5).equalsIgnoreCase(p.get("code")) || !Wire.md5(teamsKey).equalsIgnoreCase(p.get("mkey"))) {
			send(ex, 403, "", StandardCharsets.UTF_8);
			return;
		}
		send(ex, 200, teams == null ? "<teams></teams>" : teams.teamsXml(a, p.get("team")), Wire.GB2312);
	}

	/** id=account, token, sb, device, ver -> OK, keeps the token. */
	private void deviceReg(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		boolean ok = known(p.get("id"));
		if (ok) store.setDeviceToken(store.find(p.get("id")).account, p.getOrDefault("token", ""));
		send(ex, 200, ok ? "OK" : "NG", StandardCharsets.UTF_8);
	}

	/** ac, code=md5(md5 password), id, [tid], mkey -> OK, keeps the acknowledged message id. */
	private void updatePush(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		Account a = store.find(p.getOrDefault("ac", ""));
		boolean ok = a != null && Wire.md5(a.md5).equalsIgnoreCase(p.get("code"));
		if (ok) store.addPushAck(a.account, p.get("id"));
		send(ex, 200, ok ? "OK" : "NG", StandardCharsets.UTF_8);
	}

	private boolean known(String account) {
		return account != null && store.find(account) != null;
	}

	/** Query and form fields, UTF-8. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	static void send(HttpExchange ex, int status, String body, Charset cs) throws IOException {
		byte[] b = body.getBytes(cs);
		ex.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/xml" : "text/plain") + "; charset=" + cs.name());
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
