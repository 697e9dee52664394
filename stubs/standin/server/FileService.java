// Stand-in for the app's backend (not the vendor's server): the chat's files, in memory, written from the client
// (com.obvovik.tt.async.ServerRequests.UploadFileThread, the chat adapters' downloads, AvatarPreviewActivity).
// POST /upload: multipart (Source=APP, Token (AppToken), RequestData, RequestBinData = the file) -> {"ResponseData":"<path>"},
// GB2312; GET /files/<path> serves it (AppConfig.chatUploadUrl = http://host/files/). The client asks thumbnails as
// the path with "s" before the extension: served with the file's own bytes.
// SOAP P3009 (avatar upload: ACCOUNTNO, IMGBASE64, [TYPE=1 for a team]) keeps the image, makes it the account's icon
// (not a team's) and answers its <URL>.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class FileService {
	private final Store store;
	private final Map<String, byte[]> files = new HashMap<>();
	private int next = 1;

	FileService(Store store) {
		this.store = store;
	}

	void register(HttpServer http) {
		http.createContext("/upload", this::upload);
		http.createContext("/files/", this::download);
	}

	/** P3009 of SoapService: the <Body> of the request -> inner XML of the answer's Body, null when refused. */
	String avatar(Element body) {
		String owner = child(body, "ACCOUNTNO");
		boolean team = "1".equals(child(body, "TYPE"));
		if (owner.isEmpty() || !team && store.find(owner) == null) return null;
		byte[] image;
		try {
			image = Base64.getMimeDecoder().decode(child(body, "IMGBASE64"));
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (image.length == 0) return null;
		String path = keep((team ? "team/" : "avatar/") + owner, "avatar.png", image);
		if (!team) store.find(owner).icon = baseUrl + path;
		return "<URL>" + Wire.esc(baseUrl + path) + "</URL>";
	}

	/** http://host:port/files/ of the running server; set by StandInServer once the port is known. */
	String baseUrl = "";

	private synchronized String keep(String folder, String name, byte[] data) {
		String clean = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (clean.isEmpty() || clean.startsWith(".")) clean = "file" + clean;
		String path = folder + "/" + (next++) + "/" + clean;
		files.put(path, data);
		return path;
	}

	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, byte[]> parts = new HashMap<>();
		Map<String, String> names = new HashMap<>();
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b >= 0) multipart(body, type.substring(b + 9).replace("\"", "").split(";")[0].trim(), parts, names);
		byte[] data = parts.get("RequestBinData");
		if (data == null || !"APP".equals(str(parts.get("Source"))) || AppToken.check(store, str(parts.get("Token"))) == null) {
			WebService.send(ex, 400, "", StandardCharsets.UTF_8);
			return;
		}
		String name = names.getOrDefault("RequestBinData", "file");
		String path = keep("chat", name, data);
		WebService.send(ex, 200, "{\"ResponseData\":\"" + path + "\"}", Wire.GB2312);
	}

	private void download(HttpExchange ex) throws IOException {
		String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), StandardCharsets.UTF_8);
		byte[] data;
		synchronized (this) {
			data = files.get(path);
			if (data == null) {
				// a thumbnail: "s" before the extension
				int dot = path.lastIndexOf('.');
				if (dot > 0 && path.charAt(dot - 1) == 's') data = files.get(path.substring(0, dot - 1) + path.substring(dot));
			}
		}
		if (data == null) {
			WebService.send(ex, 404, "", StandardCharsets.UTF_8);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	/** Splits a multipart/form-data body into its parts (by field name) and their file names. */
	private static void multipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> names) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int nextPos = indexOf(body, delim, start);
			if (headEnd < 0 || nextPos < 0) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataStart = headEnd + 4, dataEnd = nextPos - 2; // CRLF before the delimiter
			String field = attr(head, "name");
			if (field != null && dataEnd >= dataStart) {
				byte[] data = new byte[dataEnd - dataStart];
				System.arraycopy(body, dataStart, data, 0, data.length);
				parts.put(field, data);
				String file = attr(head, "filename");
				if (file != null) names.put(field, file);
			}
			pos = nextPos;
		}
	}

	private static String attr(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) i = head.indexOf(";" + key + "=\"");
		if (i < 0) return null;
		int s = i + key.length() + 3;
		int e = head.indexOf('"', s);
		return e < 0 ? null : head.substring(s, e);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static String str(byte[] b) {
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	private static String child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName()))
				return n.getTextContent().trim();
		return "";
	}
}
