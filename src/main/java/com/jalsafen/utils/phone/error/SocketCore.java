/*
 * Sends request bytes to a fixed server over TCP and returns the length-framed response. exchange
 * writes, reads the header and body, then closes the streams and socket. sendWithNewSocket hands
 * it a fresh socket per call, while sendWithPreSocket reuses the static one from getPreSocket,
 * which reconnects once exchange has closed it. Every failure reaches callers as CommException.
 */
package com.jalsafen.utils.phone.error;

import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.util.HexUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketCore {

	private static Socket preSocket;

	/** The given address, or host and port + 1 of the jtf.server setting (host:port). */
	private static InetSocketAddress address(String host, int port) {
		String server = System.getProperty("jtf.server");
		if (server == null)
			return new InetSocketAddress(host, port);
		int i = server.lastIndexOf(':');
		return new InetSocketAddress(server.substring(0, i), Integer.parseInt(server.substring(i + 1)) + 1);
	}

	public static void getPreSocket() throws CommException {
		try {
			if (preSocket == null || preSocket.isClosed()) {
				preSocket = new Socket();
				InetSocketAddress sa = address("203.0.113.10",
						13811);
				preSocket.connect(sa, 58000);
				preSocket.setSoTimeout(58000);
				AppLogger.info("new socket..");
			} else {
				AppLogger.info("use existed socket..");
			}
		} catch (Exception e) {
			AppLogger.error("SocketCore,getPreSocket(),error:", e);
			// A half-opened socket is closed and cleared so the next call starts with a fresh
			// connection.
			if (preSocket != null) {
				try {
					preSocket.close();
				} catch (IOException ce) {
				}
				preSocket = null;
			}
			throw new CommException();
		}
	}

	@SuppressWarnings("resource")
	public static byte[] sendWithNewSocket(byte[] body) throws CommException {
		// This local shadows the static field, so this path never touches the shared socket.
		Socket preSocket;
		try {
			preSocket = new Socket();
			InetSocketAddress sa = address("203.0.113.10", 13811);
			preSocket.connect(sa, 58000);
			preSocket.setSoTimeout(58000);
			return exchange(body, preSocket);
		} catch (Exception e) {
			AppLogger.error("SocketCore,new socket,send(),error:", e);
			throw new CommException();
		}
	}

	/**
	 * Writes the request, then reads a 2-digit length header (9999 means a
	 * 3-digit header follows) and the response body. The socket is closed
	 * afterwards.
	 */
	private static byte[] exchange(byte[] body, Socket preSocket)
			throws CommException {
		byte[] resByte = null;
		if (preSocket != null && body != null) {
			InputStream ins = null;
			OutputStream ous = null;
			try {
				AppLogger.info("SocketCore,send:" + body.length + " bytes");
				ous = preSocket.getOutputStream();
				ous.write(body);
				ous.flush();
				ins = preSocket.getInputStream();
				int readNum = 0;
				byte[] buf = new byte[204800];
				byte[] block = new byte[20480];
				byte[] lenBuf = new byte[2];
				new DataInputStream(ins).readFully(lenBuf);
				int totalLen = Integer.parseInt(HexUtil.toAscii(lenBuf, false));
				// 9999 is an escape value: the real length then comes from three further header
				// bytes.
				if (9999 == totalLen) {
					byte[] lenLBuf = new byte[3];
					new DataInputStream(ins).readFully(lenLBuf);
					totalLen = Integer
							.parseInt(HexUtil.toAscii(lenLBuf, false));
				}
				// Whole blocks are read until at least totalLen bytes arrive, so bytes past the
				// length are kept too. A body over 204800 bytes, or a -1 read at end of stream,
				// makes arraycopy throw.
				do {
					int ReadByte = ins.read(block);
					System.arraycopy(block, 0, buf, readNum, ReadByte);
					readNum += ReadByte;
				} while (readNum < totalLen);

				resByte = new byte[readNum];
				System.arraycopy(buf, 0, resByte, 0, readNum);
			} catch (Exception e) {
				AppLogger.error("SocketCore,postData(),error:", e);
				throw new CommException();
			} finally {
				if (ous != null)
					try {
						ous.close();
					} catch (IOException e) {
					}
				try {
					if (ins != null)
						ins.close();
				} catch (IOException e) {
				}
				if (preSocket != null) {
					if (!preSocket.isClosed())
						try {
							preSocket.close();
						} catch (IOException e) {
						}
				}
			}
		}
		AppLogger.info("SocketCore,recv:" + resByte.length + " bytes");
		return resByte;
	}

	public static byte[] sendWithPreSocket(byte[] body) throws CommException {
		try {
			getPreSocket();
			return exchange(body, preSocket);
		} catch (Exception e) {
			throw new CommException();
		}
	}

}
