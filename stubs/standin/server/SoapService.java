// Stand-in for the app's backend (not the vendor's server): the SOAP 1.1 (.NET style) service at /im.
// Answers com.obvovik.tt.async.ServerRequests.DownloadCompanyDataThread (P3004, read by MessageStore.parseCompanyInfo).
// Each method gets the <Body> of its xmlinfo document and returns the inner XML of the answer's <Body>.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SoapService {
	interface Method {
		/** Inner XML of the answer's Body, or null when the request is refused (RETCODE 9999). */
		String answer(Element body);
	}

	private final Map<String, Method> methods = new HashMap<>();
	private final Store store;
	private final String appKey;

	SoapService(Store store, String appKey) {
		this.store = store;
		this.appKey = appKey;
		methods.put("P3004", this::companyData);
	}

	/** Adds a method another service answers (FileService: P3009; RedPacketService: P3011, P3012). */
	void add(String name, Method m) {
		methods.put(name, m);
	}

	void register(HttpServer http) {
		http.createContext("/im", this::handle);
	}

	/** P3004: ACCOUNTNO -> COMPANYACCOUNTNO, COMPANYNAME of that account. */
	private String companyData(Element body) {
		Account a = store.find(child(body, "ACCOUNTNO"));
		if (a == null) return null;
		return "<COMPANYACCOUNTNO>" + a.companyId + "</COMPANYACCOUNTNO><COMPANYNAME>" + Wire.esc(a.companyName) + "</COMPANYNAME>";
	}

	private void handle(HttpExchange ex) throws IOException {
		String name, result;
		try {
			Element call = firstElement(parse(ex.getRequestBody().readAllBytes()).getElementsByTagNameNS("*", "Body").item(0));
			name = call.getLocalName();
			Method m = methods.get(name);
			if (m == null) {
				WebService.send(ex, 500, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
						+ "<faultcode>soap:Client</faultcode><faultstring>unknown method " + Wire.esc(name) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>",
						StandardCharsets.UTF_8);
				return;
			}
			Element data = parse(child(call, "xmlinfo").getBytes(StandardCharsets.UTF_8)).getDocumentElement();
			Element head = (Element) data.getElementsByTagName("Head").item(0);
			String body = Wire.md5(appKey + name).equalsIgnoreCase(child(head, "MACKEY"))
					? m.answer((Element) data.getElementsByTagName("Body").item(0)) : null;
			result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Data><Head><TRANFUNC>" + name + "</TRANFUNC><TRANDATE>" + new Date()
					+ "</TRANDATE><RETCODE>" + (body == null ? "9999" : "0000") + "</RETCODE><RETMSG>" + (body == null ? "refused" : "")
					+ "</RETMSG><MACKEY>" + Wire.md5(appKey + name) + "</MACKEY></Head><Body>" + (body == null ? "" : body) + "</Body></Data>";
		} catch (Exception e) {
			WebService.send(ex, 400, "", StandardCharsets.UTF_8);
			return;
		}
		WebService.send(ex, 200, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + name
				+ "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>" + Wire.esc(result) + "</" + name + "Result></" + name
				+ "Response></soap:Body></soap:Envelope>", StandardCharsets.UTF_8);
	}

	private static org.w3c.dom.Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE) return (Element) n;
		return null;
	}

	/** Text of the first child element with that local name, "" when absent. */
	private static String child(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) return n.getTextContent().trim();
		return "";
	}
}
