// Stand-in for the app's backend (not the vendor's server): the UDP team message path.
// Answers com.obvovik.tt.async.TeamChatManager.UdpSendThread: one datagram = HeaderPacket (tag tmsgTag, code 400 send
// or 401 read receipt) + ExtendedMessage (team id, sender uid, time, msgtype, read, deleted, content[B], local id,
// action, value[255]). Each datagram gets one reply {"tmsgok":{...}}, GB2312. A sent message is kept and relayed to
// the other members (Teams.relay).
package standin.server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

class TeamMessageService implements Runnable {
	static final int SEND = 400, READ = 401;
	/** ExtendedMessage without its content field: 4*4 + 1 + 1 + 4 + 4 + 255. */
	static final int FIXED_SIZE = 281;
	private final DatagramSocket socket;
	private final Teams teams;
	private final String tmsgTag;

	TeamMessageService(String host, int port, Teams teams, String tmsgTag) throws SocketException {
		socket = new DatagramSocket(new InetSocketAddress(host, port));
		this.teams = teams;
		this.tmsgTag = tmsgTag;
	}

	int port() {
		return socket.getLocalPort();
	}

	void start() {
		new Thread(this, getClass().getSimpleName()).start();
	}

	void stop() {
		socket.close();
	}

	@Override
	public void run() {
		byte[] buf = new byte[65536];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				String reply = handle(Arrays.copyOf(p.getData(), p.getLength()));
				if (reply != null) {
					byte[] r = reply.getBytes(Wire.GB2312);
					socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop(), or a reply that could not go out
			}
		}
	}

	private String handle(byte[] d) throws IOException {
		int contentSize = d.length - Wire.HEADER_SIZE - FIXED_SIZE;
		if (contentSize < 0) return null;
		Wire.Header h = Wire.Header.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(d)));
		int o = Wire.HEADER_SIZE;
		Teams.Msg m = new Teams.Msg();
		m.tid = Wire.leInt(d, o);
		int time = Wire.leInt(d, o + 8);
		m.type = Wire.leInt(d, o + 12);
		m.content = gb(d, o + 18, contentSize);
		m.client = Wire.leInt(d, o + 18 + contentSize);
		m.action = Wire.leInt(d, o + 22 + contentSize);
		m.value = gb(d, o + 26 + contentSize, 255);
		Account me = h.tag.equals(tmsgTag) ? teams.store.check(h.sender, h.receiver) : null;
		if (me == null) return ack(0, 0, m.tid, time, 0, m.type, m.action, m.value);
		m.uid = me.id;
		m.time = Teams.now();
		if (h.code == READ) {
			teams.markRead(me.id, m.tid, m.content);
			return ack(0, me.id, m.tid, time, 0, m.type, 0, "");
		}
		if (h.code != SEND) return ack(0, me.id, m.tid, time, 0, m.type, m.action, m.value);
		Teams.Team t = teams.get(m.tid);
		// A member sends; a quit notice comes after the member has left (removeuser first).
		boolean allowed;
		synchronized (teams) {
			allowed = t != null && (t.members.contains(me.id) || m.action == Teams.USER_QUIT);
		}
		if (!allowed) return ack(0, me.id, m.tid, time, m.client, m.type, m.action, m.value);
		teams.add(m);
		teams.relay(m);
		return ack(m.id, me.id, m.tid, m.time, m.client, m.type, m.action, m.value);
	}

	/** MessageStore.parseTeamAckJson: all keys but value must be numbers. */
	private static String ack(int id, int uid, int tid, int time, int client, int type, int action, String value) {
		return "{\"tmsgok\":{\"id\":\"" + id + "\",\"uid\":\"" + uid + "\",\"tid\":\"" + tid + "\",\"time\":\"" + time
				+ "\",\"client\":\"" + client + "\",\"type\":\"" + type + "\",\"action\":\"" + action + "\",\"value\":\""
				+ Teams.jsonText(value) + "\"}}";
	}

	/** A NUL-padded GB2312 field. */
	private static String gb(byte[] b, int off, int len) {
		int end = off;
		while (end < off + len && b[end] != 0) end++;
		return new String(b, off, end - off, Wire.GB2312);
	}
}
