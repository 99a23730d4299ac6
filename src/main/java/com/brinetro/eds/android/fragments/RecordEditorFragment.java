/*
 * Shows one record in a RecordEditorView, lets the user switch it into edit mode, and lets the
 * user save or delete it from the action bar menu. onCreateView inflates the layout and queues a
 * RecordOpenCallback with the host's service helper. loadRecord then uses an OperationsService to
 * resolve the location, load the field descriptors, and open an existing record or create a new
 * one. The editorView, record and location fields are shared by the menu, dialog and
 * activity-result handlers. The host activity must implement RecordHost, which onCreate checks.
 */
package com.brinetro.eds.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.doomonafireball.betterpickers.datepicker.DatePickerDialogFragment.DatePickerDialogHandler;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment.TimePickerDialogHandler;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.dialogs.DeleteRecordDialog;
import com.brinetro.eds.android.dialogs.SaveChangesDialog;
import com.brinetro.eds.android.helpers.ActivityHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.records.RecordField;
import com.brinetro.eds.android.helpers.records.Record;
import com.brinetro.eds.android.helpers.records.RecordFieldView;
import com.brinetro.eds.android.helpers.records.RecordHost;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.android.views.FieldDescriptorsAdapter;
import com.brinetro.eds.android.views.RecordEditorView;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.locations.Location;

import java.util.ArrayList;

import org.json.JSONException;

public class RecordEditorFragment extends SherlockFragment implements DatePickerDialogHandler, TimePickerDialogHandler
{

	/**
	 * A null recordId leaves the record_id key absent, and loadRecord then creates a new record.
	 */
	public static RecordEditorFragment newInstance(
			Location location,
			String recordId,
			boolean isEditMode)
	{
		Bundle args = new Bundle();
		args.putParcelable("location_uri", location.getUri());
		if(recordId != null)
			args.putString("record_id", recordId);
		args.putBoolean("is_edit_mode", isEditMode);
		RecordEditorFragment fragment = new RecordEditorFragment();
		fragment.setArguments(args);
		return fragment;
	}

	static void loadRecord(RecordEditorFragment fragment, OperationsService service, Bundle savedInstanceState)
			throws ApplicationException, JSONException
	{
		// If the view was destroyed before this task ran, the method returns at once and leaves
		// record and location untouched.
		if(fragment.editorView == null)
			return;
		Bundle args = fragment.getArguments();
		fragment.location = service.locationManager.getLocation((android.net.Uri) args.getParcelable("location_uri"));
		Path recordsPath = fragment.location.getCurrentPath();
		RecordField[] descriptors = RecordField.load(recordsPath);
		RecordEditorView editorView = fragment.editorView;
		FragmentManager fm = fragment.getFragmentManager();
		// the field list adapter is only set up once per view
		if(editorView.fieldTypes == null)
		{
			editorView.fieldTypes = descriptors;
			editorView.fieldGrid.setAdapter(new FieldDescriptorsAdapter(editorView));
		}
		editorView.fragmentManager = fm;
		String recordId;
		// Saved state wins over the arguments. A record created under a generated id and then
		// rotated in edit mode is therefore reopened by that id, and no second new record is made.
		if(savedInstanceState != null && savedInstanceState.containsKey("record_id"))
			recordId = savedInstanceState.getString("record_id");
		else
			recordId = args.getString("record_id");
		boolean isEditMode;
		// With saved state but no is_edit_mode key, because it was saved in view mode, the mode
		// defaults to false even if the arguments asked for edit mode.
		if(savedInstanceState != null)
			isEditMode = savedInstanceState.getBoolean("is_edit_mode", false);
		else
			isEditMode = args.getBoolean("is_edit_mode", false);
		String fieldsData;
		// Unsaved field data from saved state is used only when restoring into edit mode.
		if(isEditMode && savedInstanceState != null)
			fieldsData = savedInstanceState.getString("fields_data");
		else
			fieldsData = null;
		if(recordId == null)
		{
			// pick an id whose record file does not exist yet
			Path newRecordPath;
			// Random ids are regenerated until one maps to a path with no existing file, so a
			// collision only costs another try.
			do
			{
				newRecordPath = Record.getRecordPath(recordsPath, Record.generateId());
			}
			while(newRecordPath.exists());
			// a new record starts with the fields of the default record
			Record defaultRecord = new Record(recordsPath, "default");
			defaultRecord.load();
			Record newRecord = new Record(newRecordPath);
			newRecord.properties = defaultRecord.getProperties();
			// The default record's entries are copied into the new record, which is saved at once
			// so its file exists before any editing.
			ArrayList list = new ArrayList<>();
			list.addAll(defaultRecord.entries);
			newRecord.entries.clear();
			newRecord.entries.addAll(list);
			newRecord.save();
			fragment.record = newRecord;
		}
		else
		{
			fragment.record = new Record(recordsPath, recordId);
			// Restored unsaved data takes precedence over the file. If neither exists, the record
			// stays unloaded.
			if(fieldsData != null)
				fragment.record.setFieldsData(fieldsData);
			else if(fragment.record.file.isFile())
				fragment.record.load();
		}
		Record record = fragment.record;
		try
		{
			fragment.editorView.setRecordData(record, isEditMode);
		}
		catch(Exception e)
		{
			ErrorHandler.showError(e);
		}
		fragment.editorView.setVisibility(record == null ? View.INVISIBLE : View.VISIBLE);
		// Restored data differs from the file, so the view is flagged as modified.
		if(fieldsData != null)
			fragment.editorView.setIsModified(true);
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		if(!(getActivity() instanceof RecordHost))
			throw new RuntimeException("Wrong host activity");
		
		setHasOptionsMenu(true);
	}    
    
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.record_editor_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{		
		try
		{
			switch (item.getItemId())
			{
				// The menu is refreshed so that onPrepareOptionsMenu swaps edit and delete for
				// save.
				case R.id.editRecordMenuItem:
					editorView.setRecordData(record, true);
					ActivityHelper.invalidateOptionsMenu(getActivity());
					return true;
				case R.id.deleteRecordMenuItem:
					DeleteRecordDialog.showDialog(getFragmentManager(), record);				
					return true;
				case R.id.saveChangesMenuItem:
					// The view's contents are copied into the record before the host writes it.
					editorView.fillRecordData(record);
					((RecordHost)getActivity()).saveRecord(record);
					return true;
			}
		}
		catch(Exception e)
		{
			ErrorHandler.showError(e);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) 
	{
		super.onPrepareOptionsMenu(menu);
		// After onDestroyView editorView is null and is treated as view mode. While record is
		// null, all three items are hidden.
		boolean isEditMode = editorView != null && editorView.editMode;
		menu.findItem(R.id.editRecordMenuItem).setVisible(!isEditMode && record!=null);
		menu.findItem(R.id.saveChangesMenuItem).setVisible(isEditMode && record!=null);		
		menu.findItem(R.id.deleteRecordMenuItem).setVisible(!isEditMode && record!=null);
	}

	@Override 
	public void onSaveInstanceState(Bundle outState)
	{		
		super.onSaveInstanceState(outState);
		// State is only stored in edit mode. In view mode, loadRecord falls back to the arguments.
		if(record != null && editorView != null && editorView.editMode)
		{
			outState.putString("record_id", record.file.getName());
			outState.putBoolean("is_edit_mode", true);
			// Field data is serialised only when the view has changes. A serialisation error is
			// shown, but the id and mode are still saved.
			if(editorView.hasChanges())
			{
				editorView.fillRecordData(record);
				try
				{					
	                outState.putString("fields_data", record.getFieldsData());
				}
				catch(Exception e)
				{
					ErrorHandler.showError(e);
				}
			}
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if(editorView != null)
		{
			// Dropping the reference makes a later loadRecord call return early instead of filling
			// a detached view.
			editorView.removeAllFieldViews();
			editorView = null;
		}
	}
		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) 
	{
		View res = inflater.inflate(R.layout.record_editor_fragment, container, false);		
		editorView = (RecordEditorView) res.findViewById(R.id.fieldEditor);
		((RecordHost)getActivity()).getServiceHelper().addTask(new RecordOpenCallback(this, savedInstanceState));        
        return res;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The low byte of the request code selects the field view, and the high byte is passed to
		// that view. Results no view handles go to the superclass.
		RecordFieldView fed = editorView.getFieldView(RecordEditorView.getLowByte(requestCode));
		if(fed == null || !fed.handleActivityResult(RecordEditorView.getHighByte(requestCode), data))
			super.onActivityResult(requestCode, resultCode, data);		
	}
	
	@Override
	public void onDialogDateSet(int id, int year, int monthOfYear,	int dayOfMonth)
	{
		editorView.onDialogDateSet(id, year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDialogTimeSet(int id, int hourOfDay, int minute)
	{
		editorView.onDialogTimeSet(id, hourOfDay, minute);
	}
		
	public RecordEditorView editorView;	
	
	/**
	 * Returns true when there were changes and the save dialog was requested, even if serialising
	 * failed. It returns false when there is nothing to save. doWriteToFile is passed straight to
	 * the dialog.
	 */
	public final boolean saveRecord(boolean doWriteToFile) 
	{
		if(editorView.hasChanges())
		{
			editorView.fillRecordData(record);		
			try
			{
				SaveChangesDialog.showDialog(getFragmentManager(), record, doWriteToFile);
			}
			catch (JSONException e)
			{
				ErrorHandler.showError(e);
			}
			return true;
		}
		return false;
	}	
	
	public Record record;
	Location location;
}
