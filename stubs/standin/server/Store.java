// Stand-in for the app's backend (not the vendor's server): the in-memory state all services share.
// Accounts come from the accounts file; friend groups and device tokens are made by the app's own calls.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

class Store {
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	/** account id -> group id -> friend ids (UserModule.parseFriendGroups). */
	private final Map<Integer, TreeMap<Integer, LinkedHashSet<Integer>>> groups = new HashMap<>();
	private final Map<String, String> deviceTokens = new HashMap<>();
	/** account -> ids of the push messages it acknowledged at /updatePush. */
	private final Map<String, java.util.List<String>> pushAcks = new HashMap<>();

	/** Adds every account named by a key "<account>.password" in p. */
	synchronized void add(Properties p) {
		for (String key : p.stringPropertyNames()) {
			if (key.endsWith(".password")) {
				Account a = new Account(key.substring(0, key.length() - ".password".length()), p);
				accounts.put(a.account, a);
			}
		}
	}

	/** The account by its name or its mobile number (MessageStore.updateCurrentUser accepts both). */
	synchronized Account find(String name) {
		Account a = accounts.get(name);
		if (a == null) {
			for (Account b : accounts.values()) {
				if (!b.mobile.isEmpty() && b.mobile.equals(name)) a = b;
			}
		}
		return a;
	}

	synchronized Account byId(int id) {
		for (Account a : accounts.values()) {
			if (a.id == id) return a;
		}
		return null;
	}

	/** The account when md5 is md5(its password), else null. */
	Account check(String name, String md5) {
		Account a = find(name);
		return a != null && a.md5.equalsIgnoreCase(md5) ? a : null;
	}

	/** Accounts whose name or mobile equals the keyword, or whose real name contains it. */
	synchronized List<Account> search(String keyword) {
		List<Account> list = new ArrayList<>();
		for (Account a : accounts.values()) {
			if (!keyword.isEmpty() && (a.account.equals(keyword) || a.mobile.equals(keyword) || a.realname.contains(keyword)))
				list.add(a);
		}
		return list;
	}

	/** Snapshot of the owner's groups; a new account has one empty group 0 (friends). */
	synchronized Map<Integer, List<Account>> groups(Account owner) {
		Map<Integer, List<Account>> copy = new LinkedHashMap<>();
		for (Map.Entry<Integer, LinkedHashSet<Integer>> g : groupsOf(owner).entrySet()) {
			List<Account> users = new ArrayList<>();
			for (int id : g.getValue()) users.add(byId(id));
			copy.put(g.getKey(), users);
		}
		return copy;
	}

	/** Puts the friend into the group, out of any other. */
	synchronized void moveFriend(Account owner, int friendId, int group) {
		removeFriend(owner, friendId);
		groupsOf(owner).computeIfAbsent(group, k -> new LinkedHashSet<>()).add(friendId);
	}

	synchronized void removeFriend(Account owner, int friendId) {
		for (LinkedHashSet<Integer> g : groupsOf(owner).values()) g.remove(friendId);
	}

	private TreeMap<Integer, LinkedHashSet<Integer>> groupsOf(Account owner) {
		return groups.computeIfAbsent(owner.id, k -> {
			TreeMap<Integer, LinkedHashSet<Integer>> m = new TreeMap<>();
			m.put(0, new LinkedHashSet<>());
			return m;
		});
	}

	synchronized void setDeviceToken(String account, String token) {
		deviceTokens.put(account, token);
	}

	synchronized String deviceToken(String account) {
		return deviceTokens.get(account);
	}

	synchronized void addPushAck(String account, String id) {
		pushAcks.computeIfAbsent(account, k -> new java.util.ArrayList<>()).add(id);
	}

	synchronized java.util.List<String> pushAcks(String account) {
		return new java.util.ArrayList<>(pushAcks.getOrDefault(account, java.util.Collections.emptyList()));
	}
}
