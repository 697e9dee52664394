// Stand-in for the app's backend (not the vendor's server): the delivery confirm URL (AppConfig.confirmUrl), which the
// client uses for both kinds of message (ServerRequests.ConfirmMessageServerIdThread): a team message's query names
// teamid (TeamChatManager), a one-to-one message's names tid (ChatConnection). Hands each to the service of its kind;
// a kind with no service answers NG (not confirmed).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class ConfirmService {
	interface Handler {
		void handle(HttpExchange ex, Map<String, String> params) throws IOException;
	}

	Handler team, chat;

	void register(HttpServer http) {
		http.createContext("/confirm", ex -> {
			Map<String, String> p = WebService.params(ex);
			Handler h = p.containsKey("teamid") ? team : chat;
			if (h == null) WebService.send(ex, 200, "NG", StandardCharsets.UTF_8);
			else h.handle(ex, p);
		});
	}
}
