package shell;

import com.brinetro.eds.ExternalProgramFailedException;

import java.io.IOException;

/**
 * A running shell that takes one command at a time: executeCommand sends it, waitResult waits
 * for it to end and gives its output.
 */
public interface ShellProcess
{
	void executeCommand(Object... args) throws IOException;

	/**
	 * @throws ExternalProgramFailedException when the command ends with a nonzero exit code
	 */
	String waitResult() throws IOException, ExternalProgramFailedException;
}
