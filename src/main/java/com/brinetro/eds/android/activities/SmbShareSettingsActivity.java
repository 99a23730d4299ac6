package com.brinetro.eds.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.locations.Location;
import com.brinetro.eds.locations.NetworkLocation;

/**
 * Adds a network share (started without data) or edits the share of the data URI: server, share,
 * user, password and the BSSID of the Wi-Fi network the share belongs to. Saving stores the share
 * with the location manager and closes the screen.
 */
public class SmbShareSettingsActivity extends LocationAccessFragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smb_share_settings);
		_serverEdit = (EditText) findViewById(R.id.serverEditText);
		_shareEdit = (EditText) findViewById(R.id.shareEditText);
		_userEdit = (EditText) findViewById(R.id.userEditText);
		_passwordEdit = (EditText) findViewById(R.id.passwordEditText);
		_bssidEdit = (EditText) findViewById(R.id.bssidEditText);
		findViewById(R.id.saveShareButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getServiceHelper().addTask(new SaveShareTask(SmbShareSettingsActivity.this));
			}
		});
		openLocation(savedInstanceState, false);
	}

	/**
	 * A new share has no location yet.
	 */
	@Override
	protected Location getDefaultLocation()
	{
		return null;
	}

	/**
	 * Fills the fields from the share being edited. After a recreation the fields keep what the
	 * user typed.
	 */
	@Override
	protected void onRestoreState(Bundle savedState)
	{
		super.onRestoreState(savedState);
		if(savedState == null && location instanceof NetworkLocation)
		{
			NetworkLocation.NetworkSettings ns = ((NetworkLocation) location).getNetworkSettings();
			_serverEdit.setText(ns.server);
			_shareEdit.setText(ns.share);
			_userEdit.setText(ns.user);
			_passwordEdit.setText(ns.password);
			_bssidEdit.setText(ns.bssid);
		}
	}

	/**
	 * Stores the share as the fields give it. A changed server or share makes a new share in place
	 * of the edited one.
	 */
	final void saveShare(OperationsService service)
	{
		String server = getText(_serverEdit);
		String share = getText(_shareEdit);
		try
		{
			if(server == null || share == null)
				throw new UserException(this, R.string.err_server_and_share_required);
			NetworkLocation old = location instanceof NetworkLocation ? (NetworkLocation) location : null;
			NetworkLocation nl = old != null && server.equals(old.getNetworkSettings().server) && share.equals(old.getNetworkSettings().share) ?
					old :
					new NetworkLocation(service.settings);
			NetworkLocation.NetworkSettings ns = nl.getNetworkSettings();
			ns.server = server;
			ns.share = share;
			ns.user = getText(_userEdit);
			ns.password = getText(_passwordEdit);
			ns.bssid = getText(_bssidEdit);
			if(old != null && old != nl)
				service.locationManager.removeLocation(old);
			service.locationManager.addLocation(nl, true);
			finish();
		}
		catch(ApplicationException e)
		{
			ErrorHandler.showError(this, e);
		}
	}

	private EditText _serverEdit, _shareEdit, _userEdit, _passwordEdit, _bssidEdit;

	/**
	 * @return the trimmed text, null when empty
	 */
	private static String getText(EditText edit)
	{
		String s = edit.getText().toString().trim();
		return s.length() == 0 ? null : s;
	}
}
