package com.brinetro.simpleserver;

import com.brinetro.eds.android.helpers.ErrorHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts the connections of a Server until it is stopping, and starts a ClientThread for each.
 * The socket is opened here, so the port is known once the thread is made.
 */
public class AcceptThread extends Thread
{
	public AcceptThread(Server server) throws IOException
	{
		super("AcceptThread");
		_server = server;
		if(server.serverSocket == null || server.serverSocket.isClosed())
			server.serverSocket = new ServerSocket(server.getPort(), 50, server.getAddress());
	}

	@Override
	public void run()
	{
		ServerSocket ss = _server.serverSocket;
		try
		{
			while(!_server.stopping)
			{
				Socket socket = ss.accept();
				ClientThread client = new ClientThread(_server, socket, _server.nextClientId());
				synchronized(_server.clients)
				{
					_server.clients.put(client.getClientId(), client);
				}
				client.start();
			}
		}
		catch(IOException e)
		{
			// Closing the socket ends accept() with an exception: that is the normal stop.
			if(!_server.stopping)
				ErrorHandler.logException(e);
		}
	}

	private final Server _server;
}
