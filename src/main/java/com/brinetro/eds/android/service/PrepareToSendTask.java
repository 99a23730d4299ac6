package com.brinetro.eds.android.service;

import com.brinetro.eds.android.fragments.ContainerBrowserFragment;
import com.brinetro.eds.fs.Path;

import java.util.List;

/**
 * Copies the files to send into the temp folder and offers the copies to other apps, for files
 * of a location that other apps cannot read as they are.
 */
public class PrepareToSendTask extends CopyToTempTask
{
	@Override
	protected void onCopied(Params params, List<Path> copies)
	{
		if(copies.size() > 0)
			ContainerBrowserFragment.sendFiles(params.context, copies);
	}
}
