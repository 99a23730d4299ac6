/*
 * Lists records in a ListView through an ArrayAdapter and sends item taps, context menu and
 * options menu actions to the host RecordHost. The adapter starts empty, and onStart asks the host
 * to loadRecords each time the fragment starts. A sort mode taken from the arguments or from saved
 * state selects the public comparator, and the mode is saved again on recreation. The host
 * activity must implement RecordHost.
 */
package com.brinetro.eds.android.fragments;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.dialogs.DeleteRecordDialog;
import com.brinetro.eds.android.dialogs.SortDialog;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.records.Record;
import com.brinetro.eds.android.helpers.records.RecordHost;

import java.util.Comparator;

public class RecordsListFragment extends SherlockFragment 
{	
	public static RecordsListFragment newInstance(int sortMode)
	{
		Bundle args = new Bundle();
		args.putInt("sort_mode", sortMode);		
		RecordsListFragment fragment = new RecordsListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	static RecordHost getRecordHost(RecordsListFragment fragment)
	{
		return (RecordHost) fragment.getActivity();
	}
	
	public final void setSortMode(int sortMode)
	{
		_sortMode = sortMode;
		
		// Mode 0 and any unlisted value, such as 1, use the default comparator. Modes 2 and 3 use
		// the primary comparator with true and false, and modes 4 and 5 use the secondary one with
		// true and false.
		switch (_sortMode) {
		 	case 0:
		 	default:
			 	comparator = new DefaultRecordsComparator();
			 	break;
		 	case 2:
		 		comparator = new PrimaryRecordsComparator(true);
			 	break;
		 	case 3:
		 		comparator = new PrimaryRecordsComparator(false);
			 	break;
		 	case 4:
		 		comparator = new SecondaryRecordsComparator(true);
			 	break;
		 	case 5:
		 		comparator = new SecondaryRecordsComparator(false);
			 	break;
		}
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		if(!(getActivity() instanceof RecordHost))
			throw new RuntimeException("Wrong host activity");
		
		setHasOptionsMenu(true);
		
		// Saved state is preferred, so a mode changed at runtime through setSortMode survives
		// recreation.
		Bundle params = savedInstanceState!= null ? savedInstanceState : getArguments();
		setSortMode(params.getInt("sort_mode", 0));		
	}        
        
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,com.actionbarsherlock.view.MenuInflater inflater) 
	{
		inflater.inflate(R.menu.records_list_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}		
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{
		try
		{
			switch (item.getItemId())
			{
				// A null id makes the editor create a new record.
				case R.id.addRecordMenuItem:
					((RecordHost)getActivity()).openRecord((String)null);
					
					return true;
				// "default" opens the template record whose entries new records copy.
				case R.id.editDefaultFieldsMenuItem:
					((RecordHost)getActivity()).openRecord("default");
					return true;				
				case R.id.sortMenuItem:
					// The dialog is seeded with the mode stored in settings, not with this
					// fragment's _sortMode.
					SortDialog.showDialog(getFragmentManager(), ((RecordHost)getActivity()).getServiceHelper().service.settings.getRecordsSortMode(), R.array.records_sort_mode);	               	
	               	return true;				
			}
		}
		catch (Exception e)
		{
			ErrorHandler.showError(e);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, android.view.View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
        // The context menu is only inflated while the list itself is showing, not while the empty
        // view is.
        if(listView.getVisibility()==ListView.VISIBLE)
            getActivity().getMenuInflater().inflate(R.menu.record_editor_context_menu, menu);
	}
	     
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();						
		// The position comes from the long-pressed list row. A row with no record falls back to
		// the default handling.
		Record record = (Record) listView.getItemAtPosition(menuInfo.position);
		if(record == null)
			return super.onContextItemSelected(item);
		
		try
		{
			switch (item.getItemId()) 
			{
			case R.id.editRecordMenuItem:				
				((RecordHost)getActivity()).openRecord(record.file.getName());
				return true;
			case R.id.deleteRecordMenuItem:				
				DeleteRecordDialog.showDialog(getFragmentManager(), record);				
				return true;
			}
		}
		catch (Exception e)
		{
			ErrorHandler.showError(e);
		}
		return super.onContextItemSelected(item);    
	}
	
    @Override
	public void onStart() 
	{
		super.onStart();
		((RecordHost)getActivity()).loadRecords();
	}
    @Override 
    public void onSaveInstanceState(Bundle outState)
    {
		 super.onSaveInstanceState(outState);
		 outState.putInt("sort_mode", _sortMode);		 		
    }      
    
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// View references are released here and recreated in onCreateView.
		listView = null;
		adapter = null;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	View ret = inflater.inflate(R.layout.record_list_fragment, container, false);
        listView = (ListView)ret.findViewById(R.id.recordsList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{				
				Record record = (Record)adapterView.getItemAtPosition(position);				
				((RecordHost)getActivity()).openRecord(record.file.getName());
			}
		});        
        listView.setEmptyView(ret.findViewById(android.R.id.empty));
        // The adapter starts empty, and the records are loaded in onStart.
        adapter = new ArrayAdapter<Record>(getActivity(), R.layout.simple_list_item, R.id.item_text);
        listView.setAdapter(adapter);
    	registerForContextMenu(listView);
        return ret;
    }
    
    private ListView listView;
    private int _sortMode = 0;    
    public Comparator comparator;
    public ArrayAdapter adapter; 
}
