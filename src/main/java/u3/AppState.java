package u3;

/**
 * The purchased feature level. No key or purchase raises it here: it stays at the lowest level
 * (0); only a test's own call may set it.
 */
public class AppState
{
	public static AppState getInstance()
	{
		return _instance;
	}

	public final State current = new State();

	public static class State
	{
		public final Features features = new Features();
	}

	public static class Features
	{
		public int getLevel()
		{
			return _level;
		}

		int _level;
	}

	private static final AppState _instance = new AppState();
}
