// Stand-in for ksoap2's org.ksoap2.transport.HttpTransportSE (ksoap2 is not served here).
// A small SOAP 1.1 client: call() POSTs the envelope (text/xml; charset=utf-8, SOAPAction header) with
// HttpURLConnection and parses the reply with the platform DOM parser. The first element in the reply's
// Body becomes envelope.bodyIn, a SoapObject whose properties are the text of its child elements
// (e.g. <P3004Response><P3004Result>text</P3004Result></P3004Response> gives getProperty("P3004Result") = "text").
// A soap Fault or an HTTP error status throws IOException.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		byte[] request = envelope.toXml().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", soapAction);
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();
			int status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			Element body = null;
			if (in != null) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setNamespaceAware(true);
					Document doc = factory.newDocumentBuilder().parse(in);
					body = firstChild(doc.getDocumentElement(), "Body");
				} catch (Exception e) {
					if (status < 400) {
						throw new IOException("bad SOAP response: " + e);
					}
				} finally {
					in.close();
				}
			}
			Element result = body == null ? null : firstChild(body, null);
			if (result != null && "Fault".equals(result.getLocalName())) {
				Element fault = firstChild(result, "faultstring");
				// A fault is thrown as a plain IOException here; ksoap2 has its own SoapFault type
				// for it.
				throw new IOException("SOAP fault: " + (fault == null ? result.getTextContent() : fault.getTextContent()));
			}
			if (status >= 400) {
				throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
			}
			if (result == null) {
				throw new IOException("SOAP response has no Body");
			}
			SoapObject bodyIn = new SoapObject(result.getNamespaceURI(), result.getLocalName());
			for (Node n = result.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					// Values are plain Strings, even for nested elements, unlike ksoap2, which
					// gives SoapPrimitive or nested SoapObject values.
					bodyIn.addProperty(n.getLocalName(), n.getTextContent());
				}
			}
			envelope.bodyIn = bodyIn;
		} finally {
			conn.disconnect();
		}
	}

	/** The first child element with the given local name, or the first child element when name is null. */
	private static Element firstChild(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}
}
