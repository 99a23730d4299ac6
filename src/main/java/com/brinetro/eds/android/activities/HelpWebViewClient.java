package com.brinetro.eds.android.activities;

import android.webkit.WebViewClient;

/**
 * Being set as the client, it keeps the links between the help pages inside the help viewer.
 */
public class HelpWebViewClient extends WebViewClient
{
}
