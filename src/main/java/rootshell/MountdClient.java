/*
 * Wraps a rendered setup-tool call in an open_with_edsmntd request: each argument is escaped and
 * quoted, and the request type depends on waitForExit.
 */
package rootshell;

import com.brinetro.eds.util.root.RootShell;

import shell.ShellProcess;

public class MountdClient extends RootShellCommand
{
	public MountdClient(ShellProcess process)
	{
		super(process);
	}

	/**
	 * Always waits for exit and requests the result signal.
	 */
	public static String runMountd(String name, Object... args)
	{
		RootShell shell = RootShell.acquire();
		try {
			MountdClient cmd = new MountdClient(shell);
			return cmd.openWithEdsmntd(
					"eds-setup",
					true,
					true,
					cmd.formatCall(name, args));
		} finally {
			RootShell.release(shell);
		}
	}

	public String formatCall(String name, Object... args)
	{
		return new CommandCall(name, args).toString() + ";";
	}

	public String openWithEdsmntd(String path, boolean waitForExit, boolean sendResultSignal, String... args)
	{
		String commandType = waitForExit ?
				"open_with_edsmntd_and_wait" :
				"open_with_edsmntd";
		StringBuilder sb = new StringBuilder(path);
		sb.append(' ');
		if (sendResultSignal)
			sb.append("--send-result ");
		for (String arg : args) {
			// Backslashes are doubled before quotes are escaped, so the backslash added for a
			// quote is not doubled again.
			String v = arg;
			v = v.replace("\\", "\\\\");
			v = v.replace("\"", "\\\"");
			sb.append('"');
			sb.append(v);
			sb.append("\" ");
		}
		// Drops the space left after the last argument or flag.
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		return runRoot(commandType, sb.toString());
	}
}
