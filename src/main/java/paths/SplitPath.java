package paths;

/**
 * A "/"-separated path split at its last "/": "/a/b" has the parent "/a" and the name "b". The
 * root "/" has an empty name and no parent.
 */
public class SplitPath
{
	public SplitPath(String path)
	{
		while (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		_path = path.isEmpty() ? "/" : path;
	}

	public SplitPath getParent()
	{
		if (_path.equals("/"))
			return null;
		int pos = _path.lastIndexOf('/');
		return new SplitPath(pos <= 0 ? "/" : _path.substring(0, pos));
	}

	public String getName()
	{
		return _path.substring(_path.lastIndexOf('/') + 1);
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof SplitPath && _path.equals(((SplitPath) o)._path);
	}

	@Override
	public int hashCode()
	{
		return _path.hashCode();
	}

	@Override
	public String toString()
	{
		return _path;
	}

	private final String _path;
}
