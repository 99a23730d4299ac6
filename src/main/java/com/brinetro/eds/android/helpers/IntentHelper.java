package com.brinetro.eds.android.helpers;

import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.brinetro.eds.android.helpers.locations.ContentResolverLocation;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads what other apps hand over in intents.
 */
public class IntentHelper
{
	/**
	 * @return the streams of an ACTION_SEND (one EXTRA_STREAM) or ACTION_SEND_MULTIPLE (a list)
	 * intent, as paths of a ContentResolverLocation
	 */
	public static Collection<Path> getSentItems(Intent intent, final ContentResolver resolver) throws IOException
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if(Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))
		{
			ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if(list != null)
				uris.addAll(list);
		}
		else
		{
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if(uri != null)
				uris.add(uri);
		}
		// The location reads through the resolver given here.
		FileSystem fs = new ContentResolverLocation(new ContextWrapper(null)
		{
			@Override
			public ContentResolver getContentResolver()
			{
				return resolver;
			}
		}).getFS();
		ArrayList<Path> res = new ArrayList<Path>();
		for(Uri uri: uris)
			res.add(fs.getPath(uri.toString()));
		return res;
	}
}
