// Stand-in for the app's servers: starts the HTTP API, the phone socket and the push dispatcher on loopback.
package com.jalsafen.standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

/**
 * HTTP on port, phone socket on port + 1, push dispatcher on port + 2 (DESIGN.md 1) naming the
 * push server on port + 3; the app finds them with -Djtf.server=127.0.0.1:port. Data files are read from the directory of
 * property jtf.server.data (default stubs/server).
 */
public class StandInServer {
	private final Store store;
	private HttpApi http;
	private PhoneSocket phone;
	private PushDispatcher push;
	private int port;

	public StandInServer() {
		this(new File(System.getProperty("jtf.server.data", "stubs/server")));
	}

	public StandInServer(File dataDir) {
		store = new Store(dataDir);
	}

	/** Starts on port to port + 3; port 0 picks a free base. Returns the base port. */
	public int start(int port) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		for (int tries = 0;; tries++) {
			int base = port;
			if (base == 0) {
				ServerSocket probe = new ServerSocket(0, 1, loopback);
				base = probe.getLocalPort();
				probe.close();
			}
			try {
				http = new HttpApi(store);
				http.start(new InetSocketAddress(loopback, base));
				phone = new PhoneSocket(store);
				phone.start(new InetSocketAddress(loopback, base + 1));
				push = new PushDispatcher(new File(store.dir, "push-server.p12"));
				push.start(new InetSocketAddress(loopback, base + 2), new InetSocketAddress(loopback, base + 3));
				this.port = base;
				return base;
			} catch (IOException e) {
				stop();
				if (port != 0 || tries > 20) {
					throw e;
				}
			}
		}
	}

	public void stop() {
		try {
			if (http != null) {
				http.stop();
			}
			if (phone != null) {
				phone.stop();
			}
			if (push != null) {
				push.stop();
			}
		} catch (IOException e) {
			// already closed
		}
		http = null;
		phone = null;
		push = null;
	}

	/** The value of the app's setting jtf.server for this server. */
	public String getAddress() {
		return InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
	}

	public Store getStore() {
		return store;
	}

	/** The last SMS verification code "sent" to a phone number, null if none. */
	public String getSmsCode(String phone) {
		synchronized (store) {
			return store.smsCodes.get(phone);
		}
	}

	/** The texts of the SMS "sent" to a phone number (codes, new passwords, notices). */
	public List<String> getSmsTexts(String phone) {
		synchronized (store) {
			return store.smsTexts.get(phone);
		}
	}

	/** Sends a push message to the app logged in (push user name) as user. */
	public void push(String user, String text) {
		push.push(user, text);
	}

	/** Starts the server on the port given (default 18080) until the process ends. */
	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("[stand-in] servers up: -Djtf.server=" + server.getAddress());
	}
}
