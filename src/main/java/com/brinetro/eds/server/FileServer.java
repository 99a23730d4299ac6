package com.brinetro.eds.server;

import android.net.Uri;

import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.simpleserver.Server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves files of open locations to other apps over loopback HTTP: getFileUri gives a file an
 * address, and a GET of that address returns the file's bytes as its file system reads them
 * (decrypted, for a container), whole or as one byte range.
 */
public class FileServer extends Server
{
	public FileServer(OperationsService service)
	{
		super(InetAddress.getLoopbackAddress(), 0);
		_service = service;
	}

	/**
	 * @return http://127.0.0.1:PORT/ID/NAME for the file. The address stays valid while the
	 * server runs and the file's location is open.
	 */
	public Uri getFileUri(Path path)
	{
		int id;
		synchronized(_files)
		{
			id = _filesCounter++;
			_files.put(id, path);
		}
		return new Uri.Builder().
				scheme("http").
				encodedAuthority(getAddress().getHostAddress() + ":" + getPort()).
				appendPath(String.valueOf(id)).
				appendPath(path.getName()).
				build();
	}

	@Override
	protected void handleRequest(Request request, OutputStream out) throws IOException
	{
		boolean head = "HEAD".equals(request.method);
		if(!head && !"GET".equals(request.method))
		{
			writeError(out, 405, "Method Not Allowed");
			return;
		}
		Path path = findPath(request.target);
		if(path == null || !path.isFile())
		{
			writeError(out, 404, "Not Found");
			return;
		}
		File file = path.getFile();
		long size = file.getSize();
		long[] range = parseRange(request.headers.get("range"), size);
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("Content-Type", OperationsService.getMimeType(_service, path));
		headers.put("Accept-Ranges", "bytes");
		if(range == null)
		{
			writeError(out, 416, "Range Not Satisfiable");
			return;
		}
		long start = range[0], end = range[1];
		headers.put("Content-Length", String.valueOf(end - start));
		boolean partial = request.headers.containsKey("range");
		if(partial)
		{
			headers.put("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + size);
			writeHead(out, 206, "Partial Content", headers);
		}
		else
			writeHead(out, 200, "OK", headers);
		if(head)
			return;
		RandomAccessIO io = file.getRandomAccessIO(File.AccessMode.Read);
		try
		{
			io.seek(start);
			byte[] buf = new byte[64 * 1024];
			long left = end - start;
			while(left > 0)
			{
				int n = io.read(buf, 0, (int) Math.min(buf.length, left));
				if(n < 0)
					break;
				out.write(buf, 0, n);
				left -= n;
			}
		}
		finally
		{
			io.close();
		}
	}

	/**
	 * A "bytes=a-b", "bytes=a-" or "bytes=-n" range of a file of the given size, as {start, end}
	 * with end exclusive; the whole file without a header (or with a form this server does not
	 * read, such as several ranges); null when the range lies outside the file.
	 */
	static long[] parseRange(String header, long size)
	{
		if(header == null || !header.startsWith("bytes=") || header.indexOf(',') >= 0)
			return new long[] {0, size};
		String spec = header.substring(6).trim();
		int dash = spec.indexOf('-');
		if(dash < 0)
			return new long[] {0, size};
		try
		{
			String from = spec.substring(0, dash).trim(), to = spec.substring(dash + 1).trim();
			long start, end;
			if(from.length() == 0)
			{
				long suffix = Long.parseLong(to);
				start = Math.max(0, size - suffix);
				end = size;
			}
			else
			{
				start = Long.parseLong(from);
				end = to.length() == 0 ? size : Math.min(size, Long.parseLong(to) + 1);
			}
			if(start >= size || start >= end)
				return null;
			return new long[] {start, end};
		}
		catch(NumberFormatException e)
		{
			return new long[] {0, size};
		}
	}

	private Path findPath(String target)
	{
		String[] parts = Uri.parse(target).getPathSegments().toArray(new String[0]);
		if(parts.length == 0)
			return null;
		try
		{
			synchronized(_files)
			{
				return _files.get(Integer.valueOf(parts[0]));
			}
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}

	private final OperationsService _service;
	private final Map<Integer, Path> _files = new HashMap<Integer, Path>();
	private int _filesCounter;
}
