package com.brinetro.eds.android.service;

import com.brinetro.eds.fs.Path;

import java.io.IOException;

/**
 * Moves files and folders into the current folder of the destination location. An entry already
 * in that folder stays. Within one file system an entry whose name is free there is moved as it
 * is; otherwise it is copied and the original deleted, wiped first when wipe is set.
 */
public class MoveFilesOperation extends FilesOperation
{
	public MoveFilesOperation(boolean wipe)
	{
		_wipe = wipe;
	}

	@Override
	protected void processPath(Path path, Path targetDir, boolean overwrite, OperationTask task) throws IOException
	{
		if(path.getFileSystem() == targetDir.getFileSystem() && targetDir.getPathString().equals(path.getParentPath().getPathString()))
			return;
		if(path.getFileSystem() == targetDir.getFileSystem() && !targetDir.combine(path.getName()).exists())
		{
			if(path.isDirectory())
			{
				if(isInside(targetDir, path))
					throw new IOException("Cannot move folder " + path.getPathString() + " into itself");
				path.getDirectory().moveTo(targetDir.getDirectory());
			}
			else
				path.getFile().moveTo(targetDir.getDirectory());
			return;
		}
		copy(path, targetDir, overwrite, task);
		if(task == null || !task.isCancelled())
			DeleteFilesOperation.delete(path, _wipe, task);
	}

	private final boolean _wipe;
}
