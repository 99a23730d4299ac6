package com.brinetro.eds.android.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects kept while the service runs (e.g. file previews), dropped when it stops.
 */
public class CacheHelper
{
	public static synchronized Object get(String key)
	{
		return _cache.get(key);
	}

	public static synchronized void put(String key, Object value)
	{
		_cache.put(key, value);
	}

	public static synchronized void clear()
	{
		_cache.clear();
	}

	private static final Map<String, Object> _cache = new HashMap<String, Object>();
}
