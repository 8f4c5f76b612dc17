package com.renrilin.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Creates sockets and applies the configured options to them. A buffer size of -1 (the default)
 * leaves the system's size.
 */
public class SocketFactory {
	private int socketReceiveBufferSize = -1;
	private int socketSendBufferSize = -1;
	private TrafficClass trafficClass = TrafficClass.NORMAL;
	private boolean tcpNoDelay;

	public void setSocketReceiveBufferSize(int size) {
		this.socketReceiveBufferSize = size;
	}

	public void setSocketSendBufferSize(int size) {
		this.socketSendBufferSize = size;
	}

	public void setTrafficClass(TrafficClass trafficClass) {
		this.trafficClass = trafficClass != null ? trafficClass : TrafficClass.NORMAL;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	/**
	 * A new unconnected socket with the options applied.
	 */
	public Socket socket() throws IOException {
		Socket socket = new Socket();
		init(socket);
		return socket;
	}

	public void init(Socket socket) throws IOException {
		if (socketReceiveBufferSize > 0) {
			socket.setReceiveBufferSize(socketReceiveBufferSize);
		}
		if (socketSendBufferSize > 0) {
			socket.setSendBufferSize(socketSendBufferSize);
		}
		if (trafficClass != TrafficClass.NORMAL) {
			socket.setTrafficClass(trafficClass.getTos());
		}
		socket.setTcpNoDelay(tcpNoDelay);
	}

	public void init(ServerSocket socket) throws IOException {
		// accepted sockets take their receive buffer size from the server socket
		if (socketReceiveBufferSize > 0) {
			socket.setReceiveBufferSize(socketReceiveBufferSize);
		}
		socket.setReuseAddress(true);
	}

	/**
	 * The socket's current settings, for logging.
	 */
	public static String getSocketDetail(Socket socket) throws IOException {
		StringBuilder b = new StringBuilder();
		b.append(" receiveBufferSize=").append(socket.getReceiveBufferSize());
		b.append(", sendBufferSize=").append(socket.getSendBufferSize());
		b.append(", trafficClass=").append(socket.getTrafficClass());
		b.append(", tcpNoDelay=").append(socket.getTcpNoDelay());
		b.append(", keepAlive=").append(socket.getKeepAlive());
		b.append(", soLinger=").append(socket.getSoLinger());
		b.append(", soTimeout=").append(socket.getSoTimeout());
		return b.toString();
	}
}
