package fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.brinetro.eds.android.R;
import com.brinetro.eds.locations.ContainerSettings;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.LocationsManager;

import settings.SettingsFragment;

/**
 * Edits the opening options (read-only, mount point) of the location whose URI is the data of the
 * activity's start intent. Each change goes into the location's options at once, so that
 * getLocation().saveSettings() stores what is shown.
 */
public class OpeningOptionsFragment extends SettingsFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_location = LocationsManager.getInstance(getActivity()).getLocation(getActivity().getIntent().getData());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getActivity().setTitle(R.string.opening_options_title);
		View v = inflater.inflate(R.layout.opening_options, container, false);
		final ContainerSettings options = _location.getOptions();
		CheckBox readOnly = (CheckBox) v.findViewById(R.id.openReadOnlyCheckBox);
		readOnly.setChecked(options.openReadOnly);
		readOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				options.openReadOnly = isChecked;
			}
		});
		EditText mountPoint = (EditText) v.findViewById(R.id.mountPointEditText);
		mountPoint.setText(options.getMountPoint());
		mountPoint.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// An empty field means the default mount point.
				options.setMountPoint(s.length() == 0 ? null : s.toString());
			}
		});
		return v;
	}

	@Override
	public Location getLocation()
	{
		return _location;
	}

	/**
	 * @return "location_uri" (Uri), "open_read_only" (boolean) and "mount_point" (String, null for
	 * the default)
	 */
	@Override
	public Bundle getState()
	{
		ContainerSettings options = _location.getOptions();
		Bundle state = new Bundle();
		state.putParcelable("location_uri", _location.getUri());
		state.putBoolean("open_read_only", options.openReadOnly);
		state.putString("mount_point", options.getMountPoint());
		return state;
	}

	private Location _location;
}
