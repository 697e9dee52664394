// Stand-in for the app's backend (not the vendor's server): whether an account has opened an invest account, which
// binding a bank card needs. Answers com.obvovik.tt.async.ServerRequests.CheckInvestMemberThread (/startInvest, read by
// MyUserInfoActivity: ResponseData "0" = no invest account yet). Members are the accounts with "<account>.invest=1" in
// the accounts file.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

class InvestService {
	private final Store store;
	private final Set<String> members = new HashSet<>();

	InvestService(Store store) {
		this.store = store;
	}

	synchronized void add(Properties p) {
		for (String key : p.stringPropertyNames()) {
			if (key.endsWith(".invest") && "1".equals(p.getProperty(key).trim()))
				members.add(key.substring(0, key.length() - ".invest".length()));
		}
	}

	void register(HttpServer http) {
		http.createContext("/startInvest", this::startInvest);
	}

	/** Source=APP, Token, RequestData={} -> {"ResponseData":"1"} for a member, "0" otherwise, GB2312; a bad token gets 403. */
	private void startInvest(HttpExchange ex) throws IOException {
		Account a = AppToken.check(store, WebService.params(ex).get("Token"));
		if (a == null) {
			WebService.send(ex, 403, "", StandardCharsets.UTF_8);
			return;
		}
		boolean member;
		synchronized (this) {
			member = members.contains(a.account);
		}
		WebService.send(ex, 200, "{\"ResponseData\":\"" + (member ? "1" : "0") + "\"}", Wire.GB2312);
	}
}
