package com.brinetro.eds.android.fragments;

import android.os.Bundle;

import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.helpers.TemplatesHelper;
import com.brinetro.eds.fs.Path;

/**
 * Removes the template of the folder given by the argument "template_path" (a path of the
 * current location's file system). It is added under InstallTemplateTaskFragment's tag, so that
 * one template task runs at a time.
 */
public class RemoveTemplateTaskFragment extends InstallTemplateTaskFragment
{
	@Override
	protected void doWork(FileManagerActivity activity, Path currentPath, Bundle args) throws Exception
	{
		TemplatesHelper.removeTemplate(activity.currentLocation.getFS().getPath(args.getString("template_path")));
	}
}
