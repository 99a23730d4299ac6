package com.brinetro.eds.android.helpers;

import com.brinetro.eds.android.errors.DuplicateTemplateNameException;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.ContainerLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import filebrowser.TemplateConfig;

/**
 * A template is a folder of a container that holds a template config file (".eds", JSON read by
 * TemplateConfig). The one template the program installs is the records database ("custdb").
 */
public class TemplatesHelper
{
	public static final String CONFIG_FILE_NAME = ".eds";
	public static final String RECORDS_DATABASE_TEMPLATE = "custdb";

	/**
	 * @return true when the folder has an enabled template config
	 */
	public static boolean isTemplate(ContainerLocation location, Path folder) throws IOException, JSONException
	{
		TemplateConfig config = getTemplateConfig(folder);
		return config != null && !config.disabled;
	}

	/**
	 * @return the folder's template config, null when it has none
	 */
	public static TemplateConfig getTemplateConfig(Path folder) throws IOException, JSONException
	{
		Path configPath = folder.combine(CONFIG_FILE_NAME);
		if(!configPath.isFile())
			return null;
		InputStream in = configPath.getFile().getInputStream();
		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while((n = in.read(b)) >= 0)
				buf.write(b, 0, n);
			return new TemplateConfig(new String(buf.toByteArray(), StandardCharsets.UTF_8));
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Makes the folder name in parent and writes the template's config into it.
	 * @return the new folder
	 * @throws DuplicateTemplateNameException when parent already has an entry of that name
	 */
	public static Path installTemplate(Path parent, String name, String templateName) throws IOException, JSONException, DuplicateTemplateNameException
	{
		if(parent.combine(name).exists())
			throw new DuplicateTemplateNameException();
		Path folder = parent.getDirectory().createDirectory(name).getPath();
		JSONObject config = new JSONObject();
		config.put("template_name", templateName);
		config.put("template_files", new JSONArray().put(CONFIG_FILE_NAME));
		OutputStream out = folder.getDirectory().resolveFile(CONFIG_FILE_NAME).getOutputStream();
		try
		{
			out.write(config.toString().getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			out.close();
		}
		return folder;
	}

	/**
	 * Deletes the template config of the folder, which then is a plain folder; its files stay.
	 */
	public static void removeTemplate(Path folder) throws IOException
	{
		Path configPath = folder.combine(CONFIG_FILE_NAME);
		if(configPath.exists())
			configPath.getFile().delete();
	}
}
