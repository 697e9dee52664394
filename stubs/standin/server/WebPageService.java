// Stand-in for the maker's web site (not the vendor's pages): plain placeholder pages for the web pages the
// app opens (AppConfig walletPagePath, mallPath, yunworkPath, ... as /pages/<name>.html) and the web app's
// hot update (jsapi.core.WebBrowserActivity: Urls.url = /webapp/ver.txt, the version; Urls.host =
// /webapp/webapp.zip, the web app of that version: index.html and ver.txt).
// The change pages (MyUserInfoActivity: changeNickname, changeSign) offer a form with the field nickname or sign. It
// goes to /pages/local/<name>.html (under Urls.title, so the browser gives that page the full bridge), whose script
// asks the app's apptoken, posts the value back with it as header authorize (AppToken) and, once it is stored in
// the account (realname, sign), tells the app through the bridge: postmessage module myinfo, event the page's name
// in lower case, object {<field>: value}.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class WebPageService {
	private final Store store;
	private final String webAppVersion;

	/** webAppVersion: the web app version the server offers, four parts ("1.0.0.0"). */
	WebPageService(Store store, String webAppVersion) {
		this.store = store;
		this.webAppVersion = webAppVersion;
	}

	void register(HttpServer http) {
		http.createContext("/pages/", this::page);
		http.createContext("/pages/local/", this::change);
		http.createContext("/webapp/ver.txt", ex -> WebService.send(ex, 200, webAppVersion, StandardCharsets.UTF_8));
		http.createContext("/webapp/webapp.zip", this::zip);
	}

	/** /pages/<name>.html -> a placeholder page named <name>. */
	private void page(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/pages/".length());
		if (!name.matches("[A-Za-z0-9_]+\\.html")) {
			WebService.send(ex, 404, "", StandardCharsets.UTF_8);
			return;
		}
		name = name.substring(0, name.length() - ".html".length());
		String field = field(name);
		html(ex, 200, placeholder(name, name, field == null ? "" : "<form action=\"local/" + name + ".html\"><input name=\"" + field
				+ "\"><button>保存</button></form>"));
	}

	/** The form field of a change page, null for other pages. */
	private static String field(String name) {
		return name.equals("changeNickname") ? "nickname" : name.equals("changeSign") ? "sign" : null;
	}

	/** /pages/local/<change page>.html: GET ?<field>=value -> the page that saves it; POST <field>=value -> stored. */
	private void change(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/pages/local/".length()).replace(".html", "");
		String field = field(name);
		if (field == null) {
			WebService.send(ex, 404, "", StandardCharsets.UTF_8);
		} else if (ex.getRequestMethod().equals("GET")) {
			html(ex, 200, placeholder(name, "正在保存…", "<script>var f=new URLSearchParams(location.search);"
					+ "window.XYJSBridge={callback:function(id,err,token){if(id=='token')fetch(location.pathname,{method:'POST',"
					+ "headers:{authorize:token},body:f}).then(function(r){if(r.ok)XYJSBridgeANDROID.call('postmessage',JSON.stringify("
					+ "[{module:'myinfo',event:'" + name.toLowerCase() + "',object:{" + field + ":f.get('" + field + "')}}]),'saved');});}};"
					+ "XYJSBridgeANDROID.call('apptoken','[]','token');</script>"));
		} else {
			Account a = AppToken.check(store, ex.getRequestHeaders().getFirst("authorize"));
			String value = WebService.params(ex).get(field);
			if (a == null || value == null) {
				WebService.send(ex, 403, "", StandardCharsets.UTF_8);
				return;
			}
			if (field.equals("sign")) a.sign = value;
			else a.realname = value;
			WebService.send(ex, 200, "OK", StandardCharsets.UTF_8);
		}
	}

	private void zip(HttpExchange ex) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write(placeholder("index", "web app " + webAppVersion, "").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("ver.txt"));
			zip.write(webAppVersion.getBytes(StandardCharsets.UTF_8));
		}
		byte[] b = bytes.toByteArray();
		ex.getResponseHeaders().set("Content-Type", "application/zip");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	/** extra: HTML after the text. */
	private static String placeholder(String title, String text, String extra) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Wire.esc(title) + "</title></head><body><h1>"
				+ Wire.esc(title) + "</h1><p>" + Wire.esc(text) + "</p>" + extra + "</body></html>";
	}

	static void html(HttpExchange ex, int status, String page) throws IOException {
		byte[] b = page.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
