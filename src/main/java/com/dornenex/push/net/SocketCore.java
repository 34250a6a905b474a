/*
 * Runs short socket exchanges with the push server and parses XML-like push text. send stores the
 * Context, connect opens or reuses a shared static socket to the host and port in PushConfig, and
 * postData writes the request frame and passes the reply to readResponse. readResponse decodes the
 * framed reply. applyServerConfig turns its JSON body into a new host and port, saves them,
 * rebuilds BackService.sslContext from the bundled keystore and restarts BackService. parseMessage
 * and fillField copy attribute and body values into a PushMessage.
 */
package com.dornenex.push.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.dornenex.push.model.PushMessage;
import com.dornenex.push.model.ServerInfo;
import com.dornenex.push.service.BackService;
import com.dornenex.push.state.data.ServerState;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class SocketCore {
	/**
	 * Set only by send; applyServerConfig and restart read it, so they work only after send has
	 * been called.
	 */
	private static Context context;
	private static String tag = "SocketCore";

    private static ServiceConnection serviceConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName name, IBinder service) {
    		System.out.println("心跳服务连接成功");
    	}

    	public void onServiceDisconnected(ComponentName name) {
    		System.out.println("心跳服务连接断开");
    	}
    };

	private static Intent serviceIntent;
	public static PushMessage message = new PushMessage();
    /**
     * 客户端发送消息sock对象
     */
    private static Socket socket;

    /**
     * Only id, xmlns:stream, body and to are handled, and any other field leaves the message
     * unchanged; the id is also copied into ServerState.streamId.
     */
    public static PushMessage fillField(String content, String field, PushMessage message) {
        if (field.equalsIgnoreCase("id")) {
            message.setId(extractField(content, field));
            ServerState.streamId = message.getId();
            System.out.println(message.getId() + "idddd");
        } else if (field.equalsIgnoreCase("xmlns:stream")) {
            message.setStream(extractField(content, field));
            System.out.println(message.getStream() + "xmlll");
        } else if (field.equalsIgnoreCase("body")) {
            message.setBody(extractField(content, field));
        } else if (field.equalsIgnoreCase("to")) {
            message.setTo(extractField(content, field));
        }
        return message;
    }

    // 响应包格式: 总长度(int) + 头长度(short) + 头 + 内容
    public static String readResponse(InputStream in) {
        // Stays empty if the framing or a read fails; applyServerConfig catches its own errors, so
        // a decoded body is always returned.
        String content = "";
        DataInputStream dataInput = null;
        try {
            dataInput = new DataInputStream(in);
            int responseLength = dataInput.readInt();
            short headlength = dataInput.readShort();
            // Rejects a negative header length or one longer than the total; the body length is
            // then total minus header, for example 47 - 45 = 2 for the address request that
            // PushManager builds.
            if (headlength < 0 || responseLength < headlength) {
                throw new IOException("invalid response length: " + responseLength + "/" + headlength);
            }
            byte[] header = new byte[headlength];
            dataInput.readFully(header);
            String headerstring = new String(header, "UTF-8");
            System.out.println(headerstring + "测试header");


            // readBytes stops at the end of the stream, so a short reply gives fewer body bytes
            // instead of an exception.
            byte[] cont = readBytes(dataInput, responseLength - headlength);
            content = new String(cont, "UTF-8");

            System.out.println(content + "测试content");
            // Every reply that frames correctly is treated as server-address JSON and applied,
            // which also closes the socket and restarts BackService.
            applyServerConfig(content);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * 解析获取xml字段的值
     *
     * @param content 要进行解析的字符串
     * @param field   要获取的节点标签
     * @return 获取到的节点的值
     */
    private static String extractField(String content, String field) {
        String str = "";
        try {
            int he;
            int he1;
            // 获取<body>...</body>节点
            if (field.equalsIgnoreCase("body")) {
                // Works on text that parseMessage has stripped of angle brackets: in
                // "bodyhello/body" the value starts 4 characters after the first "body" and ends
                // one character before the next, dropping the "/", which gives "hello".
                he = content.indexOf(field);
                str = content.substring(he + 1 + 3, content.indexOf(field, he + 1) - 1);
            } else {
                // Attribute values are taken between the first two single quotes after the first
                // occurrence of the name, so "id='42'" gives "42".
                he = content.indexOf(field);
                he1 = content.indexOf("'", he);
                he  = content.indexOf("'", he1 + 1);
                System.out.println(he1 + "he" + he);
                str = content.substring(he1 + 1, he);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays empty when the name or a quote is missing and substring throws.
        return str;
    }

    /**
     * 连接socket服务器
     *
     * @throws PushException
     */
    public static void connect() throws PushException {
        try {
            // A new socket is opened only when none exists or the last one was closed; an open
            // socket is reused as it is.
            if (socket == null || socket.isClosed()) {
                socket = new Socket();
                InetSocketAddress address = new InetSocketAddress(
                        PushConfig.serverHost, PushConfig.serverPort);
                // 建立连接的超时时间58秒
                int TIME_OUT = 58 * 1000;
                socket.connect(address, TIME_OUT);
                PushConfig.logInfo("new socket..");
            } else {
                PushConfig.logInfo("use existed socket..");
            }

        } catch (Exception e) {
            PushConfig.logError("SocketCore,getPreSocket(),error:", e);
            // On any failure the partly opened socket is closed and cleared, so the next call
            // starts fresh, and the cause is replaced by a bare PushException.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ce) {
                }
                socket = null;
            }
            throw new PushException();
        }
    }

    /**
     * 应用服务器地址
     */
    private static void applyServerConfig(String content) {
        try {

            // The request socket is closed before the address changes, so the next connect opens a
            // fresh socket to the new host and port.
            if(socket.isConnected()||!socket.isClosed()){
                socket.close();
            }
            ServerState.serverInfo = (ServerInfo) PacketReader.fromJson(content, ServerInfo.class);
            System.out.println(ServerState.serverInfo.getPort() + "ds----" + content);
            // The port is parsed before either field is written, so a non-numeric port leaves both
            // PushConfig values unchanged and skips the rest of the method.
            PushConfig.serverPort = Integer.parseInt(ServerState.serverInfo.getPort());
            PushConfig.serverHost = ServerState.serverInfo.getHost();

            System.out.println(PushConfig.serverPort + "---这是push--server连接---" + "  " + PushConfig.serverHost);

            SharedPreferences.Editor editIp = context.getSharedPreferences("ipconfig", 0).edit();
            editIp.putString("socketip", PushConfig.serverHost);
            editIp.putInt("socketport", PushConfig.serverPort);
            editIp.commit();

            BackService.sslContext = trustContext(context);

            // Any exception from the JSON, the port parse, the preferences or the keystore is only
            // printed, so restart runs only when every earlier step succeeded.
            restart();

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("ssl证书错误----"+e);
        }
    }

    /**
     * 推送服务器的TLS连接：信任证书库 cChat.bks 中的证书
     */
    public static SSLContext trustContext(Context context) throws Exception {
        // Loads the bundled BKS keystore with the configured password and builds trust managers
        // from it; init gets no key managers, so no client certificate is offered, and a null
        // random source selects the default.
        KeyStore ks = KeyStore.getInstance("BKS");
        InputStream keyIn = context.getAssets().open("cChat.bks");
        try {
            ks.load(keyIn, PushConfig.keystorePassword);
        } finally {
            keyIn.close();
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(ks);
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * 解析推送内容(xml)
     * @param content 推送内容
     * @param to      存放节点的数据
     */
    public static void parseMessage(String content, PushMessage to) {
        ArrayList<Object> list = new ArrayList<Object>();
        String parseinfo = "";
        list.add("xmlns");
        list.add("to");
        list.add("xmlns:stream");
        list.add("version");
        list.add("from");
        list.add("xml");
        list.add("id");
        list.add("body");
        // Angle brackets are stripped first because extractField's offsets for body assume they
        // are gone.
        parseinfo = content.replace("<", "");
        parseinfo = parseinfo.replace(">", "");
        System.out.println(parseinfo);
        for (int i = 0; i < list.size(); i++) {
            fillField(parseinfo, list.get(i).toString(), to);
        }
    }

    /**
     * 跟推送服务器交互，发送请求包到Push Server，接收响应包，然后断开连接
     *
     * @param requestData 请求数据
     * @return
     * @throws PushException
     */
    public static byte[] send(Context context, byte[] requestData) throws PushException {
        byte[] result = null;
        SocketCore.context = context;
        try {
            SocketCore.connect();
            result = postData(requestData, socket);
        } catch (Exception e) {
            throw new PushException();
        }
        return result;
    }

    /**
     * 连接推送服务器并传输数据
     *
     * @param requestData 请求数据
     * @param socket      服务器连接
     * @return 响应数据
     */
    private static byte[] postData(byte[] requestData, Socket socket) throws PushException {
        byte[] result = null;
        if (socket != null && requestData != null) {
            OutputStream out = null;
            InputStream in = null;
            try {
                PushConfig.logInfo("SocketCore,send:" + new String(requestData));
                out = socket.getOutputStream();
                out.write(requestData);
                out.flush();
                in = socket.getInputStream();
                String str = readResponse(in);
                System.out.println(str);

                // readResponse is called for its side effects; the caller gets a fixed one-byte
                // array, not the response data.
                result = new byte[1];
            } catch (Exception e) {
                PushConfig.logError("SocketCore,postData(),error:", e);
                throw new PushException();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    // The streams and the socket are closed after every exchange, so each send
                    // uses a new connection.
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        PushConfig.logInfo("SocketCore,recv:" + new String(result));
        return result;
    }

    /**
     * 重启心跳服务
     */
    public static void restart() {
        // Sets BackService.restartPending before starting the service, then closes and clears the
        // shared socket so that connect builds a new one.
        BackService.restartPending = true;
        serviceIntent = new Intent(context, BackService.class);
        context.startService(serviceIntent);

        try {
            if (socket != null && socket.isInputShutdown() == false) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
