// Stand-in for the app's servers: the push dispatcher (plain TCP) and the push server it names (TLS with the key push-server.p12), on loopback.
package com.jalsafen.standin;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Dispatcher: request and reply are int32 (header + content length), int16 header length, UTF-8
 * header, UTF-8 content; "getServerAddr" is answered {"host":…,"port":…}. Push server: the app
 * sends one packet (int32 total, int64 CRC32, UTF-8 user name) and waits; the server answers one
 * packet with the next message for that user and closes. The push server speaks TLS with the key
 * and certificate in push-server.p12 (the app trusts that certificate through its asset cChat.bks).
 */
public class PushDispatcher {
	/** The password of push-server.p12. */
	private static final char[] KEY_PASSWORD = "standin".toCharArray();
	private final File keyFile;
	private ServerSocket dispatcher, pushServer;
	/** Connections waiting for a message, and messages waiting for a connection, by user name. */
	private final Map<String, Socket> waiting = new HashMap<String, Socket>();
	private final Map<String, List<String>> queued = new HashMap<String, List<String>>();
	private int nextId = 1;

	public PushDispatcher(File keyFile) {
		this.keyFile = keyFile;
	}

	/** The dispatcher on dispatcherAddress names the push server on pushAddress. */
	public void start(InetSocketAddress dispatcherAddress, final InetSocketAddress pushAddress) throws IOException {
		dispatcher = new ServerSocket();
		dispatcher.bind(dispatcherAddress);
		pushServer = tls().getServerSocketFactory().createServerSocket();
		pushServer.bind(pushAddress);
		daemon(new Runnable() {
			public void run() {
				while (!dispatcher.isClosed()) {
					try {
						dispatch(dispatcher.accept(), pushAddress);
					} catch (IOException e) {
						// closed, or a broken request
					}
				}
			}
		}, "stand-in push dispatcher");
		daemon(new Runnable() {
			public void run() {
				while (!pushServer.isClosed()) {
					try {
						listen(pushServer.accept());
					} catch (IOException e) {
						// closed, or a broken request
					}
				}
			}
		}, "stand-in push server");
	}

	private SSLContext tls() throws IOException {
		InputStream in = new FileInputStream(keyFile);
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, KEY_PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEY_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException("push server key " + keyFile, e);
		} finally {
			in.close();
		}
	}

	public void stop() throws IOException {
		if (dispatcher != null) {
			dispatcher.close();
		}
		if (pushServer != null) {
			pushServer.close();
		}
	}

	private void dispatch(Socket socket, InetSocketAddress push) throws IOException {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int total = in.readInt();
			byte[] header = new byte[in.readShort()];
			in.readFully(header);
			in.readFully(new byte[total - header.length]);
			String command = new String(header, Store.UTF8);
			byte[] reply = Store.json(command.contains("getServerAddr")
					? Store.obj("host", push.getAddress().getHostAddress(), "port", String.valueOf(push.getPort()))
					: Store.obj("error", "unknown command")).getBytes(Store.UTF8);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(header.length + reply.length);
			out.writeShort(header.length);
			out.write(header);
			out.write(reply);
			out.flush();
		} finally {
			socket.close();
		}
	}

	/** Reads the user name packet; the connection then waits for a message to that user. */
	private void listen(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] user = new byte[in.readInt() - 12];
		in.readLong();
		in.readFully(user);
		synchronized (waiting) {
			Socket old = waiting.put(new String(user, Store.UTF8), socket);
			if (old != null) {
				old.close();
			}
			deliver(new String(user, Store.UTF8));
		}
	}

	/** Sends a message to a user's app now, or when it next connects. */
	public void push(String user, String text) {
		synchronized (waiting) {
			List<String> list = queued.get(user);
			if (list == null) {
				queued.put(user, list = new ArrayList<String>());
			}
			list.add("<message id='" + nextId++ + "' to='" + user + "' xmlns:stream='jtf'><body>" + text
					+ "</body></message>");
			deliver(user);
		}
	}

	private void deliver(String user) {
		Socket socket = waiting.get(user);
		List<String> list = queued.get(user);
		if (socket == null || list == null || list.isEmpty()) {
			return;
		}
		waiting.remove(user);
		try {
			byte[] content = list.remove(0).getBytes(Store.UTF8);
			CRC32 crc = new CRC32();
			crc.update(content);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeInt(12 + content.length);
			out.writeLong(crc.getValue());
			out.write(content);
			out.flush();
			socket.close();
		} catch (IOException e) {
			// the app went away; the message is dropped
		}
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}
}
