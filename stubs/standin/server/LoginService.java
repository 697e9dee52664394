// Stand-in for the app's backend (not the vendor's server): the TCP login service (S1).
// Answers com.obvovik.tt.async.LoginManager.LoginSocketThread (NamedPacket = HeaderPacket + 50-byte client name).
package standin.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class LoginService extends TcpService {
	static final int CLIENT_NAME_SIZE = 50;
	private final Store store;
	private final String loginTag;

	LoginService(String host, int port, Store store, String loginTag) throws IOException {
		super(host, port);
		this.store = store;
		this.loginTag = loginTag;
	}

	/** Header {tag=loginTag, code=1, sender=account, receiver=md5(password)} + client name; one line back: OK, NG, COM or PRIV. */
	@Override
	void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		Wire.Header h = Wire.Header.read(in);
		in.readFully(new byte[CLIENT_NAME_SIZE]);
		if (!h.tag.equals(loginTag)) return;
		Account a = store.check(h.sender, h.receiver);
		String answer = a == null ? "NG" : a.kind.equals("company") ? "COM" : a.kind.equals("private") ? "PRIV" : "OK";
		s.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
	}
}
