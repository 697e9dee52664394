// Stand-in for the app's backend (not the vendor's server): the team push socket.
// Answers com.obvovik.tt.async.TeamChatManager.TeamSocketThread: the client sends only heartbeats (HeaderPacket,
// tag hbtTag, code 999, sender=account, receiver=md5 password); each is echoed back as the reply. Team messages for
// the connected member are pushed as frames: GB2312 JSON array of {"tmessages":{...}}, ended by byte 3.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

class TeamPushService extends TcpService {
	/** The client reads a frame until a chunk ends in byte 3, so frames are written one at a time, apart. */
	static final long FRAME_GAP_MS = 150;
	private final Teams teams;
	private final String hbtTag;

	TeamPushService(String host, int port, Teams teams, String hbtTag) throws IOException {
		super(host, port);
		this.teams = teams;
		this.hbtTag = hbtTag;
	}

	@Override
	void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		Teams.Push push = frame -> write(out, frame.getBytes(Wire.GB2312));
		Account me = null;
		try {
			while (true) {
				byte[] b = new byte[Wire.HEADER_SIZE];
				in.readFully(b);
				Wire.Header h = Wire.Header.read(new DataInputStream(new java.io.ByteArrayInputStream(b)));
				if (!h.tag.equals(hbtTag)) return;
				if (me == null) {
					me = teams.store.check(h.sender, h.receiver);
					if (me == null) return;
					teams.online(me.id, push);
				}
				if (!write(out, b)) return;
			}
		} finally {
			if (me != null) teams.offline(me.id, push);
		}
	}

	/** One frame: the bytes and byte 3, in one write; false when the peer is gone. */
	private static boolean write(OutputStream out, byte[] frame) {
		synchronized (out) {
			try {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(frame);
				b.write(3);
				out.write(b.toByteArray());
				out.flush();
				Thread.sleep(FRAME_GAP_MS);
				return true;
			} catch (IOException e) {
				return false;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return true;
			}
		}
	}
}
