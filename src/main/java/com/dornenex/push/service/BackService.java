/*
 * Runs a push loop on its own thread: each pass opens a socket to PushConfig's host and port,
 * sends the username as a length-and-CRC framed packet, reads one reply packet and closes the
 * socket. A non-empty reply becomes a notification. An empty or failed reply leads to a
 * RETRY_DELAY wait before the next pass. When sslContext is null, onStartCommand first restores
 * host, port and username from preferences and builds the TLS context, then calls goOnline. The
 * online broadcast calls goOnline, and the offline broadcast or onDestroy calls goOffline.
 */
package com.dornenex.push.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.dornenex.push.model.PushMessage;
import com.dornenex.push.net.PacketReader;
import com.dornenex.push.net.PushConfig;
import com.dornenex.push.net.SocketCore;
import com.dornenex.push.notify.PushNotifier;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.zip.CRC32;

import javax.net.ssl.SSLContext;

/**
 * 推送长连接服务：连接分配的推送服务器，登记用户名，每个连接读取一个消息包并显示通知，然后重新连接。
 * 收到上线/下线广播时连接/断开。
 */
public class BackService extends Service {
	public static SSLContext sslContext;
	/**
	 * Cleared by the next onStartCommand, which closes the open socket so a later pass connects to
	 * PushConfig's current address.
	 */
	public static volatile boolean restartPending;
	public static Context appContext;
	public static boolean firstLoad;
	public static String username;

	// 连接失败后重试的间隔
	private static final int RETRY_DELAY = 30 * 1000;

	/**
	 * True from goOnline until goOffline; both the loop condition and the retry branch test it.
	 */
	private volatile boolean online;
	/**
	 * Kept so closeSocket can close the current pass's socket from another thread; it is not reset
	 * to null after closing.
	 */
	private volatile Socket socket;
	/**
	 * Only the thread stored here keeps looping, so a thread left from an earlier goOnline stops
	 * at its next loop check.
	 */
	private volatile Thread listener;

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onCreate holds only the online and offline actions, so any
			// other action here is the offline one.
			if ("lefu.pushserver.online".equals(intent.getAction())) {
				goOnline();
			} else {
				goOffline();
			}
		}
	};

	/** 上线/下线广播只发给本应用 */
	public static String resolvePackageName(Context context) {
		return context.getPackageName();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter("lefu.pushserver.online");
		filter.addAction("lefu.pushserver.offline");
		registerReceiver(stateReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 服务器地址变了：断开当前连接，循环会连接新地址
		if (restartPending) {
			restartPending = false;
			// The blocked read then throws, and the pass logs it and waits RETRY_DELAY. The next
			// pass connects to whatever host PushConfig holds then.
			closeSocket();
		}
		// 系统在新进程中重启本服务（无TLS连接）：推送服务器取自首次登录保存的 ipconfig，用户名取自 TockenID
		if (sslContext == null) {
			SharedPreferences ipconfig = getSharedPreferences("ipconfig", 0);
			PushConfig.serverHost = ipconfig.getString("socketip", PushConfig.serverHost);
			PushConfig.serverPort = ipconfig.getInt("socketport", PushConfig.serverPort);
			username = getSharedPreferences("TockenID", MODE_PRIVATE).getString("username", username);
			try {
				// If this throws, sslContext stays null, so the loop uses a plain Socket and the
				// next onStartCommand tries again.
				sslContext = SocketCore.trustContext(this);
			} catch (Exception e) {
				PushConfig.logError("BackService,trustContext(),error:", e);
			}
		}
		goOnline();
		// START_STICKY asks the system to recreate the service after its process is killed;
		// onStartCommand then runs with sslContext null in the new process.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregistering first keeps a late online broadcast from starting a new listener after
		// goOffline.
		unregisterReceiver(stateReceiver);
		goOffline();
		super.onDestroy();
	}

	/**
	 * Synchronized with goOffline; a call while already online returns without starting a second
	 * thread.
	 */
	private synchronized void goOnline() {
		if (online) {
			return;
		}
		online = true;
		listener = new Thread() {
			@Override
			public void run() {
				listen();
			}
		};
		listener.start();
	}

	private synchronized void goOffline() {
		// The thread is not interrupted: a pass blocked in reading ends when its socket is closed,
		// and one sleeping leaves at the next loop check.
		online = false;
		closeSocket();
	}

	private void listen() {
		while (online && listener == Thread.currentThread()) {
			// Stays "" when the exchange throws, which sends the pass to the retry wait.
			String content = "";
			try {
				socket = sslContext != null
						? sslContext.getSocketFactory().createSocket(PushConfig.serverHost, PushConfig.serverPort)
						: new Socket(PushConfig.serverHost, PushConfig.serverPort);
				writePacket(new DataOutputStream(socket.getOutputStream()), username == null ? "" : username);
				// 读取一个包后连接即关闭
				content = PacketReader.readPacket(new DataInputStream(socket.getInputStream()));
			} catch (IOException e) {
				PushConfig.logError("BackService,listen(),error:", e);
			} finally {
				// Each pass's connection ends here whether the read succeeded or not.
				closeSocket();
			}
			if (content.length() > 0) {
				PushMessage message = new PushMessage();
				SocketCore.parseMessage(content, message);
				// 点击通知时广播 lefu.pushserver.message，应用由此打开消息页
				Intent open = new Intent("lefu.pushserver.message");
				open.setPackage(resolvePackageName(this));
				PushNotifier.showNotification(this, open, message.getBody());
			} else if (online) {
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException e) {
					// An interrupt ends the loop for this thread.
					return;
				}
			}
		}
	}

	// 包格式: 总长度(int) + CRC32校验值(long) + 内容
	private static void writePacket(DataOutputStream out, String content) throws IOException {
		byte[] data = content.getBytes("UTF-8");
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		// The length counts its own 4 bytes and the 8 CRC bytes: username "abc" gives 3 UTF-8
		// bytes and a length of 15, an empty username 12.
		out.writeInt(4 + 8 + data.length);
		out.writeLong(crc32.getValue());
		out.write(data);
		out.flush();
	}

	private void closeSocket() {
		// Read once, so the socket checked for null is the one closed even if the loop assigns a
		// new one meanwhile; close errors are ignored.
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
