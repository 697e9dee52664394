// Stand-in for the app's backend (not the vendor's server): official accounts and the system messages they send.
// Answers com.obvovik.tt.async.ServerRequests.DownloadOfficialsThread (/official, read by OfficalActivity.parseOfficals
// and UserModule.parseOfficialList), DownloadSystemMessageThread (/push, read by MessageStore.parseSysMessages) and
// PostReadThread (/read). The accounts come from the accounts file ("official.<id>.title", ".type", ".icon", ".url",
// ".hidden"); the messages are posted by whoever runs the server (StandInServer.postOfficialMessage).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

class OfficialService {
	private static final class Official {
		int id, type, hidden;
		String title = "", icon = "", url = "";
	}

	private static final class Msg {
		int id, group, toId, type, level;
		long time;
		String title, content, url;
	}

	private final Store store;
	private final Map<Integer, Official> officials = new TreeMap<>();
	private final List<Msg> messages = new ArrayList<>();
	/** account -> ids of the messages handed out by /push, and of those read (/read). */
	private final Map<String, Set<Integer>> delivered = new HashMap<>(), read = new HashMap<>();

	OfficialService(Store store) {
		this.store = store;
	}

	/** The accounts named by keys "official.<id>.<field>". */
	synchronized void add(Properties p) {
		for (String key : p.stringPropertyNames()) {
			String[] k = key.split("\\.");
			if (k.length != 3 || !k[0].equals("official")) continue;
			Official o = officials.computeIfAbsent(Integer.parseInt(k[1]), id -> new Official());
			o.id = Integer.parseInt(k[1]);
			String v = p.getProperty(key).trim();
			switch (k[2]) {
			case "title": o.title = v; break;
			case "type": o.type = Integer.parseInt(v); break;
			case "icon": o.icon = v; break;
			case "url": o.url = v; break;
			case "hidden": o.hidden = Integer.parseInt(v); break;
			default: break;
			}
		}
	}

	/**
	 * A message of the official account group to the user toId (0 = to everybody); type is the message type (the
	 * account's type when 0). content must not be empty (the client reads it as the <content> element's text).
	 * Returns the message id.
	 */
	synchronized int post(int group, int toId, String title, String content, String url, int type, int level) {
		Official o = officials.get(group);
		if (o == null) throw new IllegalArgumentException("no official account " + group);
		if (content == null || content.isEmpty()) throw new IllegalArgumentException("empty content");
		Msg m = new Msg();
		m.id = messages.size() + 1;
		m.group = group;
		m.toId = toId;
		m.title = title == null ? "" : title;
		m.content = content;
		m.url = url == null ? "" : url;
		m.type = type != 0 ? type : o.type;
		m.level = level;
		m.time = System.currentTimeMillis() / 1000;
		messages.add(m);
		return m.id;
	}

	/** Messages of group for the account that it has not reported read. */
	synchronized int unread(String account, int group) {
		Account a = store.find(account);
		int n = 0;
		for (Msg m : messages) {
			if (a != null && m.group == group && (m.toId == 0 || m.toId == a.id)
					&& !read.getOrDefault(a.account, new HashSet<>()).contains(m.id)) n++;
		}
		return n;
	}

	void register(HttpServer http) {
		http.createContext("/official", this::list);
		http.createContext("/push", this::push);
		http.createContext("/read", this::markRead);
	}

	/** ac, sb -> <officals><offical id type hidden title icon url/>...</officals>, UTF-8; unknown account 403. */
	private void list(HttpExchange ex) throws IOException {
		if (store.find(WebService.params(ex).getOrDefault("ac", "")) == null) {
			WebService.send(ex, 403, "", StandardCharsets.UTF_8);
			return;
		}
		StringBuilder sb = new StringBuilder("<officals>");
		synchronized (this) {
			for (Official o : officials.values()) {
				sb.append("<offical id=\"").append(o.id).append("\" type=\"").append(o.type).append("\" hidden=\"").append(o.hidden)
						.append("\" title=\"").append(Wire.esc(o.title)).append("\" icon=\"").append(Wire.esc(o.icon))
						.append("\" url=\"").append(Wire.esc(o.url)).append("\"/>");
			}
		}
		WebService.send(ex, 200, sb.append("</officals>").toString(), StandardCharsets.UTF_8);
	}

	/**
	 * id=account [isfirst=1] -> <msgs><msg id fid tid title url msgtype msggroup posttime msglevel><content>...</content></msg></msgs>,
	 * GB2312: the messages to the account or to everybody not handed out before (all of them with isfirst). The content
	 * is HTML-escaped inside the XML text, as the client unescapes it once more.
	 */
	private void push(HttpExchange ex) throws IOException {
		Map<String, String> p = WebService.params(ex);
		Account a = store.find(p.getOrDefault("id", ""));
		if (a == null) {
			WebService.send(ex, 403, "", StandardCharsets.UTF_8);
			return;
		}
		StringBuilder sb = new StringBuilder("<msgs>");
		synchronized (this) {
			Set<Integer> done = delivered.computeIfAbsent(a.account, k -> new HashSet<>());
			for (Msg m : messages) {
				if ((m.toId != 0 && m.toId != a.id) || (done.contains(m.id) && !"1".equals(p.get("isfirst")))) continue;
				done.add(m.id);
				sb.append("<msg id=\"").append(m.id).append("\" fid=\"").append(m.group).append("\" tid=\"").append(m.toId)
						.append("\" title=\"").append(Wire.esc(m.title)).append("\" url=\"").append(Wire.esc(m.url))
						.append("\" msgtype=\"").append(m.type).append("\" msggroup=\"").append(m.group).append("\" posttime=\"")
						.append(m.time).append("\" msglevel=\"").append(m.level).append("\"><content>")
						.append(Wire.esc(html(m.content))).append("</content></msg>");
			}
		}
		WebService.send(ex, 200, sb.append("</msgs>").toString(), Wire.GB2312);
	}

	/** HTML escaping as AppUtils.unescapeHtml undoes it. */
	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** ac, id = official account (group) id, sb -> OK: the account's messages of that group count as read. */
	private void markRead(HttpExchange ex) throws IOException {
		Map<String, String> p = WebService.params(ex);
		Account a = store.find(p.getOrDefault("ac", ""));
		int group;
		try {
			group = Integer.parseInt(p.getOrDefault("id", ""));
		} catch (NumberFormatException e) {
			group = -1;
		}
		if (a == null || group < 0) {
			WebService.send(ex, 200, "NG", StandardCharsets.UTF_8);
			return;
		}
		synchronized (this) {
			Set<Integer> r = read.computeIfAbsent(a.account, k -> new HashSet<>());
			for (Msg m : messages) {
				if (m.group == group && (m.toId == 0 || m.toId == a.id)) r.add(m.id);
			}
		}
		WebService.send(ex, 200, "OK", StandardCharsets.UTF_8);
	}
}
