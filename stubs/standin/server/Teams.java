// Stand-in for the app's backend (not the vendor's server): the teams (group chats) and their messages, in memory.
// Every team, member and message is made by the app's own calls (addTeam, teamManage, the UDP send path).
// Shared by TeamWebService (HTTP), TeamPushService (TCP push) and TeamMessageService (UDP).
package standin.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Teams {
	/** TeamNotifyType values the server acts on. */
	static final int REMOVE_SOMEONE = 30, USER_QUIT = 210;

	static final class Team {
		final int id, time;
		int adminId;
		String name = "群聊", icon = "", sign = "", notice = "";
		final LinkedHashSet<Integer> members = new LinkedHashSet<>();
		final Set<Integer> noDisturb = new HashSet<>();

		Team(int id, int adminId, int time) {
			this.id = id;
			this.adminId = adminId;
			this.time = time;
		}
	}

	/** One team message (sl_teammessage on the client): server id, sender, team, time, sender's local id, ... */
	static final class Msg {
		int id, uid, tid, time, client, type, action;
		String content = "", value = "";
		final Set<Integer> readBy = new HashSet<>();
	}

	/** A member's push connection. */
	interface Push {
		boolean push(String frame);
	}

	final Store store;
	private final Map<Integer, Team> teams = new LinkedHashMap<>();
	private final List<Msg> messages = new ArrayList<>();
	/** uid -> messages not yet delivered (served by /unread or pushed). */
	private final Map<Integer, Deque<Msg>> pending = new HashMap<>();
	private final Map<Integer, Push> online = new HashMap<>();
	private int lastTeamId, lastMsgId;

	Teams(Store store) {
		this.store = store;
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	synchronized Team create(Account admin, List<Integer> users) {
		Team t = new Team(++lastTeamId, admin.id, now());
		t.members.add(admin.id);
		for (int uid : users) {
			if (store.byId(uid) != null) t.members.add(uid);
		}
		teams.put(t.id, t);
		return t;
	}

	synchronized Team get(int id) {
		return teams.get(id);
	}

	synchronized void remove(int id) {
		teams.remove(id);
	}

	synchronized List<Team> teamsOf(int uid) {
		List<Team> list = new ArrayList<>();
		for (Team t : teams.values()) {
			if (t.members.contains(uid)) list.add(t);
		}
		return list;
	}

	synchronized List<Team> all() {
		return new ArrayList<>(teams.values());
	}

	/** The team element MessageStore.parseTeamXml / parseTeamListXml read; joinstatus is the viewer's. */
	synchronized String teamXml(Team t, int viewer) {
		StringBuilder names = new StringBuilder();
		int n = 0;
		for (int uid : t.members) {
			Account a = store.byId(uid);
			if (uid == t.adminId || a == null || n == 3) continue;
			if (n++ > 0) names.append("、");
			names.append(a.realname.isEmpty() ? a.account : a.realname);
		}
		return "<team id=\"" + t.id + "\" adminid=\"" + t.adminId + "\" time=\"" + t.time + "\" type=\"0\" name=\""
				+ Wire.esc(t.name) + "\" icon=\"" + Wire.esc(t.icon) + "\" sign=\"" + Wire.esc(t.sign) + "\" notice=\""
				+ Wire.esc(t.notice) + "\" joinstatus=\"" + (t.members.contains(viewer) ? 1 : 0) + "\" nodisturb=\""
				+ (t.noDisturb.contains(viewer) ? 1 : 0) + "\" members=\"" + Wire.esc(names.toString())
				+ "\" memberscount=\"" + t.members.size() + "\"/>";
	}

	/** A member as ChatRoomSettingActivity.parseMemberList / MessageStore.parseUserInfo read it; status marks the admin. */
	static String userXml(Account a, Team t) {
		int type = a.kind.equals("company") ? 1 : a.kind.equals("private") ? 2 : 0;
		return "<user id=\"" + a.id + "\" account=\"" + Wire.esc(a.account) + "\" realname=\"" + Wire.esc(a.realname)
				+ "\" icon=\"" + Wire.esc(a.icon) + "\" sign=\"" + Wire.esc(a.sign) + "\" status=\""
				+ (t != null && t.adminId == a.id ? "1" : "") + "\" usertype=\"" + type + "\"/>";
	}

	/** Keeps a message the member sent; the server id is new. */
	synchronized Msg add(Msg m) {
		m.id = ++lastMsgId;
		messages.add(m);
		return m;
	}

	/** The sender's message with this local id in the team, or null (delivery confirm). */
	synchronized Msg find(int uid, int tid, int client) {
		for (int i = messages.size() - 1; i >= 0; i--) {
			Msg m = messages.get(i);
			if (m.uid == uid && m.tid == tid && m.client == client) return m;
		}
		return null;
	}

	synchronized void markRead(int uid, int tid, String serverIds) {
		Set<Integer> ids = new HashSet<>();
		for (String s : serverIds.split(",")) {
			try {
				ids.add(Integer.parseInt(s.trim()));
			} catch (NumberFormatException ignored) {
			}
		}
		for (Msg m : messages) {
			if (m.tid == tid && ids.contains(m.id)) m.readBy.add(uid);
		}
	}

	/**
	 * Relays a message to every member but the sender: the members now, and for a removal notice also the removed
	 * users (value = their ids), who are no longer members when it comes.
	 */
	void relay(Msg m) {
		Set<Integer> to = new LinkedHashSet<>();
		synchronized (this) {
			Team t = teams.get(m.tid);
			if (t != null) to.addAll(t.members);
			if (m.action == REMOVE_SOMEONE) {
				for (String s : m.value.split(",")) {
					try {
						to.add(Integer.parseInt(s.trim()));
					} catch (NumberFormatException ignored) {
					}
				}
			}
			to.remove(m.uid);
		}
		for (int uid : to) deliver(uid, m);
	}

	private void deliver(int uid, Msg m) {
		Push p;
		synchronized (this) {
			p = online.get(uid);
		}
		if (p == null || !p.push("[" + json(m) + "]")) {
			synchronized (this) {
				pending.computeIfAbsent(uid, k -> new ArrayDeque<>()).add(m);
			}
		}
	}

	synchronized void online(int uid, Push p) {
		online.put(uid, p);
	}

	synchronized void offline(int uid, Push p) {
		online.remove(uid, p);
	}

	/** The messages waiting for uid, as one JSON array; they count as delivered afterwards. */
	synchronized String takePending(int uid) {
		Deque<Msg> q = pending.remove(uid);
		StringBuilder sb = new StringBuilder("[");
		if (q != null) {
			for (Msg m : q) sb.append(sb.length() > 1 ? "," : "").append(json(m));
		}
		return sb.append("]").toString();
	}

	/** {"tmessages":{...}} as MessageStore.processTeamMessage reads it; content is HTML-escaped (the client unescapes it). */
	static String json(Msg m) {
		return "{\"tmessages\":{\"id\":\"" + m.id + "\",\"uid\":\"" + m.uid + "\",\"tid\":\"" + m.tid
				+ "\",\"recv\":\"1\",\"read\":\"0\",\"time\":\"" + m.time + "\",\"client\":\"" + m.client
				+ "\",\"content\":\"" + jsonText(html(m.content)) + "\",\"type\":\"" + m.type + "\",\"action\":\""
				+ m.action + "\",\"value\":\"" + jsonText(m.value) + "\"}}";
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static String jsonText(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}
}
