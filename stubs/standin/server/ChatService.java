// Stand-in for the app's backend (not the vendor's server): the one-to-one chat service, written from the client
// (com.obvovik.tt.async.ChatConnection, tt.model.ChatPacket/ChatMessage/TextPacket2, MessageStore.parseChatMessages,
// ServerRequests.ConfirmMessageServerIdThread / UserLoadThread / FetchHistoryMessageThread). State in memory.
// TCP: verify (header, msgTag, code = client version) -> "OK"; download (code 102) -> the waiting <messages>;
// send (code 200, header + message) -> <msgok>, relayed to the receiver's socket or kept waiting; read receipt
// (code 201) -> marks the messages read; heartbeat (hbtTag) -> echoed; a second login of an account sends
// <online> to the first session. Every answer is one write: GB2312 text, or the echoed header, then byte 3.
// HTTP: the one-to-one part of ConfirmService's /confirm (delivery check), /recent (the messages waiting for an account, <messages>).
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ChatService extends TcpService {
	static final int VERIFY = 100, DOWNLOAD = 102, SEND = 200, READ = 201, HEARTBEAT = 999;
	/** tt.model.AppConfig.bufferSize: the content field of a packed message. */
	static final int BUFFER_SIZE = 1024;
	/** TextPacket2: dealFlag int32 + dealId[50] + dealUrl[200] + extraValue[50]. */
	static final int DEAL_SIZE = 4 + 50 + 200 + 50;
	/** ChatMessage: ownerId, receiverId, msgType (int32 each), incoming, read, deleted (1 byte each), content, deal, msgSeqNo. */
	static final int BODY_SIZE = 15 + BUFFER_SIZE + DEAL_SIZE + 4;

	/** One message as the server keeps it. */
	static final class Msg {
		int id, from, to, type, time, clientId, dealFlag;
		String content, dealId, dealUrl;
		boolean delivered, read;
	}

	/** One verified socket. */
	final class Session {
		final OutputStream out;
		Account account;
		boolean downloaded;

		Session(OutputStream out) {
			this.out = out;
		}

		/** One frame in one write; false when the socket is gone. */
		synchronized boolean send(byte[] frame) {
			try {
				out.write(frame);
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}

	private final Store store;
	private final String msgTag, hbtTag;
	private final List<Msg> messages = new ArrayList<>();
	private final Map<Integer, Session> online = new HashMap<>();
	private int nextId = 1;

	ChatService(String host, int port, Store store, String msgTag, String hbtTag) throws IOException {
		super(host, port);
		this.store = store;
		this.msgTag = msgTag;
		this.hbtTag = hbtTag;
	}

	void register(HttpServer http) {
		http.createContext("/recent", this::recent);
	}

	@Override
	void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		Session session = new Session(s.getOutputStream());
		try {
			while (true) {
				byte[] head = new byte[Wire.HEADER_SIZE];
				in.readFully(head);
				Wire.Header h = Wire.Header.read(new DataInputStream(new java.io.ByteArrayInputStream(head)));
				byte[] body = null;
				if (h.tag.equals(msgTag) && (h.code == SEND || h.code == READ)) {
					body = new byte[BODY_SIZE];
					in.readFully(body);
				}
				if (h.tag.equals(hbtTag)) {
					session.send(frame(head));
					continue;
				}
				if (!h.tag.equals(msgTag)) return;
				Account me = store.check(h.sender, h.receiver);
				if (me == null) {
					session.send(text("NG"));
					continue;
				}
				if (h.code == DOWNLOAD) {
					download(session, me);
				} else if (h.code == SEND) {
					if (session.account != null) receive(session, me, body);
				} else if (h.code == READ) {
					if (session.account != null) markRead(me, body);
				} else {
					verify(session, me);
				}
			}
		} finally {
			synchronized (this) {
				if (session.account != null && online.get(session.account.id) == session) online.remove(session.account.id);
			}
		}
	}

	/** Logs the session in; an older session of the account hears <online> with status 1. */
	private void verify(Session session, Account me) {
		Session old;
		synchronized (this) {
			session.account = me;
			old = online.put(me.id, session);
		}
		session.send(text("OK"));
		if (old != null && old != session) {
			old.send(text("<online userid=\"" + me.id + "\" onlinestatus=\"1\" account=\"" + Wire.esc(me.account) + "\"/>"));
		}
	}

	/** The waiting messages of the account, now delivered; then live messages go to this socket. */
	private void download(Session session, Account me) {
		List<Msg> list = new ArrayList<>();
		synchronized (this) {
			if (session.account == null) return;
			for (Msg m : messages) {
				if (m.to == me.id && !m.delivered) list.add(m);
			}
			session.downloaded = true;
		}
		if (session.send(text(messagesXml(list)))) {
			synchronized (this) {
				for (Msg m : list) m.delivered = true;
			}
		}
	}

	/** A message from me: kept (once per client row id), acknowledged, relayed to the receiver if online. */
	private void receive(Session session, Account me, byte[] b) {
		Msg m = new Msg();
		m.from = me.id;
		m.to = Wire.leInt(b, 0);
		m.type = Wire.leInt(b, 8);
		m.content = gb(b, 15, BUFFER_SIZE);
		int deal = 15 + BUFFER_SIZE;
		m.dealFlag = Wire.leInt(b, deal);
		m.dealId = Wire.text(b, deal + 4, 50);
		m.dealUrl = Wire.text(b, deal + 54, 200);
		m.clientId = Wire.leInt(b, deal + DEAL_SIZE);
		Session target;
		Msg kept;
		synchronized (this) {
			kept = find(m.from, m.to, m.clientId, m.type);
			if (kept == null || !kept.content.equals(m.content)) {
				if (store.byId(m.to) == null) return;
				m.id = nextId++;
				m.time = (int) (System.currentTimeMillis() / 1000);
				messages.add(m);
				kept = m;
			}
			target = kept.delivered ? null : online.get(kept.to);
			if (target != null && !target.downloaded) target = null;
		}
		session.send(text("<msgok id=\"" + kept.to + "\"><msg id=\"" + kept.id + "\" encryptflag=\"0\" fid=\"" + kept.to
				+ "\" msgtype=\"" + kept.type + "\" posttime=\"" + kept.time + "\" clientid=\"" + kept.clientId + "\"/></msgok>"));
		if (target != null && target.send(text(messagesXml(java.util.Collections.singletonList(kept))))) {
			synchronized (this) {
				kept.delivered = true;
			}
		}
	}

	/** Read receipt: content "id[,id...]" of messages the peer (ownerId) sent me. */
	private synchronized void markRead(Account me, byte[] b) {
		int peer = Wire.leInt(b, 0);
		for (String id : gb(b, 15, BUFFER_SIZE).split(",")) {
			for (Msg m : messages) {
				if (m.to == me.id && m.from == peer && String.valueOf(m.id).equals(id.trim())) m.read = true;
			}
		}
	}

	private Msg find(int from, int to, int clientId, int type) {
		for (Msg m : messages) {
			if (m.from == from && m.to == to && m.clientId == clientId && m.type == type) return m;
		}
		return null;
	}

	/** ConfirmService.chat: GET ?tid=PEER&type=T&id=CLIENT_ROW_ID&time=&ac=ACCOUNT&sb=1 -> the server id, or NG when the server has not got it. */
	void confirm(HttpExchange ex, Map<String, String> p) throws IOException {
		Account a = store.find(p.getOrDefault("ac", ""));
		Msg m = null;
		try {
			synchronized (this) {
				if (a != null) m = find(a.id, Integer.parseInt(p.get("tid")), Integer.parseInt(p.get("id")), Integer.parseInt(p.get("type")));
			}
		} catch (RuntimeException e) {
			// a missing or non-numeric field: not found
		}
		WebService.send(ex, 200, m == null ? "NG" : String.valueOf(m.id), StandardCharsets.UTF_8);
	}

	/**
	 * POST id=ACCOUNT[&code=md5(password)]: the messages waiting for the account, GB2312. With the code (the chat
	 * connection's reload, which stores them) they count as delivered; without it (the history on first use) they stay.
	 */
	private void recent(HttpExchange ex) throws IOException {
		Map<String, String> p = WebService.params(ex);
		Account a = store.find(p.getOrDefault("id", ""));
		if (a == null) {
			WebService.send(ex, 200, "<messages></messages>", Wire.GB2312);
			return;
		}
		boolean take = a.md5.equalsIgnoreCase(p.getOrDefault("code", ""));
		List<Msg> list = new ArrayList<>();
		synchronized (this) {
			for (Msg m : messages) {
				if (m.to == a.id && !m.delivered) {
					list.add(m);
					if (take) m.delivered = true;
				}
			}
		}
		WebService.send(ex, 200, messagesXml(list), Wire.GB2312);
	}

	/** MessageStore.parseChatMessages: content HTML-escaped inside the XML text. */
	private static String messagesXml(List<Msg> list) {
		StringBuilder sb = new StringBuilder("<messages>");
		for (Msg m : list) {
			sb.append("<msg id=\"").append(m.id).append("\" encryptflag=\"0\" fid=\"").append(m.from).append("\" msgtype=\"")
					.append(m.type).append("\" posttime=\"").append(m.time).append("\" clientid=\"").append(m.clientId)
					.append("\" dealflag=\"").append(m.dealFlag).append("\"><content>").append(Wire.esc(html(m.content)))
					.append("</content>");
			if (!m.dealId.isEmpty()) sb.append("<dealid>").append(Wire.esc(m.dealId)).append("</dealid>");
			if (!m.dealUrl.isEmpty()) sb.append("<dealurl>").append(Wire.esc(m.dealUrl)).append("</dealurl>");
			sb.append("</msg>");
		}
		return sb.append("</messages>").toString();
	}

	/** The escapes AppUtils.unescapeHtml undoes. */
	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String gb(byte[] b, int off, int len) {
		int end = off;
		while (end < off + len && b[end] != 0) end++;
		return new String(b, off, end - off, Wire.GB2312);
	}

	private static byte[] text(String s) {
		return frame(s.getBytes(Wire.GB2312));
	}

	private static byte[] frame(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(b, 0, b.length);
		out.write(3);
		return out.toByteArray();
	}
}
