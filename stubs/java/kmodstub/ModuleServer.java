/*
 * Stand-in for the kernel-module download server: a small HTTP server on
 * loopback serving the module archives kept in a folder, each at its own path there. The app asks
 * for /eds/files/kernel-module/<manufacturer>/<model>/<kernel>/eds-kernel-module-v1.0.zip, so a
 * device gets the archive kept for it, and 404 when the folder has none. The app's setting
 * kernel_module_server_url names the server (getUrl()).
 * Run: java kmodstub.ModuleServer FOLDER [PORT]
 */
package kmodstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ModuleServer
{
	public static void main(String[] args) throws IOException
	{
		System.out.println(new ModuleServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).getUrl());
	}

	public ModuleServer(final File folder, int port) throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				File f = new File(folder, exchange.getRequestURI().getPath());
				if(f.isFile())
				{
					exchange.sendResponseHeaders(200, f.length());
					OutputStream out = exchange.getResponseBody();
					Files.copy(f.toPath(), out);
					out.close();
				}
				else
				{
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
				}
			}
		});
		_server.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	public void stop()
	{
		_server.stop(0);
	}

	private final HttpServer _server;
}
