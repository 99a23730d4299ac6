/*
 * Provides the file-browser screen of the file manager. It shows the activity's current location,
 * and that location may be a container, a device folder or a search result. The activity's
 * currentLocation and fileListAdapter are shared state read by almost every method. Options-menu
 * and context-menu actions turn into clipboard entries, dialogs, or tasks handed to the activity's
 * service helper or to OperationsService.runTask. Fragment arguments decide how it behaves.
 * "action_send" puts it in paste-only mode for files shared from other apps, and "select_location"
 * opens the location picker at once. The allow_browse flags limit what that picker offers.
 */
package com.brinetro.eds.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.HelpViewerActivity;
import com.brinetro.eds.android.activities.LocationsListActivity;
import com.brinetro.eds.android.activities.filemanager.BrowserRecord;
import com.brinetro.eds.android.activities.filemanager.FileListAdapter;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.dialogs.DeleteConfirmationDialog;
import com.brinetro.eds.android.dialogs.InstallTemplateDialog;
import com.brinetro.eds.android.dialogs.OneTimeNoticeDialog;
import com.brinetro.eds.android.dialogs.RenameFileDialog;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.helpers.ActivityHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.IntentHelper;
import com.brinetro.eds.android.helpers.TemplatesHelper;
import com.brinetro.eds.android.helpers.locations.ClipboardEntry;
import com.brinetro.eds.android.helpers.locations.ContentResolverLocation;
import com.brinetro.eds.locations.LocationsManager;
import com.brinetro.eds.android.helpers.locations.SearchLocation;
import com.brinetro.eds.android.service.CopyToTempTask;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.service.PrepareToSendTask;
import com.brinetro.eds.fs.FileSystem;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.search.SearchableFileSystem;
import com.brinetro.eds.fs.util.PathUtil;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.MountableLocation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

/**
 * Fields such as listView, selectionMode, allowFileSelect, allowFolderSelect and allowCreateFiles
 * are inherited from FSBrowserFragment and are set or read here.
 */
public class ContainerBrowserFragment extends FSBrowserFragment
{
	/**
	 * Tags the location-picker launch so onActivityResult can tell its result apart from other
	 * results the superclass handles.
	 */
	private static final int SELECT_LOCATION_REQUEST_CODE = 201;

	/**
	 * Builds the fragment from an activity intent. All extras are copied into the arguments, and
	 * two flags may be added. ACTION_PICK adds "action_pick". ACTION_SEND or ACTION_SEND_MULTIPLE
	 * add "action_send", which onCreate reads to enable paste-only mode. Any other action adds no
	 * flag.
	 */
	public static ContainerBrowserFragment fromIntent(Intent intent)
	{
		Bundle parameters;
		Bundle extras = intent.getExtras();
		// An intent without extras still gets an empty Bundle, so the getArguments() calls in
		// onCreate and refreshLocation have arguments to read.
		if (extras != null)
			parameters = new Bundle(extras);
		else
			parameters = new Bundle();

		String action = intent.getAction();
		if (Intent.ACTION_PICK.equals(action))
			parameters.putBoolean("action_pick", true);
		else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action))
			parameters.putBoolean("action_send", true);

		ContainerBrowserFragment f = new ContainerBrowserFragment();
		f.setArguments(parameters);
		return f;
	}

	/**
	 * Shares plain file paths with another app through a chooser. The list must not be empty,
	 * because the single-file branch calls files.get(0). Two or more files use
	 * ACTION_SEND_MULTIPLE with a generic type. One file gets a MIME type looked up from its
	 * extension.
	 */
	public static void sendFiles(Context context, List<Path> files)
	{
		Intent sendIntent = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		// FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that is not an Activity.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (files.size() > 1)
		{
			sendIntent.setType("*/*");
			ArrayList<Uri> imageUris = new ArrayList<>();
			for (Path file : files)
				imageUris.add(Uri.fromFile(new File(file.getPathString())));
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		}
		else
		{
			Path file = files.get(0);
			// The extension is lowercased with the device locale before the MimeTypeMap lookup, so
			// "Photo.JPG" is looked up as "jpg" and yields image/jpeg.
			String extension = file.getPathInfo().getFileExtension().toLowerCase(context.getResources().getConfiguration().locale);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			sendIntent.setType(mimeType == null ? "" : mimeType);
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file.getPathString())));
		}
		Intent chooser = Intent.createChooser(sendIntent, context.getString(R.string.send_files_to));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/**
	 * Copies or cuts by writing a serialized ClipboardEntry to the system clipboard as text. paste
	 * later reads it back through locationManager.getClipboardEntry. The entry holds the location,
	 * the selected paths and a "cut" flag. When nothing is checked, the selection falls back to
	 * selectedItem, and with a null item the path list can be empty. Multi-select is turned off
	 * afterwards.
	 */
	private void copyToClipboard(BrowserRecord selectedItem, boolean cut) throws ApplicationException
	{
		ArrayList<Path> selectedPaths = getSelectedPaths(selectedItem);
		ClipboardEntry clipboardEntry = new ClipboardEntry(getOperationsService().locationManager);
		// getTargetLocation is used so that copying from search results records the searched
		// location, not the virtual SearchLocation.
		clipboardEntry.location = getTargetLocation();
		if(selectedPaths != null)
			clipboardEntry.paths.addAll(selectedPaths);
		try
		{
			clipboardEntry.params.put("cut", cut);
		}
		catch (JSONException ignored)
		{
		}
		ActivityHelper.setClipboardText(getOperationsService().locationManager.context, clipboardEntry.toString());
		disableMultiSelect();
	}

	/**
	 * Pastes the clipboard entry into the current location. If the clipboard holds no entry,
	 * nothing happens. A "cut" flag of true moves the files, and a missing or false flag copies
	 * them. A paste into a ContainerLocation also shows the one-time notice stored under the
	 * "file_manager_post_paste" key.
	 */
	private void paste() throws ApplicationException
	{
		OperationsService ops = getOperationsService();
		ClipboardEntry ci = ops.locationManager.getClipboardEntry();
		if (ci != null)
		{
			Location pasteLocation = getFileManagerActivity().currentLocation;
			ArrayList<Path> sourcePaths = resolvePaths(ci.paths);
			if(ci.params.optBoolean("cut", false))
				ops.moveFiles(ci.location, pasteLocation, false, sourcePaths);
			else
			 ops.copyFiles(ci.location, pasteLocation, false, sourcePaths);
			if(pasteLocation instanceof ContainerLocation)
				OneTimeNoticeDialog.showDialog(getFragmentManager(), "file_manager_post_paste", ops.settings);
		}
	}

	/**
	 * Converts each item to a Path with PathUtil.toPathList, using the current location's current
	 * path as the base. Selection, clipboard and shared-item lists all go through here.
	 */
	private ArrayList<Path> resolvePaths(Collection<?> items)
	{
		return PathUtil.toPathList(getFileManagerActivity().currentLocation.getCurrentPath(), items);
	}

	/**
	 * Queries shorter than three characters are rejected with a toast, so "ab" is refused and
	 * "abc" is accepted. An accepted query clears the field and opens a SearchLocation that wraps
	 * the current location, so the results become a virtual location.
	 */
	void startSearch()
	{
		String query = searchEditText.getText().toString();
		if (query.length() < 3)
			Toast.makeText(getActivity(), getString(R.string.search_query_too_short), Toast.LENGTH_SHORT).show();
		else
		{
			searchEditText.setText("");
			SearchLocation searchLocation = new SearchLocation(getFileManagerActivity().currentLocation, query);
			getFileManagerActivity().openLocation(searchLocation);
		}
	}

	/**
	 * Handles the paste button in send mode. The items shared through the activity's intent are
	 * read through a ContentResolverLocation and copied into the current location, and then the
	 * activity closes. If the service is not bound yet, nothing happens. On an error the message
	 * is shown and the activity stays open.
	 */
	void pasteSentFiles()
	{
		FileManagerActivity activity = getFileManagerActivity();
		OperationsService ops = activity.getServiceHelper().service;
		if (ops != null)
		{
			try
			{
				ops.copyFiles(
						new ContentResolverLocation(activity),
						activity.currentLocation,
						false,
						resolvePaths(IntentHelper.getSentItems(activity.getIntent(), activity.getContentResolver()))
				);
				activity.finish();
			}
			catch (Exception e)
			{
				ErrorHandler.showError(e);
			}
		}
	}

	/**
	 * Resolves the real location to act on: for search results it is the SearchLocation's source
	 * location, otherwise the current location itself.
	 */
	private Location getTargetLocation()
	{
		Location dl = getFileManagerActivity().currentLocation;
		//If we're in a virtual location than we're interested with the source directory target
		if(dl instanceof SearchLocation)
			return ((SearchLocation)dl).sourceLocation;
		return dl;
	}

	/**
	 * Puts the location and selected paths into the dialog arguments. The "wipe_files" flag is the
	 * only difference between wipe and plain delete, and the confirmation dialog carries out the
	 * operation.
	 */
	private void showDeleteDialog(BrowserRecord selectedItem, boolean wipe)
	{
		Bundle args = new Bundle();
		LocationsManager.storePathsInBundle(args, getTargetLocation(), getSelectedPaths(selectedItem));
		args.putBoolean("wipe_files", wipe);
		DeleteConfirmationDialog.showDialog(getFragmentManager(), args);
	}

	private void showProperties(BrowserRecord selectedItem)
	{
		getFileManagerActivity().showProperties(selectedItem, false);
	}

	/**
	 * selectionMode 1 means multi-select; the toggle menu item compares getSelectionMode() against
	 * 1 to decide which way to switch.
	 */
	private void enableMultiSelect()
	{
		selectionMode = 1;
		getFileManagerActivity().fileListAdapter.setMultiSelectMode(true);
	}

	public final void disableMultiSelect()
	{
		// 2 is the value used for single selection; the adapter is switched in step so row
		// rendering matches the mode.
		selectionMode = 2;
		getFileManagerActivity().fileListAdapter.setMultiSelectMode(false);
	}

	/**
	 * Opens only files, and never in pick mode, where tapping a file must not leave the picker.
	 * Images, judged by an "image/" MIME prefix, open in the image viewer, and other files open in
	 * properties. Folders and null records are ignored here.
	 */
	final void openItem(BrowserRecord selectedItem)
	{
		FileManagerActivity act = getFileManagerActivity();
		if(selectedItem != null && selectedItem.isFile() && !act.isPickAction())
		{
			if(selectedItem != null && selectedItem.isFile() && OperationsService.getMimeType(getActivity(), selectedItem.getPath()).startsWith("image/"))
				act.showImage(selectedItem, true);
			else
				act.showProperties(selectedItem, true);
		}
	}

	/**
	 * When nothing is checked, the row the user acted on becomes the selection. Context-menu
	 * actions therefore work on an unchecked row, while options-menu actions pass null and get an
	 * empty list.
	 */
	private ArrayList<BrowserRecord> getSelectedItems(BrowserRecord initialItem)
	{
		ArrayList<BrowserRecord> res = getSelectedFiles();
		if(res.size() == 0 && initialItem != null)
			res.add(initialItem);
		return res;
	}

	private ArrayList<Path> getSelectedPaths(BrowserRecord initialItem)
	{
		return resolvePaths(getSelectedItems(initialItem));
	}

	/**
	 * By default the picker may offer device and container locations but not block devices;
	 * onCreate can override each from the fragment arguments.
	 */
	private boolean actionSend, allowBrowseDevice = true, allowBrowseContainer = true, allowBrowseBlockDevices = false;
	/**
	 * Launches LocationsListActivity with the custom SELECT_LOCATION action and the three allow
	 * flags; the chosen location arrives in onActivityResult.
	 */
	private void selectLocation()
	{
		Intent selectLocationIntent = new Intent(getActivity(), LocationsListActivity.class);
		selectLocationIntent.setAction("com.brinetro.eds.android.action.SELECT_LOCATION");
		selectLocationIntent.putExtra("allow_containers", allowBrowseContainer);
		selectLocationIntent.putExtra("allow_device", allowBrowseDevice);
		selectLocationIntent.putExtra("allow_block_dev", allowBrowseBlockDevices);
		startActivityForResult(selectLocationIntent, SELECT_LOCATION_REQUEST_CODE);
	}

	public final void startOperation(Bundle bundle)
	{
		getFileManagerActivity().getServiceHelper().addTask(new StartOperationTask(this, bundle));
	}

	@Override
	protected final int getLayoutId()
	{
		return R.layout.container_browser;
	}

	@Override
	public final void onFileSelected(BrowserRecord item)
	{
		super.onFileSelected(item);
		getFileManagerActivity().showProperties(null, true);
	}

	/**
	 * Both names are resolved against the current folder. With the current path /docs, "a.txt" and
	 * "b.txt" give /docs/a.txt and /docs/b.txt. The move runs as a queued MoveFileTask. A failure
	 * to get or combine the path is shown and no task is queued.
	 */
	public final void moveOrCopyFile(String filenameFrom, String filenameTo)
	{
		try
		{
			final Location dl = getFileManagerActivity().currentLocation;
			final Path path = dl.getCurrentPath();
			final Path source = path.combine(filenameFrom);
			final Path target = path.combine(filenameTo);
			getFileManagerActivity().getServiceHelper().addTask(new MoveFileTask(this, dl, source, target));
		}
		catch (IOException e)
		{
			ErrorHandler.showError(e);
		}
	}

	/**
	 * Argument keys that are absent keep the field defaults. All the selection and creation flags
	 * are assigned before super.onCreate runs. When "select_location" is true, the location picker
	 * opens right away.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		allowFileSelect = true;
		allowFolderSelect = true;
		Bundle args = getArguments();
		if(args != null)
		{
			actionSend = args.getBoolean("action_send", actionSend);
			allowBrowseContainer = args.getBoolean("allow_browse_container", allowBrowseContainer);
			allowBrowseDevice = args.getBoolean("allow_browse_device", allowBrowseDevice);
			allowBrowseBlockDevices = args.getBoolean("allow_browse_block_devices", allowBrowseBlockDevices);
		}
		allowVirtualLocationSelect = true;
		allowCreateFiles = true;
		super.onCreate(savedInstanceState);
		if(getArguments().getBoolean("select_location", false))
			selectLocation();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker is ignored. An OK result without a data URI also queues nothing.
		if(requestCode == SELECT_LOCATION_REQUEST_CODE && resultCode == Activity.RESULT_OK)
		{
			if (data.getData() != null)
				getFileManagerActivity().getServiceHelper().addTask(new LocationSelectedTask(this, data));
		}
	}

	@Override
	protected final void onItemOpened(BrowserRecord item)
	{
		super.onItemOpened(item);
		openItem(item);
	}

	/**
	 * Does not reload search results, whose content came from a query, or a fragment opened only
	 * to pick a location. Otherwise the reload runs as a queued RefreshLocationTask.
	 */
	public final void refreshLocation()
	{
		if (isVirtualLocation() || getArguments().getBoolean("select_location", false))
			return;
		getFileManagerActivity().getServiceHelper().addTask(new RefreshLocationTask(this));
	}

	private View searchPanel;
	private Button pasteButton;
	EditText searchEditText;

	/**
	 * Without a current location it returns before the superclass update. Otherwise the search
	 * panel is shown only when the file system implements SearchableFileSystem and reports that
	 * search is supported. If getFS fails, the error is shown and the panel keeps its previous
	 * visibility.
	 */
	@Override
	protected final void updateSearchPanel()
	{
		Location dl = getFileManagerActivity().currentLocation;
		if(dl == null)
			return;
		super.updateSearchPanel();
		try
		{
			final FileSystem fs = dl.getFS();
			searchPanel.setVisibility(fs instanceof SearchableFileSystem && ((SearchableFileSystem)fs).isSearchSupported() ? View.VISIBLE : View.GONE);
		}
		catch (IOException e)
		{
			ErrorHandler.showError(e);
		}
	}

	/**
	 * Binds the search and paste controls from the layout. The paste button appears only in send
	 * mode. The list is registered for long-press context menus handled below.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		searchPanel = v.findViewById(R.id.fsbSearchPanel);
		searchEditText = (EditText) v.findViewById(R.id.fsbSearchEditText);
		ImageButton searchButton = (ImageButton) v.findViewById(R.id.fsbSearchButton);
		searchButton.setOnClickListener(new SearchButtonClickListener(this));

		pasteButton = (Button) v.findViewById(R.id.fsbPasteButton);
		pasteButton.setOnClickListener(new PasteButtonClickListener(this));

		listView.setOnItemSelectedListener(
				new FileListItemSelectedListener(this));

		pasteButton.setVisibility(actionSend ? View.VISIBLE : View.GONE);
		registerForContextMenu(listView);
		return v;
	}

	/**
	 * Drops the view references so the destroyed view hierarchy is not held past onDestroyView.
	 */
	@Override
	public void onDestroyView()
	{
		searchPanel = null;
		searchEditText = null;
		super.onDestroyView();
	}

	/**
	 * Looks up the template task fragment by its shared tag, cancels it and removes it. It is
	 * called before a template removal starts and from release, so at most one task stays
	 * registered under that tag.
	 */
	public final void removeInstallTemplateTask()
	{
		InstallTemplateTaskFragment t = (InstallTemplateTaskFragment)getFragmentManager().findFragmentByTag(InstallTemplateTaskFragment.TAG);
		if(t != null)
		{
			t.cancel();
			getFragmentManager().
					beginTransaction().
					remove(t).
					commit();
		}
	}

	@Override
	public final void release()
	{
		removeInstallTemplateTask();
		super.release();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.file_browser_menu, menu);
	}

	/**
	 * File actions appear only when there is a location that is not virtual and send mode is off.
	 * Copy stays enabled with nothing checked, while cut, delete, properties and copy-to-temp need
	 * at least one checked item. Install-template needs a container location and a current path
	 * with a parent.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		Location dl = getFileManagerActivity().currentLocation;
		boolean isContLoc = dl instanceof ContainerLocation;
		boolean isVirtLoc = isVirtualLocation();
		boolean hasSelectedItems = getFileManagerActivity().fileListAdapter != null &&
		getSelectedFiles().size() > 0;

		boolean haveFilesItems = dl != null && !isVirtLoc && !actionSend;
		com.actionbarsherlock.view.MenuItem copyItem = menu.findItem(R.id.fbCopyMenuItem);
		copyItem.setVisible(haveFilesItems);

		com.actionbarsherlock.view.MenuItem cutItem = menu.findItem(R.id.fbCutMenuItem);
		cutItem.setVisible(haveFilesItems);
		cutItem.setEnabled(hasSelectedItems);

		com.actionbarsherlock.view.MenuItem deleteItem = menu.findItem(R.id.fbDeleteMenuItem);
		deleteItem.setVisible(haveFilesItems);
		deleteItem.setEnabled(hasSelectedItems);

		com.actionbarsherlock.view.MenuItem pasteItem = menu.findItem(R.id.fbPasteMenuItem);
		// Clipboard state is queried only when the paste item will be visible; if the service is
		// unavailable the error is shown and the enabled state is left as it was.
		if(haveFilesItems)
		{
			try
			{
				pasteItem.setEnabled(getOperationsService().locationManager.hasClipboardData());
			}
			catch (ApplicationException e)
			{
				ErrorHandler.showError(e);
			}
		}
		pasteItem.setVisible(haveFilesItems);

		com.actionbarsherlock.view.MenuItem propsItem = menu.findItem(R.id.fbPropertiesMenuItem);
		propsItem.setVisible(!isVirtLoc && !actionSend);
		propsItem.setEnabled(hasSelectedItems);

		com.actionbarsherlock.view.MenuItem copyToTempItem = menu.findItem(R.id.fbCopyToTempMenuItem);
		copyToTempItem.setVisible(haveFilesItems && isContLoc);
		copyToTempItem.setEnabled(hasSelectedItems);

		// Any failure while reading the path leaves curPath null, which disables install-template
		// below.
		Path curPath = null;
		try
		{
			if (dl != null)
			{
				curPath = dl.getCurrentPath();
				if(curPath != null)
					curPath = curPath.getParentPath();
			}
		}
		catch (IOException ignored)
		{
		}

		com.actionbarsherlock.view.MenuItem installTemplateItem = menu.findItem(R.id.fbInstallTemplateMenuItem);
		installTemplateItem.setEnabled(!isVirtLoc && isContLoc && curPath != null);
		installTemplateItem.setVisible(haveFilesItems && isContLoc);

		com.actionbarsherlock.view.MenuItem multiSelectItem = menu.findItem(R.id.fbToggleMultiSelectMenuItem);
		multiSelectItem.setVisible(haveFilesItems);

		// The new-file group is shown whenever allowCreateFiles is set, which onCreate always
		// does.
		menu.setGroupVisible(R.id.fbNewFileGroup, allowCreateFiles);

		com.actionbarsherlock.view.MenuItem browseItem = menu.findItem(R.id.fbBrowseMenuItem);
		browseItem.setVisible(!actionSend);
	}

	/**
	 * The superclass gets the item first. Actions here pass null as the item, so they act only on
	 * checked rows. Any exception is shown and the item is reported as unhandled.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		boolean result = true;
		if (!super.onOptionsItemSelected(item))
		{
			try
			{
				switch (item.getItemId())
				{
					case R.id.fbPasteMenuItem:
						paste();
						break;
					case R.id.fbCopyMenuItem:
						copyToClipboard(null, false);
						break;
					case R.id.fbCutMenuItem:
						copyToClipboard(null, true);
						break;
					case R.id.fbDeleteMenuItem:
						showDeleteDialog(null, false);
						break;
					case R.id.fbPropertiesMenuItem:
						showProperties(null);
						break;
					case R.id.fbBrowseMenuItem:
						selectLocation();
						break;
					case R.id.fbToggleMultiSelectMenuItem:
						if(getSelectionMode() == 1)
							disableMultiSelect();
						else
							enableMultiSelect();
						break;
					// Copies the checked files into the configured temp directory as a background
					// task. The finally block leaves multi-select even when nothing was checked or
					// starting the task throws.
					case R.id.fbCopyToTempMenuItem:
						ArrayList<Path> selPaths = getSelectedPaths(null);
						try
						{
							if (selPaths.size() > 0)
							{
								OperationsService ops = getOperationsService();
								Location wrkLoc = getFileManagerActivity().currentLocation;
								Context context = getActivity();
								String tempDir = getOperationsService().settings.getTempDirPath();
								ops.runTask(new CopyToTempTask(), CopyToTempTask.getParams(wrkLoc, selPaths, context, tempDir));
							}
						}
						finally
						{
							disableMultiSelect();
						}
						break;
					case R.id.fbInstallTemplateMenuItem:
						InstallTemplateDialog.showDialog(getFragmentManager());
						break;
					case R.id.helpMenuItem:
						HelpViewerActivity.showHelp(getActivity(), "details-file-operations.html");
						break;
					case R.id.fbExitMenuItem:
						getActivity().finish();
						break;
					default:
						result = false;
						break;
				}
			}
			catch (Exception e)
			{
				ErrorHandler.showError(e);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Adjusts the long-press menu for the row at info.position. Paste shows only when the service
	 * is bound and the clipboard has data. Wipe shows only outside containers, on locations that
	 * are neither read-only nor encrypted. Because onCreate sets allowVirtualLocationSelect,
	 * select-all shows whenever the service is bound.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.file_browser_context_menu, menu);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		BrowserRecord selectedItem = (BrowserRecord) listView.getItemAtPosition(info.position);
		Location dl = getFileManagerActivity().currentLocation;
		boolean isContLoc = dl instanceof ContainerLocation;

		MenuItem removeTemplateItem = menu.findItem(R.id.fbRemoveTemplateMenuItem);
		// A rename takes the new name in the current folder, which search results do not have.
		menu.findItem(R.id.fbRenameMenuItem).setVisible(!isVirtualLocation());
		try
		{
			// A file row hides remove-template. A folder row shows it only when it is inside a
			// container and TemplatesHelper recognises its path as a template. A folder with a
			// null path keeps the item as inflated.
			if(!selectedItem.isDirectory())
			{
				removeTemplateItem.setEnabled(false);
				removeTemplateItem.setVisible(false);
			}
			else if (selectedItem.getPath() != null)
			{
				removeTemplateItem.setEnabled(true);
				removeTemplateItem.setVisible(true);
				if (!isContLoc || !TemplatesHelper.isTemplate((ContainerLocation)dl, selectedItem.getPath()))
				{
					removeTemplateItem.setEnabled(false);
					removeTemplateItem.setVisible(false);
				}
			}
		}
		catch (Exception e)
		{
			ErrorHandler.showError(e);
		}

		OperationsService ops = getFileManagerActivity().getServiceHelper().service;
		MenuItem pasteItem = menu.findItem(R.id.fbPasteMenuItem);
		pasteItem.setVisible(ops != null && ops.locationManager.hasClipboardData());

		MenuItem wipeFilesItem = menu.findItem(R.id.fbWipeFilesMenuItem);
		wipeFilesItem.setVisible(ops != null && !isContLoc && !dl.isReadOnly() && !dl.isEncrypted());

		MenuItem selectAllItem = menu.findItem(R.id.fbSelectAllMenuItem);
		selectAllItem.setVisible(ops != null && !(isVirtualLocation() && !allowVirtualLocationSelect));
	}

	/**
	 * A row that resolves to no record is handed to the superclass. Any exception inside an action
	 * is shown, and the superclass then decides the result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		BrowserRecord selectedItem = (BrowserRecord) listView.getItemAtPosition(info.position);
		if (selectedItem == null)
			result = super.onContextItemSelected(item);
		else
		{
			try
			{
				switch (item.getItemId())
				{
					case R.id.fbPasteMenuItem:
						paste();
						break;
					case R.id.fbCopyMenuItem:
						copyToClipboard(selectedItem, false);
						break;
					case R.id.fbCutMenuItem:
						copyToClipboard(selectedItem, true);
						break;
					case R.id.fbDeleteMenuItem:
						showDeleteDialog(selectedItem, false);
						break;
					case R.id.fbRenameMenuItem:
					{
						RenameFileDialog.showDialog(getFragmentManager(), selectedItem.getPath().getName());
						break;
					}
					case R.id.fbPropertiesMenuItem:
						showProperties(selectedItem);
						break;
					// Folders are skipped when sending. For a mountable location that is not
					// mounted, each file is checked against the temp-size limit and handed to
					// PrepareToSendTask with the temp directory. Otherwise the paths are shared
					// directly through sendFiles, and nothing happens when only folders were
					// chosen.
					case R.id.fbSendToMenuItem:
					{
						ArrayList<BrowserRecord> selectedItems = getSelectedItems(selectedItem);
						try
						{
							if (selectedItems.size() > 0)
							{
								Location dl = getFileManagerActivity().currentLocation;
								if (dl instanceof MountableLocation && !((MountableLocation) dl).isMounted())
								{
									// The setting is in megabytes: a value of 10 gives 10485760
									// bytes, so an 11 MB file throws UserException and nothing is
									// sent.
									long maxFileSize = 1048576L * getOperationsService().settings.getMaxTempFileSize();
									String tmpDir = getOperationsService().settings.getTempDirPath();
									ArrayList<Path> paths = new ArrayList<>();
									for (BrowserRecord record : selectedItems)
									{
										if (record.isFile())
										{
											if(record.getSize() > maxFileSize)
												throw new UserException(getActivity(), R.string.err_temp_file_is_too_big);
											paths.add(record.getPath());
										}
									}
									OperationsService ops = getOperationsService();
									Context context = getActivity();
									ops.runTask(new PrepareToSendTask(), PrepareToSendTask.getParams(dl, paths, context, tmpDir));
								}
								else
								{
									ArrayList<Path> files = new ArrayList<>();
									for(BrowserRecord record : selectedItems)
									{
										if(record.isFile())
											files.add(record.getPath());
									}
									if(files.size() > 0)
										sendFiles(getActivity(), files);
								}
							}
						}
						finally
						{
							disableMultiSelect();
						}
						break;
					}
					case R.id.fbWipeFilesMenuItem:
						showDeleteDialog(selectedItem, true);
						break;
					// Any running template task is cancelled first. The removal fragment is then
					// added under InstallTemplateTaskFragment.TAG, the same tag
					// removeInstallTemplateTask searches for, and the template path is passed as a
					// string argument.
					case R.id.fbRemoveTemplateMenuItem:
					{
						Path p = selectedItem.getPath();
						removeInstallTemplateTask();
						RemoveTemplateTaskFragment t = new RemoveTemplateTaskFragment();
						Bundle args = new Bundle();
						args.putString("template_path", p.toString());
						t.setArguments(args);
						getFragmentManager().
								beginTransaction().
								add(t, InstallTemplateTaskFragment.TAG).
								commit();
						break;
					}
					case R.id.fbSelectAllMenuItem:
						selectAll();
						break;
					default:
						result = super.onContextItemSelected(item);
						break;
				}
			}
			catch (Exception e)
			{
				ErrorHandler.showError(e);
				result = super.onContextItemSelected(item);
			}
		}
		return result;
	}

	/**
	 * Checks every file and folder allowed by allowFileSelect and allowFolderSelect, then turns on
	 * multi-select. If anything was checked, the last checked record is reported to onFileSelected
	 * and the options menu is invalidated, so items that need a selection become enabled. An empty
	 * list still enters multi-select but triggers neither call.
	 */
	private void selectAll()
	{
		FileListAdapter adapter = getFileManagerActivity().fileListAdapter;
		BrowserRecord singleSelection = null;
		for(int i =0; i<adapter.getCount(); i++)
		{
			BrowserRecord item = (BrowserRecord) adapter.getItem(i);
			if(allowFileSelect && item.isFile())
			{
				item.setSelected(true);
				singleSelection = item;
			}
			if(allowFolderSelect && item.isDirectory())
			{
				item.setSelected(true);
				singleSelection = item;
			}
		}
		enableMultiSelect();
		if(singleSelection != null)
		{
			onFileSelected(singleSelection);
			ActivityHelper.invalidateOptionsMenu(getActivity());
		}
	}

}
