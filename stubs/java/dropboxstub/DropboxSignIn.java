/*
 * Stand-in for the Dropbox OAuth2 sign-in (the SDK's AuthActivity and the account's web page):
 * the user is taken to approve at once, and the access token that DropboxApiStandIn accepts is
 * handed back.
 */
package dropboxstub;

import android.content.Context;

public class DropboxSignIn
{
	public static final String TOKEN = "stand-in-access-token";

	public static void startOAuth2Authentication(Context context, String appKey)
	{
		_token = TOKEN;
	}

	/**
	 * @return the token of the last sign-in, null before one
	 */
	public static String getOAuth2Token()
	{
		return _token;
	}

	private static String _token;
}
