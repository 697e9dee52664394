// Stand-in for the app's backend (not the vendor's server): a TCP listener on 127.0.0.1, one thread per connection.
// Base of the socket services (LoginService, UserDataService).
package standin.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

abstract class TcpService implements Runnable {
	private final ServerSocket server = new ServerSocket();

	/** Binds now; port 0 takes a free port. */
	TcpService(String host, int port) throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, port));
	}

	int port() {
		return server.getLocalPort();
	}

	void start() {
		new Thread(this, getClass().getSimpleName()).start();
	}

	void stop() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				new Thread(() -> {
					try (Socket c = s) {
						c.setSoTimeout(30000);
						serve(c);
					} catch (IOException ignored) {
						// the peer went away
					}
				}).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Handles one connection; the socket is closed afterwards. */
	abstract void serve(Socket s) throws IOException;
}
