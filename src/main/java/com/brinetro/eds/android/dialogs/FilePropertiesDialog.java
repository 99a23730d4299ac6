/*
 * Builds the properties text once, in showDialog, and stores it in the arguments along with an
 * optional path to open, so onCreateDialog only reads the bundle. getText makes that text, and the
 * Open button calls back into FileManagerActivity.openFile with the stored path string.
 */
package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.Formatter;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.filemanager.BrowserRecord;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;

import java.text.DateFormat;
import java.util.List;

import ui.dialog.DismissClickListener;

/**
 * Shows the path, size and date of one file or folder, or the count and total size of several.
 * For one file it offers Open.
 */
public class FilePropertiesDialog extends DialogFragment
{
	public static final String TAG = "FilePropertiesDialog";

	public static void showDialog(FragmentManager fm, Context context, List<BrowserRecord> records)
	{
		FilePropertiesDialog d = new FilePropertiesDialog();
		Bundle args = new Bundle();
		args.putString("text", getText(context, records));
		// Open is offered only when exactly one record is a file; folders and multiple records get
		// no open_path and so no Open button.
		if(records.size() == 1 && records.get(0).isFile())
			args.putString("open_path", records.get(0).getPath().getPathString());
		d.setArguments(args);
		d.show(fm, TAG);
	}

	/**
	 * For one record its path, size (files) and date; for several their count and total size.
	 */
	public static String getText(Context context, List<BrowserRecord> records)
	{
		StringBuilder sb = new StringBuilder();
		// An empty list takes the else branch and reports 0 items with a total size of 0.
		if(records.size() == 1)
		{
			BrowserRecord rec = records.get(0);
			sb.append(context.getString(R.string.fb_path, rec.getPath().getPathString()));
			if(rec.isFile())
				sb.append('\n').append(context.getString(R.string.fb_size, Formatter.formatFileSize(context, rec.getSize())));
			// A record with no known date shows only its path, plus its size if it is a file.
			if(rec.getModifiedDate() != null)
				sb.append('\n').append(context.getString(R.string.fb_modified, DateFormat.getDateTimeInstance().format(rec.getModifiedDate())));
		}
		else
		{
			long size = 0;
			// Folders add their size field, which BrowserRecord leaves at 0, so only files count:
			// files of 1000 and 500 bytes plus one folder give a total of 1500.
			for(BrowserRecord rec: records)
				size += rec.getSize();
			sb.append(context.getString(R.string.fb_items_count, records.size()));
			sb.append('\n').append(context.getString(R.string.fb_size, Formatter.formatFileSize(context, size)));
		}
		return sb.toString();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final String openPath = getArguments().getString("open_path");
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).
				setTitle(R.string.fb_properties).
				setMessage(getArguments().getString("text")).
				setNegativeButton(android.R.string.ok, new DismissClickListener());
		// OK sits on the negative button so that Open can take the positive slot when there is a
		// file to open.
		if(openPath != null)
			b.setPositiveButton(R.string.fb_open, new DialogInterface.OnClickListener()
			{
				// The host must be a FileManagerActivity; openFile resolves the path string
				// against its current location.
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((FileManagerActivity) getActivity()).openFile(openPath);
				}
			});
		return b.create();
	}
}
