// Stand-in for the app's backend (not the vendor's server): red packets and the pay page that makes them.
// The pay page (AppConfig.sendRedPacketPath, opened by RedpacketsPersendActivity, LuckRedPacketFragment and
// AverageRedPacketFragment) stands in for the billing service: it answers "unpaid" unless a test has set
// paymentMade. A paid page makes the packet and hands its number to the app the way the web app does
// (postmessage module "redpackage", event "success"). SOAP P3011 (ServerRequests.OpenRedPacketThread) claims
// a share, P3012 (ServerRequests.DownloadRedPacketThread, UserRedPacketDetailsActivity.parseRedPacket) tells
// the packet with its claims. Luck packets are split into random shares that add up to the total, average
// packets into equal shares.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RedPacketService {
	/** The billing stand-in's answer: false = every payment is unpaid. Only tests set it. */
	public static volatile boolean paymentMade = false;

	/** tt.model.SendType values: the "typ" of the pay page and P3012's TYP. */
	static final int PERSON = 1, LUCK = 2, AVERAGE = 3;
	/** Most a packet may hold in all, in cents (the app's 200 yuan). */
	static final long MAX_TOTAL = 20000;

	private static class Claim {
		String account;
		long date, cents;
	}

	private static class Packet {
		String number, title, sender;
		int type, count, toUserId;
		long total;
		long[] shares;
		final List<Claim> claims = new ArrayList<>();
	}

	private final Store store;
	private final String webContent;
	private final Map<String, Packet> packets = new HashMap<>();
	private final Random random = new Random();
	private long nextNumber = 1;

	/** webContent: the apptoken secret (the app's web.content), used to check the page's authorize header. */
	RedPacketService(Store store, String webContent) {
		this.store = store;
		this.webContent = webContent;
	}

	void register(HttpServer http, SoapService soap) {
		http.createContext("/pages/sendRedPacket.html", this::payPage);
		soap.add("P3011", this::open);
		soap.add("P3012", this::details);
	}

	/**
	 * GET ?typ=&title=&amt=&count=[&touserid=] with header authorize "account|md5(account + md5(password) +
	 * webContent + minute)" (JsBridgeHandlers.getCureToken, the page's apptoken). amt is the total (person, luck)
	 * or each share (average). 403 unknown payer, 400 bad packet, 402 unpaid, 200 paid: the packet number in
	 * <p id="packet" data-id data-type>. Without the header the page only runs the script that gets the apptoken
	 * and asks again with it (under Robolectric no script runs: a test asks with the header itself).
	 */
	private void payPage(HttpExchange ex) throws IOException {
		Map<String, String> p = WebService.params(ex);
		String authorize = ex.getRequestHeaders().getFirst("authorize");
		if (authorize == null) {
			// A page load carries no header: the page asks the app for its apptoken and asks again with it.
			page(ex, 200, "支付", "正在支付…", "<script>window.XYJSBridge={callback:function(id,err,token){"
					+ "fetch(location.href,{headers:{authorize:token}}).then(function(r){return r.text();}).then(function(t){"
					+ "document.body.innerHTML=t;var p=document.getElementById('packet');if(p)XYJSBridgeANDROID.call('postmessage',"
					+ "JSON.stringify([{module:'redpackage',event:'success',object:{id:p.dataset.id,type:p.dataset.type}}]),'pay');});}};"
					+ "XYJSBridgeANDROID.call('apptoken','[]','token');</script>");
			return;
		}
		Account payer = payer(authorize);
		if (payer == null) {
			page(ex, 403, "未登录", "请先登录后再发红包。", "");
			return;
		}
		Packet packet = new Packet();
		try {
			packet.type = Integer.parseInt(p.getOrDefault("typ", ""));
			packet.count = Integer.parseInt(p.getOrDefault("count", ""));
			long amount = new BigDecimal(p.getOrDefault("amt", "")).movePointRight(2).longValueExact();
			packet.total = packet.type == AVERAGE ? amount * packet.count : amount;
			if (packet.type == PERSON) packet.toUserId = Integer.parseInt(p.getOrDefault("touserid", ""));
		} catch (NumberFormatException | ArithmeticException e) {
			page(ex, 400, "参数错误", "红包参数不对。", "");
			return;
		}
		if (packet.type < PERSON || packet.type > AVERAGE || packet.count < 1 || (packet.type == PERSON && packet.count != 1)
				|| packet.total <= 0 || packet.total > MAX_TOTAL || packet.total < packet.count) {
			page(ex, 400, "参数错误", "红包金额或个数不对。", "");
			return;
		}
		if (!paymentMade) {
			page(ex, 402, "未支付", "支付未完成，红包没有发出。", "");
			return;
		}
		packet.sender = payer.account;
		packet.title = p.getOrDefault("title", "");
		packet.shares = split(packet);
		synchronized (this) {
			// not digits only: the app drops an all-digit <dealid> of a chat message (MessageStore)
			packet.number = String.format("RP%010d", nextNumber++);
			packets.put(packet.number, packet);
		}
		String object = "{\"id\":\"" + packet.number + "\",\"type\":\"" + packet.type + "\"}";
		page(ex, 200, "支付成功", "红包已发出。", "<p id=\"packet\" data-id=\"" + packet.number + "\" data-type=\"" + packet.type
				+ "\">" + packet.number + "</p><script>XYJSBridgeANDROID.call('postmessage', JSON.stringify([{module:'redpackage',"
				+ "event:'success',object:" + object + "}]), 'pay');</script>");
	}

	/** The account named by a valid authorize header of this minute or the one before, else null. */
	private Account payer(String authorize) {
		if (authorize == null || authorize.indexOf('|') < 0) return null;
		String name = authorize.substring(0, authorize.indexOf('|'));
		String sign = authorize.substring(authorize.indexOf('|') + 1);
		Account a = store.find(name);
		if (a == null) return null;
		long minute = System.currentTimeMillis() / 1000 / 60 * 60;
		for (long m = minute; m >= minute - 60; m -= 60) {
			if (Wire.md5(name + a.md5 + webContent + m).equalsIgnoreCase(sign)) return a;
		}
		return null;
	}

	/** The shares in cents, in the order they are claimed. */
	private long[] split(Packet packet) {
		long[] shares = new long[packet.count];
		if (packet.type != LUCK) {
			for (int i = 0; i < shares.length; i++) shares[i] = packet.total / packet.count;
			return shares;
		}
		long left = packet.total;
		for (int i = 0; i < shares.length - 1; i++) {
			int after = shares.length - 1 - i;
			// at least one cent, at most twice the average of what is left, leaving a cent for each after it
			long most = Math.min(left - after, Math.max(1, 2 * left / (after + 1)));
			shares[i] = 1 + (long) (random.nextDouble() * most);
			left -= shares[i];
		}
		shares[shares.length - 1] = left;
		return shares;
	}

	/** P3011: FPHM, USERID (the claimer's account) -> the share taken now; refused when none can be taken. */
	private synchronized String open(Element body) {
		Packet packet = packets.get(child(body, "FPHM"));
		Account claimer = store.find(child(body, "USERID"));
		if (packet == null || claimer == null) return null;
		if (packet.type == PERSON && claimer.id != packet.toUserId) return null;
		for (Claim c : packet.claims) {
			if (c.account.equals(claimer.account)) return null;
		}
		if (packet.claims.size() >= packet.count) return null;
		Claim claim = new Claim();
		claim.account = claimer.account;
		claim.date = System.currentTimeMillis() / 1000;
		claim.cents = packet.shares[packet.claims.size()];
		packet.claims.add(claim);
		return "<FPHM>" + packet.number + "</FPHM><AMT>" + money(claim.cents) + "</AMT>";
	}

	/** P3012: FPHM -> the packet, its claims and, once all are taken, the best luck (ISTOP 1). */
	private synchronized String details(Element body) {
		Packet packet = packets.get(child(body, "FPHM"));
		if (packet == null) return null;
		long taken = 0;
		Claim best = null;
		for (Claim c : packet.claims) {
			taken += c.cents;
			if (best == null || c.cents > best.cents) best = c;
		}
		boolean showBest = packet.type == LUCK && packet.claims.size() == packet.count;
		StringBuilder sb = new StringBuilder();
		sb.append("<FPHM>").append(packet.number).append("</FPHM><TITLE>").append(Wire.esc(packet.title)).append("</TITLE><AMT>")
				.append(money(packet.total)).append("</AMT><USERID>").append(Wire.esc(packet.sender)).append("</USERID><TYP>")
				.append(packet.type).append("</TYP><COUNT>").append(packet.count).append("</COUNT><YCSL>").append(packet.claims.size())
				.append("</YCSL><WCAMT>").append(money(packet.total - taken)).append("</WCAMT><list>");
		for (Claim c : packet.claims) {
			sb.append("<row><USERID>").append(Wire.esc(c.account)).append("</USERID><DATE>").append(c.date).append("</DATE><AMT>")
					.append(money(c.cents)).append("</AMT><ISTOP>").append(showBest && c == best ? 1 : 0).append("</ISTOP></row>");
		}
		return sb.append("</list>").toString();
	}

	private static String money(long cents) {
		return BigDecimal.valueOf(cents, 2).toPlainString();
	}

	private static String child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) return n.getTextContent().trim();
		return "";
	}

	private static void page(HttpExchange ex, int status, String title, String text, String extra) throws IOException {
		WebPageService.html(ex, status, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1><p>" + text + "</p>" + extra + "</body></html>");
	}
}
