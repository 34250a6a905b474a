package com.dornenex.push.state.data;

import com.dornenex.push.model.ServerInfo;

/** What the push servers told the client: the push server address and the stream id */
public class ServerState {
	public static volatile String streamId;
	public static volatile ServerInfo serverInfo;
}
