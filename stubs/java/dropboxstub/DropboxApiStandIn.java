/*
 * Stand-in for the Dropbox API servers (API and content hosts alike) on loopback, in plain HTTP.
 * The account's files are the files of one folder. It answers the calls the app makes:
 * files/list_folder, files/get_metadata, files/download (with a Range header), and
 * files/upload_session/start, append_v2 and finish; each call must carry the token that
 * DropboxSignIn hands back. The app reaches it through its "dropbox_api_host" setting
 * (getHost()).
 */
package dropboxstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One handler serves every call under /2/files/ on a loopback port chosen at start. It checks the
 * bearer token, takes the JSON argument from the Dropbox-API-Arg header or else the body, and
 * dispatches on the rest of the path. Upload sessions stay in memory from start through append_v2
 * to finish.
 */
public class DropboxApiStandIn implements HttpHandler
{
	public DropboxApiStandIn(File folder) throws IOException
	{
		_folder = folder;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		_server.createContext("/2/files/", this);
		_server.start();
	}

	public String getHost()
	{
		return "127.0.0.1:" + _server.getAddress().getPort();
	}

	public void stop()
	{
		_server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try
		{
			byte[] body = readAll(ex.getRequestBody());
			if(!("Bearer " + DropboxSignIn.TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization")))
			{
				reply(ex, 401, new JSONObject().put("error_summary", "invalid_access_token/").put("error", new JSONObject().put(".tag", "invalid_access_token")));
				return;
			}
			String header = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
			JSONObject arg = new JSONObject(header != null ? header : new String(body, StandardCharsets.UTF_8));
			String call = ex.getRequestURI().getPath().substring("/2/files/".length());
			// The path argument is ignored: this lists the files directly in the folder, skips
			// subfolders and never sets has_more. Dropbox lists the path it is given.
			if("list_folder".equals(call))
			{
				JSONArray entries = new JSONArray();
				File[] files = _folder.listFiles();
				for(File f: files)
					if(f.isFile())
						entries.put(metadata(f));
				reply(ex, 200, new JSONObject().put("entries", entries).put("cursor", "0").put("has_more", false));
			}
			else if("get_metadata".equals(call))
			{
				File f = file(arg.getString("path"));
				if(f.isFile())
					reply(ex, 200, metadata(f));
				else
					notFound(ex);
			}
			else if("download".equals(call))
				download(ex, file(arg.getString("path")));
			else if("upload_session/start".equals(call))
			{
				String id = "session" + _sessions.size();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(body);
				_sessions.put(id, data);
				reply(ex, 200, new JSONObject().put("session_id", id));
			}
			else if("upload_session/append_v2".equals(call))
			{
				// The cursor's offset is not checked here, unlike Dropbox, which refuses an append
				// at the wrong offset with an incorrect_offset error.
				_sessions.get(arg.getJSONObject("cursor").getString("session_id")).write(body);
				reply(ex, 200, null);
			}
			else if("upload_session/finish".equals(call))
			{
				ByteArrayOutputStream data = _sessions.remove(arg.getJSONObject("cursor").getString("session_id"));
				data.write(body);
				// An existing file is always overwritten whatever the commit mode, unlike Dropbox,
				// whose default add mode refuses an existing path with a conflict.
				File f = file(arg.getJSONObject("commit").getString("path"));
				OutputStream out = new FileOutputStream(f);
				try
				{
					data.writeTo(out);
				}
				finally
				{
					out.close();
				}
				reply(ex, 200, metadata(f));
			}
			else
				reply(ex, 404, new JSONObject().put("error_summary", "unknown call " + call));
		}
		catch(JSONException e)
		{
			reply(ex, 400, null);
		}
	}

	private final File _folder;
	private final HttpServer _server;
	private final Map<String, ByteArrayOutputStream> _sessions = new HashMap<>();

	private File file(String path)
	{
		return new File(_folder, path.substring(1));
	}

	/**
	 * Sends the file or the range of it that the Range header ("bytes=first-last" or
	 * "bytes=first-") asks for, with its metadata in the Dropbox-API-Result header.
	 */
	private void download(HttpExchange ex, File f) throws IOException, JSONException
	{
		if(!f.isFile())
		{
			notFound(ex);
			return;
		}
		long first = 0, last = f.length() - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		if(range != null)
		{
			String[] r = range.substring("bytes=".length()).split("-");
			first = Long.parseLong(r[0]);
			if(r.length > 1)
				last = Math.min(last, Long.parseLong(r[1]));
		}
		byte[] data = new byte[(int) Math.max(0, last - first + 1)];
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try
		{
			raf.seek(first);
			raf.readFully(data);
		}
		finally
		{
			raf.close();
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Dropbox-API-Result", metadata(f).toString());
		ex.sendResponseHeaders(range != null ? 206 : 200, data.length == 0 ? -1 : data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	private static void notFound(HttpExchange ex) throws IOException, JSONException
	{
		reply(ex, 409, new JSONObject().put("error_summary", "path/not_found/").put("error", new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found"))));
	}

	private static JSONObject metadata(File f) throws JSONException
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = df.format(new Date(f.lastModified()));
		return new JSONObject().put(".tag", "file").put("name", f.getName()).put("id", "id:" + f.getName())
				.put("client_modified", time).put("server_modified", time).put("rev", String.format("%015x", f.lastModified()))
				.put("size", f.length()).put("path_lower", "/" + f.getName().toLowerCase(Locale.US)).put("path_display", "/" + f.getName());
	}

	private static void reply(HttpExchange ex, int code, JSONObject result) throws IOException
	{
		byte[] data = (result == null ? "null" : result.toString()).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
		ex.close();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		for(int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
