// Stand-in for the app's backend (not the vendor's server): the TCP user data service (S2).
// Answers com.obvovik.tt.async.UserModule.RequestThread (HeaderPacket, or CompositePacket = HeaderPacket + UserInfoPacket).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Map;

class UserDataService extends TcpService {
	/** SyncOperation codes. */
	static final int USERDATA_DOWN = 1, FRIENDDATA_DOWN = 2, USERDATA_GET = 3, USERDATA_EDIT = 4, USERDATA_DELETE = 5;
	/** FriendType.FRIEND: the group of a friend. */
	static final int FRIEND = 1;
	/** UserInfoPacket body: sessionId int32 LE + sequence int32 LE + deviceId[50]. */
	static final int BODY_SIZE = 58;
	private final Store store;
	private final String dataTag;

	UserDataService(String host, int port, Store store, String dataTag) throws IOException {
		super(host, port);
		this.store = store;
		this.dataTag = dataTag;
	}

	private static boolean listed(Map<Integer, List<Account>> groups, Account a) {
		for (Map.Entry<Integer, List<Account>> g : groups.entrySet()) {
			if (g.getKey() > 0 && g.getValue().contains(a)) return true;
		}
		return false;
	}

	@Override
	void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		Wire.Header h = Wire.Header.read(in);
		int targetId = 0, sequence = 0;
		if (h.code == USERDATA_GET || h.code == USERDATA_EDIT || h.code == USERDATA_DELETE) {
			byte[] body = new byte[BODY_SIZE];
			in.readFully(body);
			targetId = Wire.leInt(body, 0);
			sequence = Wire.leInt(body, 4);
		}
		Account me = store.check(h.sender, h.receiver);
		if (!h.tag.equals(dataTag) || me == null) return;
		Account target = store.byId(targetId);
		String answer;
		switch (h.code) {
		case USERDATA_DOWN:
			answer = me.toXml();
			break;
		case FRIENDDATA_DOWN:
			StringBuilder sb = new StringBuilder("<friends>");
			for (Map.Entry<Integer, List<Account>> g : store.groups(me).entrySet()) {
				sb.append("<group id=\"").append(g.getKey()).append("\">");
				for (Account a : g.getValue()) sb.append(a.toXml());
				sb.append("</group>");
			}
			answer = sb.append("</friends>").toString();
			break;
		case USERDATA_GET:
			answer = target == null ? "" : target.toXml();
			break;
		case USERDATA_EDIT:
			if (target == null || target == me) {
				answer = "NG";
			} else {
				store.moveFriend(me, targetId, sequence);
				// Adding a friend lists the adder with the friend too, unless the friend has the adder in a group already.
				if (sequence == FRIEND && !listed(store.groups(target), me)) store.moveFriend(target, me.id, FRIEND);
				answer = "OK";
			}
			break;
		case USERDATA_DELETE:
			if (target != null) store.removeFriend(me, targetId);
			answer = target == null ? "NG" : "OK";
			break;
		default:
			return;
		}
		// GB2312 text ended by byte 3, in one write.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(answer.getBytes(Wire.GB2312));
		out.write(3);
		s.getOutputStream().write(out.toByteArray());
	}
}
