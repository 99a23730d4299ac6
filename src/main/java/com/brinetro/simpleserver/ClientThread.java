package com.brinetro.simpleserver;

import com.brinetro.eds.android.helpers.ErrorHandler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one connection: reads one request, lets the server answer it, closes the connection
 * and leaves the server's client list.
 */
public class ClientThread extends Thread
{
	public ClientThread(Server server, Socket socket, int id)
	{
		super("ClientThread " + id);
		_server = server;
		_socket = socket;
		_id = id;
	}

	public int getClientId()
	{
		return _id;
	}

	/**
	 * Closes the connection; a running request ends with an IOException.
	 */
	public void close()
	{
		try
		{
			_socket.close();
		}
		catch(IOException e)
		{
			ErrorHandler.logException(e);
		}
	}

	@Override
	public void run()
	{
		try
		{
			InputStream in = _socket.getInputStream();
			Server.Request request = readRequest(in);
			if(request != null)
			{
				OutputStream out = new BufferedOutputStream(_socket.getOutputStream());
				_server.handleRequest(request, out);
				out.flush();
			}
		}
		catch(IOException e)
		{
			// A viewer often drops the connection before the end of the file.
			if(!_server.stopping)
				ErrorHandler.logException(e);
		}
		finally
		{
			close();
			synchronized(_server.clients)
			{
				_server.clients.remove(_id);
			}
		}
	}

	/**
	 * @return the request, or null when the connection closed before a request line
	 */
	static Server.Request readRequest(InputStream in) throws IOException
	{
		String line = readLine(in);
		if(line == null || line.length() == 0)
			return null;
		String[] parts = line.split(" ");
		if(parts.length < 2)
			throw new IOException("Bad request line: " + line);
		Server.Request request = new Server.Request();
		request.method = parts[0];
		request.target = parts[1];
		while((line = readLine(in)) != null && line.length() > 0)
		{
			int i = line.indexOf(':');
			if(i > 0)
				request.headers.put(line.substring(0, i).trim().toLowerCase(java.util.Locale.ROOT), line.substring(i + 1).trim());
		}
		return request;
	}

	/**
	 * Reads a line ended by CRLF (or LF), without the end.
	 */
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		while((b = in.read()) >= 0 && b != '\n')
			if(b != '\r')
				buf.write(b);
		if(b < 0 && buf.size() == 0)
			return null;
		return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private final Server _server;
	private final Socket _socket;
	private final int _id;
}
