package com.brinetro.simpleserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A small HTTP/1.1 server: AcceptThread takes the connections on serverSocket, one ClientThread
 * a connection reads one request and hands it to handleRequest. The owner starts it by setting
 * and starting acceptThread, and stops it by setting stopping, closing serverSocket and closing
 * the clients.
 */
public abstract class Server
{
	public AcceptThread acceptThread;
	public volatile boolean stopping;
	public ServerSocket serverSocket;
	/**
	 * The connected clients by their id. Every access synchronizes on the map.
	 */
	public final Map<Integer, ClientThread> clients = new HashMap<Integer, ClientThread>();

	protected Server(InetAddress address, int port)
	{
		_address = address;
		_port = port;
	}

	public InetAddress getAddress()
	{
		return _address;
	}

	/**
	 * @return the port asked for, or once the socket is open the port it listens on
	 */
	public int getPort()
	{
		ServerSocket ss = serverSocket;
		return ss != null ? ss.getLocalPort() : _port;
	}

	/**
	 * One request of a client. The target is the request's path and query as sent; header names
	 * are lower case.
	 */
	public static class Request
	{
		public String method;
		public String target;
		public final Map<String, String> headers = new HashMap<String, String>();
	}

	/**
	 * Answers a request: write the status line and headers with writeHead, then the body unless
	 * the method is HEAD.
	 */
	protected abstract void handleRequest(Request request, OutputStream out) throws IOException;

	/**
	 * Writes the status line and the headers, with "Connection: close" (one request a
	 * connection).
	 */
	public static void writeHead(OutputStream out, int code, String reason, Map<String, String> headers) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
		for(Map.Entry<String, String> h: headers.entrySet())
			sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		sb.append("Connection: close\r\n\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Answers with an empty body.
	 */
	public static void writeError(OutputStream out, int code, String reason) throws IOException
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Length", "0");
		writeHead(out, code, reason, headers);
	}

	synchronized int nextClientId()
	{
		return _clientsCounter++;
	}

	private final InetAddress _address;
	private final int _port;
	private int _clientsCounter;
}
