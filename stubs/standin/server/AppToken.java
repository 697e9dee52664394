// Stand-in for the app's backend (not the vendor's server): the Token form field of the app's JSON-style HTTP calls.
// The client (jsapi.core.JsBridgeHandlers.getCureToken) sends "<account>|md5(<account> + <md5 password> + <web content> +
// <start of the current minute in epoch seconds>)"; the web content is "" unless the app's settings give one.
package standin.server;

final class AppToken {
	/** The app's web.content (server setting webContent). */
	static String webContent = "";

	private AppToken() {
	}

	/** The account the token names when its digest fits this or the neighbouring minute, else null. */
	static Account check(Store store, String token) {
		if (token == null || token.indexOf('|') <= 0) return null;
		Account a = store.find(token.substring(0, token.indexOf('|')));
		if (a == null) return null;
		String digest = token.substring(token.indexOf('|') + 1);
		long minute = System.currentTimeMillis() / 1000 / 60 * 60;
		for (long m = minute - 60; m <= minute + 60; m += 60) {
			for (String pw : new String[] { a.md5, a.md5.toUpperCase() }) {
				if (Wire.md5(a.account + pw + webContent + m).equalsIgnoreCase(digest)) return a;
			}
		}
		return null;
	}
}
