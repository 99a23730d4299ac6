/*
 * Shows the settings of one container location as a list of property items held by a
 * PropertiesManager. Items are enabled or disabled depending on whether the container is open and
 * on the app's feature level. onCreate registers every item and keeps the ids that addItem
 * returns, and onRestoreState then checks the location type and sets the item states. Static
 * helpers let other classes in the package flag a pending settings write, suppress the default
 * back handling or switch to the opened state. Leaving through back saves the location settings,
 * applies or resets the service's location settings, and may queue a settings-write task.
 */
package com.brinetro.eds.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.dialogs.HiddenContainerDialog;
import com.brinetro.eds.android.helpers.ActivityTaskHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.lifecycle.ActivityHost;
import com.brinetro.eds.android.helpers.lifecycle.LifecycleHelper;
import com.brinetro.eds.android.locations.LocationSettings;
import com.brinetro.eds.android.settings.PropertiesManager;
import com.brinetro.eds.android.settings.SettingsProvider;
import com.brinetro.eds.locations.ContainerLocation;

import java.io.IOException;

@SuppressLint("TrulyRandom") 
public class ContainerSettingsActivity extends LocationAccessFragmentActivity implements ActivityHost, SettingsProvider
{
	
	
	@Override
	public final Context getContext() 
	{		
		return this;
	}
	
	/**
	 * Requires the activity's location to be a ContainerLocation, or the cast throws. Search is
	 * enabled and the external settings are saved before the indexing task fragment is added, and
	 * reindex is passed through to that fragment.
	 */
	static void startIndexing(ContainerSettingsActivity activity, boolean reindex) throws IOException
	{
		ContainerLocation container = (ContainerLocation)activity.location;
		container.getContainerSettings().searchEnabled = true;
		container.saveExternalSettings();
		activity.getSupportFragmentManager().beginTransaction().add(IndexLocationTaskFragment.newInstance(reindex), "IndexLocationTask").commit();
	}
	
	/**
	 * With an open container, the encryption, keyfile, password and change-password items are
	 * enabled and hidden options are disabled. With a closed container that is reversed, and the
	 * hash and file-system items are disabled too. When the container is open, the hash and
	 * file-system items keep whatever state they had.
	 */
	private void applyPreferenceState(boolean hasEncryptionData)
	{
		propertiesManager.setItemEnabled(encryptionPrefsId, hasEncryptionData);
		propertiesManager.setItemEnabled(keyfilesPrefsId, hasEncryptionData);
		propertiesManager.setItemEnabled(passwordPrefsId, hasEncryptionData);
		propertiesManager.setItemEnabled(changePasswordPrefsId, hasEncryptionData);
		propertiesManager.setItemEnabled(hiddenOptionsPrefsId, !hasEncryptionData);
		if(!hasEncryptionData)
		{
			propertiesManager.setItemEnabled(hashPrefsId, hasEncryptionData);
			propertiesManager.setItemEnabled(filesystemPrefsId, hasEncryptionData);
		}
	}
	
	static void setOpenedState(ContainerSettingsActivity activity)
	{
		activity.applyPreferenceState(true);
	}
	
	/**
	 * Always returns true. onBackPressed reads this flag after destroyAll to decide whether to
	 * queue a settings-write task.
	 */
	static boolean setSettingsChanged(ContainerSettingsActivity activity)
	{
		activity.settingsChanged = true;
		return true;
	}
	
	/**
	 * Always returns true. If this is set during back handling, the default back action is skipped
	 * and the activity stays open.
	 */
	static boolean setSkipBackPress(ContainerSettingsActivity activity)
	{
		activity.skipBackPress = true;
		return true;
	}
	
	/**
	 * Holds the Bundle from onCreate until onRestoreState has used it, then is cleared. Later
	 * restores therefore fall back to each item's stored state.
	 */
	private Bundle savedItemsState;
	
	@Override
	protected final void onRestoreState(Bundle savedInstanceState)
	{
		super.onRestoreState(savedInstanceState);
		// Any location that is not a ContainerLocation closes the activity.
		if(!(location instanceof ContainerLocation))
			finish();
		else
		{
			if(savedItemsState==null)
				propertiesManager.pauseAll();
			else
				propertiesManager.saveAllState(savedItemsState);
			
			if(((ContainerLocation)location).isOpen())
			{
				applyPreferenceState(true);
				restoreSettingsState();
			}
			else
				applyPreferenceState(false);
			
			// At feature level 0, the cache-password, keyfile-cache and PIM items are disabled
			// whatever the open state.
			if(appState.current.features.getLevel() == 0)
			{
				propertiesManager.setItemEnabled(cachePasswordPrefsId, false);
				propertiesManager.setItemEnabled(keyfileCachePrefsId, false);
				propertiesManager.setItemEnabled(pimPrefsId, false);
			}
			
			savedItemsState = null;
		}
		
	}
	
	@Override
	public final LifecycleHelper getLifecycleHelper() 
	{		
		return lifecycleHelper;
	}

	@Override
	public FragmentActivity getActivity() 
	{
		return this;
	}

	@Override
	public ActivityTaskHelper getTaskHelper()
	{
		return getServiceHelper();
	}

	final PropertiesManager propertiesManager = new PropertiesManager();

	@Override
	public final PropertiesManager getPropertiesManager() 
	{		
		return propertiesManager;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The lifecycle helper gets the first chance at each result, and only results it does not
		// handle reach the property items.
		if(!lifecycleHelper.onActivityResult(requestCode, resultCode, data))
			propertiesManager.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() 
	{
		try
		{		
			// The result carries the location URI with a folder MIME type and RESULT_OK, replacing
			// the RESULT_CANCELED set in onCreate.
			Intent result = new Intent();
			result.setDataAndType(location.getUri(), "resource/folder");
			setResult(Activity.RESULT_OK, result);
			// Both flags are cleared before destroyAll and saveSettings. Only what gets set during
			// those calls decides the write task and the back skip below.
			settingsChanged = false;
			skipBackPress = false;
			propertiesManager.destroyAll();
			location.saveSettings();
			
			// If the service is bound, changed active location settings are applied and restarted.
			// Otherwise pending changes are reset.
			if(getTaskHelper().service!=null)
			{
				LocationSettings locationSettings = getTaskHelper().service.locationSettings;
				if(locationSettings.isActive() && locationSettings.isChanged())
				{
					locationSettings.apply();
					locationSettings.restart();
				}
				else
					locationSettings.reset();
			}
			if(settingsChanged)
				getSupportFragmentManager().beginTransaction().add(WriteSettingsTaskFragment.newInstance(), "WriteSettingsTask").commit();
			if(!skipBackPress)
				super.onBackPressed();
		}
		catch(Exception e)
		{
			// An exception thrown before the last step leaves the activity open, because the
			// default back handling is then never reached.
			ErrorHandler.showError(e);
		}	
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept for onRestoreState and restoreSettingsState, which pick between bundle state and
		// stored item state by whether this is null.
		savedItemsState = savedInstanceState;
		setContentView(R.layout.container_settings);
		setResult(Activity.RESULT_CANCELED);
		ListView lv =  (ListView) findViewById(android.R.id.list);		
		propertiesManager.attachToListView(lv);
		lifecycleHelper.onCreate(savedInstanceState);
		// Items appear in the list in the order they are added here. Category headers keep no id,
		// since nothing looks them up.
		propertiesManager.addItem(new GeneralCategoryProperty(this, this));
		
		passwordPrefsId = propertiesManager.addItem(new PasswordProperty(this, this));
		
		keyfilesPrefsId = propertiesManager.addItem(new KeyfilesProperty(this, this));
		changePasswordPrefsId = propertiesManager.addItem(new ChangePasswordProperty(this));
		pimPrefsId = propertiesManager.addItem(new PimProperty(this, this));

		hiddenPrefsId = propertiesManager.addItem(new HiddenContainerProperty(this));

		propertiesManager.addItem(new CacheCategoryProperty(this));
		
		cachePasswordPrefsId = propertiesManager.addItem(new CachePasswordProperty(this, this));
		keyfileCachePrefsId = propertiesManager.addItem(new KeyfileCacheProperty(this, this));
		
		propertiesManager.addItem(new AdvancedCategoryProperty(this, this));
		
		propertiesManager.addItem(new ViewImageProperty(this));
		
		encryptionPrefsId = propertiesManager.addItem(new EncryptionAlgorithmProperty(this, this));
		
		hashPrefsId = propertiesManager.addItem(new HashAlgorithmProperty(this, this));
		filesystemPrefsId = propertiesManager.addItem(new FileSystemProperty(this, this));
		
		wipePrefsId = propertiesManager.addItem(new WipeProperty(this));
		backupPrefsId = propertiesManager.addItem(new BackupProperty(this));
		aboutPrefsId = propertiesManager.addItem(new AboutProperty(this));
		
		hiddenOptionsPrefsId = propertiesManager.addItem(new HiddenOptionsProperty(this, this));
		
		// Called last, so every item id is assigned before the location is opened.
		openLocation(savedInstanceState, false);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		lifecycleHelper.onResume();
	}	
	
	@Override
	public void onResumeFragments()
	{
		super.onResumeFragments();
		lifecycleHelper.onResumeFragments();
		
		// findVisibleItem returns null when the item is not shown, and then this step is skipped.
		// Pending work starts here, after fragments have resumed, and the pending value is cleared
		// so the work runs once.
		ChangePasswordProperty changePasswordPrefs = (ChangePasswordProperty)propertiesManager.findVisibleItem(changePasswordPrefsId);
		if(changePasswordPrefs!=null && changePasswordPrefs.pendingPasswordData!=null)
		{
			changePasswordPrefs.activity.getSupportFragmentManager()
				.beginTransaction()
				.add(ChangePasswordTaskFragment.newInstance(changePasswordPrefs.pendingPasswordData), "ChangePasswordTask")
				.commit();	
			changePasswordPrefs.pendingPasswordData = null;
		}
		
		HiddenContainerProperty hiddenPrefs = (HiddenContainerProperty)propertiesManager.findVisibleItem(hiddenPrefsId);
		if(hiddenPrefs!=null && hiddenPrefs.pendingState!=null)
		{
			HiddenContainerDialog.showDialog(hiddenPrefs.activity.getSupportFragmentManager(), hiddenPrefs.dialogState);		
			hiddenPrefs.pendingState = null;
		}
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		lifecycleHelper.onSaveInstanceState(outState);
		propertiesManager.saveState(outState);
	}
	
	/**
	 * Reloads the hash, encryption, keyfile and password items from the saved bundle while one is
	 * still held, and otherwise from each item's own stored state.
	 */
	final void restoreSettingsState()
	{
		if(savedItemsState==null)
		{
			propertiesManager.findItem(hashPrefsId).loadState();
			propertiesManager.findItem(encryptionPrefsId).loadState();
			propertiesManager.findItem(keyfilesPrefsId).loadState();
			propertiesManager.findItem(passwordPrefsId).loadState();
		}
		else
		{
			propertiesManager.findItem(hashPrefsId).loadState(savedItemsState);
			propertiesManager.findItem(encryptionPrefsId).loadState(savedItemsState);
			propertiesManager.findItem(keyfilesPrefsId).loadState(savedItemsState);
			propertiesManager.findItem(passwordPrefsId).loadState(savedItemsState);
		}
	}
	
	/**
	 * Ids returned by addItem in onCreate, used to find items and toggle their enabled state.
	 */
	private int passwordPrefsId;
	private int keyfilesPrefsId;
	private int encryptionPrefsId;
	int filesystemPrefsId;
	int hashPrefsId;
	private int changePasswordPrefsId;
	private int cachePasswordPrefsId;
	private int keyfileCachePrefsId;
	private int pimPrefsId;
	private int hiddenPrefsId;
	int wipePrefsId;
	private int hiddenOptionsPrefsId;
	int backupPrefsId;	
	int aboutPrefsId;
	
	boolean settingsChanged;
	boolean skipBackPress;

	final u3.AppState appState = u3.AppState.getInstance();
	
	LifecycleHelper lifecycleHelper = new ContainerSettingsLifecycleHelper(this, this);
}
