/*
 * Shows a help page from the app's bundled help assets in a WebView, with the chapter file chosen
 * by an intent extra.
 */
package com.brinetro.eds.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.brinetro.eds.android.R;

public class HelpViewerActivity extends Activity
{
	/**
	 * Intent extra key that holds the chapter file name read in onCreate.
	 */
	public static String chapterExtra = "help_chapter";
	
	public static void showHelp(Context context, String chapter)
	{
		Intent intent = new Intent(context, HelpViewerActivity.class);
		intent.putExtra(chapterExtra, chapter);
		context.startActivity(intent);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);		
        setContentView(R.layout.help_viewer);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The two file-URL access settings exist only from API 16, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{            
        	webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        	webView.getSettings().setAllowFileAccessFromFileURLs(true);
		}
        webView.setWebViewClient(new HelpWebViewClient());
        String chapter = getIntent().getStringExtra(chapterExtra);
        // When no chapter is given, the help index page is loaded.
        if(chapter == null)
        	chapter = "index.html";
        Uri.Builder builder = Uri.parse("file:///android_asset/help/").buildUpon();
        // appendPath encodes the chapter as one path segment, so a name that contains a slash does
        // not reach a subfolder.
        builder.appendPath(chapter);
        webView.loadUrl(builder.build().toString());
    }
	
	private WebView webView;
}
