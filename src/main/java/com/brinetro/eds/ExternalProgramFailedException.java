/*
 * Carries the exit code and output of a failed external command, with a message that lists the
 * command, code and output.
 */
package com.brinetro.eds;

public class ExternalProgramFailedException extends ApplicationException
{
	private static final long serialVersionUID = 1L;
	
	private final int _exitCode;
	public final String _output;
	
	
	public ExternalProgramFailedException(int exitCode, String output, String ...args)
	{
		super(buildMessage(exitCode, output, args));
		_exitCode = exitCode;
		_output = output;
	}
	
	private static String buildMessage(int exitCode, String output, String ...args)
	{
		// Each argument is followed by one space, so ("ls", "-l") becomes "ls -l " with a trailing
		// space.
		String cmd = "";
		for(String arg: args)
			cmd += arg + " ";
        return String.format("External program failed.\nCommand: %s\nExit code: %d\nOutput: %s", cmd, exitCode, output);
	}
}
