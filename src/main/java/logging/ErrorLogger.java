package logging;

import com.brinetro.eds.android.helpers.ErrorHandler;

/**
 * The other version's name for ErrorHandler; all members sit there.
 */
public class ErrorLogger extends ErrorHandler
{
	public static ErrorLogger instance;
}
