package executil;

import com.brinetro.eds.ExternalProgramFailedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

/**
 * Runs programs as the app itself (without root).
 */
public class ProcessUtil
{
	/**
	 * Lets the file's owner execute it.
	 */
	public static void makeExecutable(String path) throws IOException
	{
		if (!new File(path).setExecutable(true, true))
			throw new IOException("Failed making file executable: " + path);
	}

	/**
	 * Runs the command and waits for it to end.
	 *
	 * @return what it wrote to stdout and stderr
	 * @throws ExternalProgramFailedException when it ends with a nonzero exit code
	 */
	public static String execute(String... cmd) throws IOException, ExternalProgramFailedException
	{
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		try
		{
			process.getOutputStream().close();
			LineIterator lines = new LineIterator(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			while (lines.hasNext())
			{
				output.append(lines.next());
				output.append('\n');
			}
			int exitCode = process.waitFor();
			if (exitCode != 0)
				throw new ExternalProgramFailedException(exitCode, output.toString(), cmd);
			return output.toString();
		}
		catch (InterruptedException e)
		{
			throw new InterruptedIOException("Interrupted while waiting for " + cmd[0]);
		}
		finally
		{
			process.destroy();
		}
	}

	/**
	 * Reads a text line by line.
	 */
	public static class LineIterator
	{
		public LineIterator(Reader reader)
		{
			_reader = new BufferedReader(reader);
		}

		public boolean hasNext() throws IOException
		{
			if (_next == null)
				_next = _reader.readLine();
			return _next != null;
		}

		public String next() throws IOException
		{
			if (!hasNext())
				throw new NoSuchElementException();
			String line = _next;
			_next = null;
			return line;
		}

		private final BufferedReader _reader;
		private String _next;
	}
}
