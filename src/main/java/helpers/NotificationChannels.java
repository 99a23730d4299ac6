package helpers;

/**
 * The ids of the notification channels made while the program runs, null until made. Code that
 * makes one holds the lock of this class.
 */
public class NotificationChannels
{
	public static String syncOperationsChannelId;
}
