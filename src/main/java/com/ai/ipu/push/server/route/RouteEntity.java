/*
 * Immutable record of where a client is connected: its id, plus the host and port of the server
 * holding the connection.
 */
package com.ai.ipu.push.server.route;

/**
 * 客户端路由信息：客户端所在的服务主机及端口
 */
public class RouteEntity {
	private final String clientId;
	private final String host;
	private final int port;

	public RouteEntity(String clientId, String host, int port) {
		this.clientId = clientId;
		this.host = host;
		this.port = port;
	}

	public String getClientId() {
		return clientId;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
