// Stand-in for the maker's web site (not the vendor's pages): plain placeholder pages for the web pages the
// app opens (AppConfig walletPagePath, mallPath, yunworkPath, ... as /pages/<name>.html) and the web app's
// hot update (jsapi.core.WebBrowserActivity: Urls.url = /webapp/ver.txt, the version; Urls.host =
// /webapp/webapp.zip, the web app of that version: index.html and ver.txt).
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
	private final String webAppVersion;

	/** webAppVersion: the web app version the server offers, four parts ("1.0.0.0"). */
	WebPageService(String webAppVersion) {
		this.webAppVersion = webAppVersion;
	}

	void register(HttpServer http) {
		http.createContext("/pages/", this::page);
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
		html(ex, 200, placeholder(name, name));
	}

	private void zip(HttpExchange ex) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write(placeholder("index", "web app " + webAppVersion).getBytes(StandardCharsets.UTF_8));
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

	private static String placeholder(String title, String text) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Wire.esc(title) + "</title></head><body><h1>"
				+ Wire.esc(title) + "</h1><p>" + Wire.esc(text) + "</p></body></html>";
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
