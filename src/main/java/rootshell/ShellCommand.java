/*
 * Sends calls to a setup binary through a ShellProcess as binaryPath -f "name(args);" and reads
 * the reply. execute parses a status line, run only sends, and runForOutput returns the raw
 * output. formatCommand records the call name in lastCommand, which readLastResult uses to find
 * the status line, so readLastResult must follow a formatted send.
 */
package rootshell;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.ExternalProgramFailedException;

import executil.ProcessUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import shell.ShellProcess;

public class ShellCommand
{

	public ShellCommand(String binaryPath, ShellProcess process)
	{
		this.binaryPath = binaryPath;
		this.process = process;
	}

	@SneakyThrows
	public String execute(int flags, String name, Object... args)
	{
		// The call is sent on this process and the status line is parsed. Every caller passes 0
		// for flags.
		try {
			send(formatCommand(name, args));
			return readResult(name);
		} catch (IOException e) {
			throw new ApplicationException("Failed executing command", e);
		}
	}

	public void run(String name, Object... args) throws ApplicationException
	{
		try {
			send(formatCommand(name, args));
		} catch (IOException e) {
			throw new ApplicationException("Failed executing command", e);
		}
	}

	public void send(String commandCall) throws IOException
	{
		process.executeCommand(buildArgs(commandCall));
	}

	public String runForOutput(String name, Object... args) throws ApplicationException
	{
		try {
			send(formatCommand(name, args));
			return process.waitResult();
		} catch (IOException e) {
			throw new ApplicationException("Failed executing command", e);
		}
	}

	public String readLastResult() throws ExternalProgramFailedException, IOException
	{
		return readResult(lastCommand);
	}

	/**
	 * Example: name mount with args a and true gives mount("a","1");.
	 */
	public String formatCommand(String name, Object... args)
	{
		lastCommand = name;
		return String.format("%s;",
				new CommandCall(name, args));
	}

	/**
	 * The whole call travels as one argument after -f.
	 */
	public Object[] buildArgs(String commandCall)
	{
		return new Object[]{binaryPath, "-f", commandCall};
	}

	public final String binaryPath;
	public final ShellProcess process;
	public String lastCommand;

	/**
	 * Collects the lines before the first line matching "name: OK" or "name: error N", each ending
	 * in a newline. For output "done\nmount: OK" it returns "done\n". With "mount: error -5" it
	 * throws code -5 with the collected text, and with no status line it throws code 0.
	 */
	public final String readResult(String commandName) throws ExternalProgramFailedException, IOException
	{
		String output = process.waitResult();
		StringBuilder result = new StringBuilder();
		Pattern checkResPattern = Pattern.compile(String.format("^%s:\\s*(?:OK|error\\s+(-?[0-9]+))\\s*$", commandName));
		ProcessUtil.LineIterator lines = new ProcessUtil.LineIterator(new StringReader(output));
		while (lines.hasNext()) {
			String line = lines.next();
			Matcher m = checkResPattern.matcher(line);
			if (m.matches()) {
				String errCode = m.group(1);
				if (errCode != null)
					throw new ExternalProgramFailedException(Integer.valueOf(errCode), result.toString(), "eds-setup");
				else
					return result.toString();
			} else {
				result.append(line);
				result.append('\n');
			}
		}

		throw new ExternalProgramFailedException(0, result.toString(), "eds-setup");
	}

	public static class CommandCall
	{
		public final String name;
		public final Object[] args;

		public CommandCall(String name, Object... args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(name);
			sb.append('(');
			// A null becomes '' and a nested CommandCall is inserted unquoted. Booleans become "1"
			// or "0". Anything else is quoted, with backslashes doubled before quotes are escaped.
			// Each argument is followed by a comma.
			for (Object arg : args) {
				if (arg == null) {
					sb.append("''");
				} else if (arg instanceof CommandCall) {
					sb.append(arg);
				} else {
					sb.append('"');
					if (arg instanceof Boolean) {
						sb.append(((Boolean) arg) ? "1" : "0");
					} else {
						String v = arg.toString();
						v = v.replace("\\", "\\\\");
						v = v.replace("\"", "\\\"");
						sb.append(v);
					}
					sb.append('"');
				}
				sb.append(',');
			}
			// Removes the last comma, so an empty argument list renders as name().
			if (args.length > 0)
				sb.deleteCharAt(sb.length() - 1);
			sb.append(")");
			return sb.toString();
		}
	}
}
