package com.brinetro.eds.android.helpers.records;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A record of the records editor: one JSON file in the records folder, named by the record's id,
 * holding the title, the properties and the fields in their order. The record "default" holds the
 * fields that every new record starts with.
 */
public class Record
{
	public static Path getRecordPath(Path dir, String id) throws ApplicationException
	{
		try
		{
			return dir.combine(id);
		}
		catch(IOException e)
		{
			throw new ApplicationException("Failed to open record " + id, e);
		}
	}

	public static String generateId()
	{
		return UUID.randomUUID().toString();
	}

	public Record(Path dir, String id) throws ApplicationException
	{
		this(getRecordPath(dir, id));
	}

	public Record(Path file)
	{
		this.file = file;
	}

	public final Path file;
	public String title = "";
	public JSONObject properties = new JSONObject();
	public final List<RecordEntry> entries = new ArrayList<RecordEntry>();
	public int sortIndex;
	/**
	 * The file's last change (ms), read by refresh; 0 while the file does not exist.
	 */
	public long modifiedTime;

	public String getName()
	{
		return file.getName();
	}

	public String getTitle()
	{
		return title;
	}

	public JSONObject getProperties()
	{
		return properties;
	}

	/**
	 * Reads the record file. A record whose file does not exist stays empty.
	 */
	public void load() throws ApplicationException, JSONException
	{
		if(!file.isFile())
			return;
		try
		{
			InputStream in = file.getFile().getInputStream();
			try
			{
				setFieldsData(Util.readToString(in));
			}
			finally
			{
				in.close();
			}
		}
		catch(IOException e)
		{
			throw new ApplicationException("Failed to read record " + getName(), e);
		}
	}

	public void save() throws ApplicationException, JSONException
	{
		String data = getFieldsData();
		try
		{
			File f = file.exists() ? file.getFile() : file.getParentPath().getDirectory().createFile(file.getName());
			OutputStream out = f.getOutputStream();
			try
			{
				out.write(data.getBytes(StandardCharsets.UTF_8));
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			throw new ApplicationException("Failed to save record " + getName(), e);
		}
	}

	/**
	 * @return the record as the JSON text of its file
	 */
	public String getFieldsData() throws JSONException
	{
		JSONArray a = new JSONArray();
		for(RecordEntry e: entries)
			a.put(new JSONObject().put("type", e.fieldType.type).put("label", e.label).put("value", e.value));
		return new JSONObject().put("title", title).put("properties", properties).put("fields", a).toString();
	}

	public void setFieldsData(String data) throws JSONException
	{
		JSONObject o = new JSONObject(data);
		JSONArray a = o.getJSONArray("fields");
		title = o.getString("title");
		properties = o.optJSONObject("properties") == null ? new JSONObject() : o.getJSONObject("properties");
		entries.clear();
		for(int i = 0; i < a.length(); i++)
		{
			JSONObject f = a.getJSONObject(i);
			RecordEntry e = RecordField.get(f.getString("type")).createEntry();
			e.label = f.optString("label");
			e.value = f.optString("value");
			entries.add(e);
		}
	}

	/**
	 * Reads the file's last change, the key of the date sort modes.
	 */
	public void refresh() throws IOException
	{
		modifiedTime = file.isFile() ? file.getFile().getModifiedDate().getTime() : 0;
	}

	@Override
	public String toString()
	{
		return title;
	}
}
