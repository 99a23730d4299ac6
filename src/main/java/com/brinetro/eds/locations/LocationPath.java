package com.brinetro.eds.locations;

import android.net.Uri;

/**
 * The place of a location given as text: an absolute file path ("/sdcard/c.eds") or a URI
 * ("smb://server/share/c.eds"). getUri() gives the URI in both cases.
 */
public class LocationPath
{
	public LocationPath(String pathOrUri)
	{
		_pathOrUri = pathOrUri;
	}

	public Uri getUri()
	{
		return toUri(_pathOrUri);
	}

	@Override
	public String toString()
	{
		return _pathOrUri;
	}

	/**
	 * A text that starts with a scheme ("smb:", "file:") is parsed as a URI, any other text is a
	 * file path.
	 */
	public static Uri toUri(String pathOrUri)
	{
		if(pathOrUri.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
			return Uri.parse(pathOrUri);
		return new Uri.Builder().scheme("file").authority("").path(pathOrUri).build();
	}

	private final String _pathOrUri;
}
