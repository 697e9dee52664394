// Stand-in for the app's backend (not the vendor's server): one account as the server keeps it.
// Its XML form answers UserModule (USERDATA_DOWN/GET, FRIENDDATA_DOWN, read by MessageStore.updateCurrentUser,
// MessageStore.parseUserXml, UserModule.parseFriendGroups) and ServerRequests.AddContactThread (AddFriendsSearchActivity.parseUsers).
package standin.server;

import java.util.Properties;

class Account {
	final String account, password, md5;
	final int id;
	final String mobile, mail, surname, givename, companyName, kind;
	/** Set by the change pages (WebPageService) and the avatar upload (FileService) too. */
	volatile String realname, sign, icon;
	final int sex, isreal, companyId;

	/** Reads the fields "<account>.<key>" of p: password and id are required, the others optional. */
	Account(String account, Properties p) {
		this.account = account;
		password = get(p, "password");
		md5 = Wire.md5(password);
		id = Integer.parseInt(get(p, "id"));
		realname = get(p, "realname");
		mobile = get(p, "mobile");
		sign = get(p, "sign");
		mail = get(p, "mail");
		icon = get(p, "icon");
		surname = get(p, "surname");
		givename = get(p, "givename");
		companyName = get(p, "companyName");
		kind = get(p, "kind").isEmpty() ? "normal" : get(p, "kind");
		sex = num(get(p, "sex"));
		isreal = num(get(p, "isreal"));
		companyId = num(get(p, "companyId"));
	}

	private String get(Properties p, String key) {
		return p.getProperty(account + "." + key, "").trim();
	}

	private static int num(String s) {
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	/** One element, all user attributes the client reads. */
	String toXml() {
		return "<user id=\"" + id + "\" account=\"" + Wire.esc(account) + "\" realname=\"" + Wire.esc(realname)
				+ "\" usertype=\"" + Wire.esc(kind) + "\" icon=\"" + Wire.esc(icon) + "\" sign=\"" + Wire.esc(sign)
				+ "\" mail=\"" + Wire.esc(mail) + "\" mobile=\"" + Wire.esc(mobile) + "\" isreal=\"" + isreal
				+ "\" sex=\"" + sex + "\" surname=\"" + Wire.esc(surname) + "\" givename=\"" + Wire.esc(givename) + "\"/>";
	}
}
