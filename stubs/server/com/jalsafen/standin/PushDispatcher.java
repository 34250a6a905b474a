// Stand-in for the app's servers: the push dispatcher that tells the app where its push server is.
package com.jalsafen.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Request and reply: int32 (header + content length), int16 header length, UTF-8 header JSON,
 * UTF-8 content JSON. A "getServerAddr" request is answered {"host":…,"port":…}.
 */
public class PushDispatcher implements Runnable {
	private ServerSocket server;
	private String pushHost;
	private int pushPort;
	/** The headers of the requests received. */
	final java.util.List<String> requests = new java.util.ArrayList<String>();

	/** Answers with the push server at pushHost:pushPort. */
	public void start(InetSocketAddress address, String pushHost, int pushPort) throws IOException {
		this.pushHost = pushHost;
		this.pushPort = pushPort;
		server = new ServerSocket();
		server.bind(address);
		Thread t = new Thread(this, "stand-in push dispatcher");
		t.setDaemon(true);
		t.start();
	}

	public void stop() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				try {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					int total = in.readInt();
					byte[] header = new byte[in.readShort()];
					in.readFully(header);
					byte[] content = new byte[total - header.length];
					in.readFully(content);
					String command = new String(header, Store.UTF8);
					synchronized (requests) {
						requests.add(command);
					}
					byte[] reply = Store.json(command.contains("getServerAddr")
							? Store.obj("host", pushHost, "port", String.valueOf(pushPort))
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
			} catch (IOException e) {
				// closed, or a broken request
			}
		}
	}
}
