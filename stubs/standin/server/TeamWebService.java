// Stand-in for the app's backend (not the vendor's server): the team HTTP endpoints.
// Answers com.obvovik.tt.async.ServerRequests: FetchTeamListThread / FetchTeamInfoThread / FetchSingleTeamThread /
// SyncTeamThread (/teams, through WebService), FetchTeamUsersThread and FetchTeamMemberThread (/teamUsers),
// TeamManageThread (/teamManage), CreateTeamThread (/addTeam), FetchTeamByCodeThread (/recommendTeams),
// TeamSearchThread (/unread) and the team part of ConfirmMessageServerIdThread (/confirm with teamid, ConfirmService).
// Requests name the account (ac) and md5(key) (mkey); the per-user code differs from caller to caller and is not checked.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class TeamWebService {
	private final Teams teams;
	private final String teamUsersKey, addTeamKey, recommendTeamsKey, unreadKey;

	TeamWebService(Teams teams, String teamUsersKey, String addTeamKey, String recommendTeamsKey, String unreadKey) {
		this.teams = teams;
		this.teamUsersKey = teamUsersKey;
		this.addTeamKey = addTeamKey;
		this.recommendTeamsKey = recommendTeamsKey;
		this.unreadKey = unreadKey;
	}

	void register(HttpServer http, ConfirmService confirm) {
		http.createContext("/teamUsers", this::teamUsers);
		http.createContext("/teamManage", this::teamManage);
		http.createContext("/addTeam", this::addTeam);
		http.createContext("/recommendTeams", this::recommendTeams);
		http.createContext("/unread", this::unread);
		confirm.team = this::confirm;
	}

	/** /teams for a known account: without team its teams, <teams>...</teams>; with team=id that team, or <team id=".."/> when it is gone. */
	String teamsXml(Account a, String team) {
		if (team == null) {
			StringBuilder sb = new StringBuilder("<teams>");
			for (Teams.Team t : teams.teamsOf(a.id)) sb.append(teams.teamXml(t, a.id));
			return sb.append("</teams>").toString();
		}
		Teams.Team t = teams.get(num(team));
		return t == null ? "<team id=\"" + num(team) + "\"/>" : teams.teamXml(t, a.id);
	}

	/** team=id -> <users><user .../>...</users>; with uid the one member as the root element (empty when not one). */
	private void teamUsers(HttpExchange ex) throws IOException {
		Map<String, String> p = WebService.params(ex);
		Account a = caller(p, teamUsersKey);
		Teams.Team t = teams.get(num(p.get("team")));
		if (a == null || t == null) {
			WebService.send(ex, a == null ? 403 : 200, "", StandardCharsets.UTF_8);
			return;
		}
		List<Integer> members;
		synchronized (teams) {
			members = new ArrayList<>(t.members);
		}
		String body;
		if (p.containsKey("uid")) {
			Account u = members.contains(num(p.get("uid"))) ? teams.store.byId(num(p.get("uid"))) : null;
			body = u == null ? "<user/>" : Teams.userXml(u, t);
		} else {
			StringBuilder sb = new StringBuilder("<users>");
			for (int uid : members) {
				Account u = teams.store.byId(uid);
				if (u != null) sb.append(Teams.userXml(u, t));
			}
			body = sb.append("</users>").toString();
		}
		WebService.send(ex, 200, body, Wire.GB2312);
	}

	/** team, act, val -> OK or NG (TeamManageThread). */
	private void teamManage(HttpExchange ex) throws IOException {
		Map<String, String> p = WebService.params(ex);
		Account a = caller(p, addTeamKey);
		Teams.Team t = teams.get(num(p.get("team")));
		String act = p.getOrDefault("act", ""), val = p.getOrDefault("val", "").trim();
		boolean ok = false;
		if (a != null && t != null && !val.isEmpty()) {
			synchronized (teams) {
				ok = manage(t, a.id, act, val);
			}
			if (ok && act.equals("dissolved")) teams.remove(t.id);
		}
		WebService.send(ex, 200, ok ? "OK" : "NG", StandardCharsets.UTF_8);
	}

	private boolean manage(Teams.Team t, int me, String act, String val) {
		boolean member = t.members.contains(me), admin = t.adminId == me;
		List<Integer> ids = ids(val);
		switch (act) {
		case "adduser":
			// members invite; anyone joins by the team's QR code (val = own id)
			if (ids.isEmpty() || !(member || ids.equals(List.of(me)))) return false;
			for (int uid : ids) {
				if (teams.store.byId(uid) != null) t.members.add(uid);
			}
			return true;
		case "removeuser":
			if (ids.equals(List.of(me))) {
				// quitting; the admin hands the team over or dissolves it instead
				if (!member || admin) return false;
			} else if (!admin || ids.isEmpty() || ids.contains(me)) {
				return false;
			}
			t.members.removeAll(ids);
			t.noDisturb.removeAll(ids);
			return true;
		case "modname":
			if (admin) t.name = val;
			return admin;
		case "modintro":
			if (admin) t.sign = val;
			return admin;
		case "modicon":
			if (admin) t.icon = val;
			return admin;
		case "nodisturb":
			if (member && val.equals("1")) t.noDisturb.add(me);
			else if (member) t.noDisturb.remove(me);
			return member;
		case "modmaster":
			if (!admin || ids.size() != 1 || !t.members.contains(ids.get(0))) return false;
			t.adminId = ids.get(0);
			return true;
		case "dissolved":
			return admin;
		default:
			return false;
		}
	}

	/** teamworks=uid csv (without the creator) -> <team id="new id"/>, UTF-8 (CreateTeamThread). */
	private void addTeam(HttpExchange ex) throws IOException {
		Map<String, String> p = WebService.params(ex);
		Account a = caller(p, addTeamKey);
		List<Integer> ids = ids(p.getOrDefault("teamworks", ""));
		ids.remove(Integer.valueOf(a == null ? 0 : a.id));
		String body = a == null || ids.isEmpty() ? "<team id=\"0\"/>" : "<team id=\"" + teams.create(a, ids).id + "\"/>";
		WebService.send(ex, 200, body, StandardCharsets.UTF_8);
	}

	/**
	 * code=md5(search code) -> <teams>...</teams>, GB2312 (FetchTeamByCodeThread): the teams whose number (id+65535),
	 * id or name hashes to the code.
	 */
	private void recommendTeams(HttpExchange ex) throws IOException {
		Map<String, String> p = WebService.params(ex);
		Account a = caller(p, recommendTeamsKey);
		if (a == null) {
			WebService.send(ex, 403, "", StandardCharsets.UTF_8);
			return;
		}
		String code = p.getOrDefault("code", "");
		StringBuilder sb = new StringBuilder("<teams>");
		for (Teams.Team t : teams.all()) {
			if (Wire.md5(String.valueOf(t.id + 65535)).equalsIgnoreCase(code) || Wire.md5(String.valueOf(t.id)).equalsIgnoreCase(code)
					|| Wire.md5(t.name).equalsIgnoreCase(code))
				sb.append(teams.teamXml(t, a.id));
		}
		WebService.send(ex, 200, sb.append("</teams>").toString(), Wire.GB2312);
	}

	/** ac, key=md5(account + md5 password), type=t, mkey=md5(unreadKey) -> the team messages kept for the account (GB2312 JSON array). */
	private void unread(HttpExchange ex) throws IOException {
		Map<String, String> p = WebService.params(ex);
		Account a = teams.store.find(p.getOrDefault("ac", ""));
		String key = p.getOrDefault("key", "");
		boolean ok = a != null && Wire.md5(unreadKey).equalsIgnoreCase(p.get("mkey"))
				&& (Wire.md5(a.account + a.md5).equalsIgnoreCase(key) || Wire.md5(a.account + a.md5.toUpperCase()).equalsIgnoreCase(key));
		if (!ok) {
			WebService.send(ex, 403, "", StandardCharsets.UTF_8);
			return;
		}
		WebService.send(ex, 200, "t".equals(p.get("type")) ? teams.takePending(a.id) : "[]", Wire.GB2312);
	}

	/** teamid, id=the sender's local id, ac -> the server id when the message came, else NG (TeamChatManager resends). */
	private void confirm(HttpExchange ex, Map<String, String> p) throws IOException {
		Account a = teams.store.find(p.getOrDefault("ac", ""));
		Teams.Msg m = a == null ? null : teams.find(a.id, num(p.get("teamid")), num(p.get("id")));
		WebService.send(ex, 200, m == null ? "NG" : String.valueOf(m.id), StandardCharsets.UTF_8);
	}

	private Account caller(Map<String, String> p, String key) {
		Account a = teams.store.find(p.getOrDefault("ac", ""));
		return a != null && Wire.md5(key).equalsIgnoreCase(p.get("mkey")) ? a : null;
	}

	private static List<Integer> ids(String csv) {
		List<Integer> list = new ArrayList<>();
		for (String s : csv.split(",")) {
			int n = num(s);
			if (n > 0 && !list.contains(n)) list.add(n);
		}
		return list;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
