package com.brinetro.eds.util.root;

import com.brinetro.eds.ExternalProgramFailedException;
import com.brinetro.eds.android.EdsApplication;
import com.brinetro.eds.android.settings.AppSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import shell.ShellProcess;

/**
 * A root shell: one su process that runs the commands sent to it one after another. The program
 * shares one shell, taken with acquire and handed back with release; a shell made with new
 * RootShell() is a session of its own, ended by release.
 */
public class RootShell implements ShellProcess
{
	/**
	 * Takes the su command from the settings. In SuperSU mode the shells run su with
	 * --mount-master, so their mounts are seen by every app.
	 */
	public static void init(boolean superSuMode)
	{
		_superSuMode = superSuMode;
		_suCommand = AppSettings.getSettings(EdsApplication.getAppContext()).getSuPath();
	}

	/**
	 * Gives the shared shell to this thread until it calls release. A thread that holds it may
	 * take it again.
	 */
	public static RootShell acquire()
	{
		_lock.lock();
		if (_shell == null)
			_shell = new RootShell();
		return _shell;
	}

	public static void release(RootShell shell)
	{
		if (shell == _shell)
			_lock.unlock();
		else
			shell.stop();
	}

	/**
	 * Runs one command in the shared shell.
	 *
	 * @return its output
	 */
	@SneakyThrows
	public static String execute(String... cmd)
	{
		RootShell shell = acquire();
		try
		{
			shell.executeCommand((Object[]) cmd);
			return shell.waitResult();
		}
		finally
		{
			release(shell);
		}
	}

	/**
	 * Ends the shared shell's su process.
	 */
	public static void close()
	{
		_lock.lock();
		try
		{
			if (_shell != null)
				_shell.stop();
			_shell = null;
		}
		finally
		{
			_lock.unlock();
		}
	}

	public RootShell()
	{
		useSuperSu = _superSuMode;
	}

	public boolean useSuperSu;

	/**
	 * Sends the command, each argument quoted for the shell. The su process starts with the first
	 * command (and again after it has ended).
	 */
	@Override
	public void executeCommand(Object... args) throws IOException
	{
		if (_process == null || !_process.isAlive())
			start();
		StringBuilder sb = new StringBuilder();
		_command = new String[args.length];
		for (int i = 0; i < args.length; i++)
		{
			_command[i] = args[i].toString();
			sb.append('\'');
			sb.append(_command[i].replace("'", "'\\''"));
			sb.append("' ");
		}
		// The command reads no input of ours; the exit code follows its output after the mark.
		sb.append("</dev/null\necho ");
		sb.append(EXIT_CODE_MARK);
		sb.append("$?\n");
		_input.write(sb.toString());
		_input.flush();
	}

	/**
	 * @return the output of the last command, each line ending in a newline
	 */
	@Override
	public String waitResult() throws IOException, ExternalProgramFailedException
	{
		StringBuilder output = new StringBuilder();
		String line;
		while ((line = _output.readLine()) != null)
		{
			int pos = line.indexOf(EXIT_CODE_MARK);
			if (pos < 0)
			{
				output.append(line);
				output.append('\n');
				continue;
			}
			// Output that does not end in a newline stands before the mark on its line.
			if (pos > 0)
			{
				output.append(line, 0, pos);
				output.append('\n');
			}
			int exitCode = Integer.parseInt(line.substring(pos + EXIT_CODE_MARK.length()).trim());
			if (exitCode != 0)
				throw new ExternalProgramFailedException(exitCode, output.toString(), _command);
			return output.toString();
		}
		stop();
		throw new IOException("The root shell has ended");
	}

	private static final String EXIT_CODE_MARK = ":eds-root-shell-exit-code:";
	private static final ReentrantLock _lock = new ReentrantLock();
	private static RootShell _shell;
	private static boolean _superSuMode;
	private static String _suCommand = "su";

	private Process _process;
	private Writer _input;
	private BufferedReader _output;
	private String[] _command = new String[0];

	private void start() throws IOException
	{
		stop();
		ArrayList<String> cmd = new ArrayList<>();
		cmd.add(_suCommand);
		if (useSuperSu)
			cmd.add("--mount-master");
		_process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		_input = new OutputStreamWriter(_process.getOutputStream(), StandardCharsets.UTF_8);
		_output = new BufferedReader(new InputStreamReader(_process.getInputStream(), StandardCharsets.UTF_8));
	}

	private void stop()
	{
		if (_process == null)
			return;
		try
		{
			_input.close();
		}
		catch (IOException ignored)
		{
		}
		_process.destroy();
		_process = null;
	}
}
