/*
 * Runs setup-tool calls on a root shell. The binary path comes from SetupManager's setup file, so
 * the first construction triggers SetupManager's one-time version check.
 */
package rootshell;

import com.brinetro.eds.ExternalProgramFailedException;
import com.brinetro.eds.util.root.RootShell;

import java.io.IOException;

import shell.ShellProcess;

public class RootShellCommand extends ShellCommand
{
	public RootShellCommand(ShellProcess process)
	{
		super(SetupManager.getInstance().getSetupFile().getPath(), process);
	}

	/**
	 * The shared shell is released in finally, even when the call throws.
	 */
	public static String runRoot(String name, Object... args)
	{
		RootShell shell = RootShell.acquire();
		try {
			RootShellCommand cmd = new RootShellCommand(shell);
			return cmd.execute(0, name, args);
		} finally {
			RootShell.release(shell);
		}
	}

	/**
	 * Same as runRoot.
	 */
	public static String execute(String name, Object... args) throws ExternalProgramFailedException
	{
		return runRoot(name, args);
	}

	/**
	 * Returns the raw output without checking the status line. process must be a RootShell, or the
	 * cast throws.
	 */
	public static String runAndRead(ShellProcess process, String command) throws ExternalProgramFailedException, IOException
	{
		RootShellCommand cmd = new RootShellCommand(process);
		Object[] cmdArgs = cmd.buildArgs(command);
		((RootShell)process).executeCommand(cmdArgs);
		return ((RootShell)process).waitResult();
	}
}
