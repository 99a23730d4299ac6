/*
 * Shows a list of records beside, or instead of, an editor for one record, using a wide
 * side-by-side layout or a single-pane layout chosen from the settings. Once the location is open,
 * onRestoreState adds the list fragment and a headless load task. Each record that is read or
 * saved passes through onRecordLoaded, which keeps recordsByName and updates the list adapter from
 * it. Opening another record first saves the one in the editor, and in the single-pane layout the
 * editor takes the list's place on the back stack. Fragments are found by tag and count only while
 * they are added.
 */
package com.brinetro.eds.android.activities.recordseditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.sorting.SortListener;
import com.brinetro.eds.android.activities.HelpViewerActivity;
import com.brinetro.eds.android.activities.LocationAccessFragmentActivity;
import com.brinetro.eds.android.fragments.RecordEditorFragment;
import com.brinetro.eds.android.fragments.RecordsListFragment;
import com.brinetro.eds.android.fragments.TaskListener;
import com.brinetro.eds.android.helpers.records.RecordFieldView;
import com.brinetro.eds.android.helpers.records.RecordEntry;
import com.brinetro.eds.android.helpers.records.Record;
import com.brinetro.eds.android.helpers.records.RecordHost;
import com.brinetro.eds.android.helpers.ActivityHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.settings.AppSettings;
import com.brinetro.eds.android.views.RecordEditorView;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class RecordEditorActivity extends LocationAccessFragmentActivity implements SortListener, RecordHost {
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityHelper.applyTheme(this);
		// The progress feature must be requested before setContentView, or Android throws; the
		// spinner is then hidden until work starts.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		wideLayout = AppSettings.isWideLayout(new AppSettings(this), this);
		setContentView(
				wideLayout ? 
						R.layout.record_editor_activity_wide :
						R.layout.record_editor_activity);
		fragmentManager = getSupportFragmentManager();
		setProgressBarIndeterminateVisibility(false);
		// After a restart the manager brings back both fragments, but the single-pane layout shows
		// only one, so the restored editor is dropped and the list stays.
		if(savedInstanceState!=null) {
			if(!wideLayout && (findRecordsListFragment()!=null && findRecordEditorFragment()!=null))
				removeSecondaryFragment();
		}
	}

	/**
	 * In the single-pane layout the list in the primary container is removed in the same
	 * transaction and put on the back stack, so Back restores it. When no list is showing because
	 * an editor is already open, no back-stack entry is added. In the wide layout the list stays
	 * beside the editor.
	 */
	private RecordEditorFragment openRecordEditor(String name, boolean editMode) 
	{
		FragmentTransaction ft = fragmentManager.beginTransaction();
		RecordEditorFragment ref = RecordEditorFragment.newInstance(
				location,
				name,
				editMode);
        ft.replace(R.id.secondaryFragmentContainer, ref, "RecordEditorFragment");
        if(!wideLayout) {
	        Fragment f = fragmentManager.findFragmentById(R.id.primaryFragmentContainer);
	        if( f!= null) {
	        	ft.remove(f);
	        	ft.addToBackStack(null);
	        }
		}
        ft.commit();
        ActivityHelper.invalidateOptionsMenu(this);
        return ref;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.record_activity_menu, menu);
	    return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			switch (item.getItemId()) 
			{
		    case R.id.helpMenuItem:		    	
				HelpViewerActivity.showHelp(this, "details-records-editor.html");        
		        break;    
		    }
		}
		catch (Exception e) 
	    {
	    	ErrorHandler.showError(e);
	    }		
		// Every item, handled or not, still goes to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onSortOrderChanged(int sortOrder) 
	{
	    // The order is saved first so a list built later starts with it.
	    getServiceHelper().service.settings.setRecordsSortMode(sortOrder);
	    RecordsListFragment f = findRecordsListFragment();
	    if(f!= null) {
	    	f.setSortMode(sortOrder);
			// Adding an empty list with sort set only re-sorts what the adapter already holds,
			// using the fragment's comparator after setSortMode.
			updateRecords(Arrays.asList(new Record[]{}), false, true);
	    }
	}
	
	/**
	 * Nothing happens while the list fragment is not added or has no adapter yet; records stay in
	 * recordsByName and onRecordsReload can push them later. For example, clear=true with the
	 * map's values replaces the whole list with every known record.
	 */
	final void updateRecords(Collection<Record> records, boolean clear, boolean sort)
	{
		RecordsListFragment f = findRecordsListFragment();
		if(f!= null && f.adapter !=null) {
			if(clear)
				f.adapter.clear();
			for(Record r:records)
				f.adapter.add(r);
			if(sort && f.comparator!=null)
				f.adapter.sort(f.comparator);
		}
	}
	
	/**
	 * A fragment the manager still holds under the tag but that is not added counts as absent, so
	 * callers never touch a detached list.
	 */
	private RecordsListFragment findRecordsListFragment()
	{
		RecordsListFragment f = (RecordsListFragment)fragmentManager.findFragmentByTag("RecordsListFragment");
		return f!=null && f.isAdded() ?
				f :
				null;
	}
	
	/**
	 * Follows the same rule as findRecordsListFragment, for the editor.
	 */
	private RecordEditorFragment findRecordEditorFragment()
	{
		RecordEditorFragment f = (RecordEditorFragment)fragmentManager.findFragmentByTag("RecordEditorFragment");
		return f!=null && f.isAdded() ?
				f :
				null;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The location stays null until it is opened, so each resume tries again from savedState.
		if(location == null)
			openLocation(savedState, true);
	}
	
	@Override
	protected void onRestoreState(Bundle savedState)
	{
		super.onRestoreState(savedState);
		try
		{
			if(findRecordsListFragment() == null) {				
				// In the single-pane layout an editor already fills the screen, so no list is
				// built under it; the wide layout always needs the list.
				if(wideLayout || findRecordEditorFragment() == null) {
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.replace(
							R.id.primaryFragmentContainer, 
							RecordsListFragment.newInstance(getServiceHelper().service.settings.getRecordsSortMode()), 
							"RecordsListFragment");			
			        ft.commit();
			        ActivityHelper.invalidateOptionsMenu(this);
				}
			}
			// A load task kept across a restart is still running, so a second load is not started.
			if(fragmentManager.findFragmentByTag("LoadRecordsTask")!=null)
				return;
			Fragment f = LoadRecordsTaskFragment.newInstance(location);
			fragmentManager.beginTransaction().add(f, "LoadRecordsTask").commit();
		}
		catch(Exception e)
		{
			ErrorHandler.showError(e);
		}
	}
	
	/**
	 * The removal is not put on the back stack, so Back cannot bring the fragment back.
	 */
	private void removeSecondaryFragment() 
	{
		Fragment f = fragmentManager.findFragmentById(R.id.secondaryFragmentContainer);
        if( f!= null)
        	fragmentManager.beginTransaction().remove(f).commit();			        
        ActivityHelper.invalidateOptionsMenu(this);
	}
	
	@Override
	public void onBackPressed()
	{
		RecordEditorFragment f = findRecordEditorFragment();
		// When the editor's saveRecord(true) returns true, the press is consumed and the screen
		// stays; otherwise normal back handling runs.
		if(f != null && f.saveRecord(true))
			return;
		super.onBackPressed();
	}
	
	/**
	 * Holds every loaded record except the one named "default", keyed by name. The map's size at
	 * insertion becomes a new record's sortIndex, so the first record gets 0 and the second gets
	 * 1.
	 */
	final Map<String, Record> recordsByName = new HashMap<String, Record>();
	
	@Override
	public void onRecordLoaded(Record rec) 
	{
		try
		{
			rec.refresh();
			RecordEditorFragment ref = findRecordEditorFragment();
			if(ref!=null) {
				String recName = rec.getName();
				// If the record open in the editor was saved (saveRecord passes that object), its
				// field views are refreshed and the edit flag is cleared. A reload from the files
				// brings new objects and leaves unsaved edits counted.
				if(ref.record!=null && ref.record.getName().equals(recName) && rec == ref.record) {
					// reload the field views of the record being shown
					RecordEditorView view = ref.editorView;
					for(int i = 0; i < view.fieldsHolder.getChildCount(); i++)
						((RecordFieldView)view.fieldsHolder.getChildAt(i)).refresh();
					view.modified = false;
				}
			}
			if(!"default".equals(rec.getName())) {
				// A known name replaces the old object in the map. The list is then rebuilt from
				// the map, because the adapter still holds the old object.
				if(!recordsByName.containsKey(rec.getName())) {
					rec.sortIndex = recordsByName.size();
					recordsByName.put(rec.getName(), rec);
					updateRecords(Arrays.asList(new Record[]{rec}), false, true);
				}
				else {
					recordsByName.put(rec.getName(), rec);
					updateRecords(recordsByName.values(), true, true);
				}
			}
		}
		catch(Exception e)
		{
			ErrorHandler.showError(e);
		}
	}

	@Override
	public void onRecordEdit(String recordName) 
	{		
		RecordEditorFragment ref = findRecordEditorFragment();
		if(ref!=null)
			ref.saveRecord(false);
		// The old record is saved with the false flag, and the result is ignored. A null name
		// comes from openRecord and opens a new record.
		openRecordEditor(recordName, true);
	}
	
	@Override
	public void onRecordsReload()
	{
		// Rebuilds the list from the records already held, without reading them again.
		updateRecords(recordsByName.values(), true, true);
	}

	@Override
	public void onRecordView(String recordName)
	{
		RecordEditorFragment ref = findRecordEditorFragment();
		if(ref!=null)
			ref.saveRecord(false);		
		// Like onRecordEdit, but opens the record read-only.
		openRecordEditor(recordName, false);
	}
	
	@Override
	public void onRecordRemoved(String recordName) 
	{
		// Taking the record out of the map first keeps the name out of later rebuilds, even if
		// disposal or deletion below fails.
		Record rec = recordsByName.remove(recordName);
		if(rec != null) {
			try
			{
				// Each entry's data is disposed and the record file deleted before the list is
				// rebuilt.
				for(RecordEntry re: rec.entries)
					re.fieldType.disposeEntry(re);
				rec.file.getFile().delete();
				updateRecords(recordsByName.values(), true, true);
				// A wide layout clears the editor pane when it shows the removed record. A narrow
				// one pops back to the list, but only while an editor is showing.
				if(wideLayout) {
					RecordEditorFragment ref = findRecordEditorFragment();
					if(ref != null && ref.record != null && recordName.equals(ref.record.getName()))
						removeSecondaryFragment();
				}
				else {
					if(findRecordEditorFragment()!=null)
						fragmentManager.popBackStack();
				}
			}
			catch(Exception e)
			{
				ErrorHandler.showError(e);
			}
		}
	}
	
	/**
	 * A null name opens a new record for editing; a name opens that record for viewing.
	 */
	@Override
	public void openRecord(String recordName)
	{
		if(recordName == null)
			onRecordEdit(null);
		else
			onRecordView(recordName);
	}

	/**
	 * Starts reading the records unless the location is not open yet (onRestoreState reads them
	 * then) or a load is running.
	 */
	@Override
	public void loadRecords()
	{
		if(location != null && fragmentManager.findFragmentByTag("LoadRecordsTask") == null)
			fragmentManager.beginTransaction().add(LoadRecordsTaskFragment.newInstance(location), "LoadRecordsTask").commit();
	}

	@Override
	public void saveRecord(Record rec) throws ApplicationException, JSONException
	{
		// An exception from save reaches the caller before the list or the editor is touched. The
		// same object is then passed on so the editor can match it by identity.
		rec.save();
		onRecordLoaded(rec);
	}

	/**
	 * Read once in onCreate. It picks the layout and whether the list and editor may show
	 * together.
	 */
	private boolean wideLayout;
	private FragmentManager fragmentManager;
	
	final TaskListener listener = new LoadRecordsTaskListener(this);
}
