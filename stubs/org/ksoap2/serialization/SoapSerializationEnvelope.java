// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 is not served here).
// Holds the request (bodyOut) and the parsed response (bodyIn) of a SOAP 1.1 call made by
// org.ksoap2.transport.HttpTransportSE, and writes the request envelope.
package org.ksoap2.serialization;

import java.util.Map;

public class SoapSerializationEnvelope {
	public static final int VER11 = 110;

	public Object bodyOut;
	public Object bodyIn;
	/** .NET style: the method element declares its namespace as the default one, so the parameters are in it too. */
	public boolean dotNet;

	/**
	 * version is ignored and a SOAP 1.1 envelope is always written, unlike ksoap2, which follows
	 * the given version.
	 */
	public SoapSerializationEnvelope(int version) {
	}

	/** The first property of the response, or null when there is none. */
	public Object getResponse() {
		if (!(bodyIn instanceof SoapObject) || ((SoapObject) bodyIn).properties.isEmpty()) {
			return null;
		}
		return ((SoapObject) bodyIn).properties.values().iterator().next();
	}

	/** The request envelope as XML text. Used by HttpTransportSE. */
	public String toXml() {
		SoapObject rpc = (SoapObject) bodyOut;
		String tag = dotNet ? rpc.name : "n0:" + rpc.name;
		StringBuilder sb = new StringBuilder("<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body><");
		sb.append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(rpc.namespace)).append("\">");
		for (Map.Entry<String, Object> p : rpc.properties.entrySet()) {
			sb.append('<').append(p.getKey()).append('>');
			if (p.getValue() != null) {
				sb.append(escape(p.getValue().toString()));
			}
			sb.append("</").append(p.getKey()).append('>');
		}
		return sb.append("</").append(tag).append("></v:Body></v:Envelope>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
