/*
 * Lists the network shares known to the location manager and opens a settings activity to add or
 * edit one. Adding opens the settings screen with no data, and editing passes the share's uri. The
 * empty-list text and a help page are set up here, and both factory methods return a new
 * SharesActionsFactory.
 */
package com.brinetro.eds.android.fragments.locations;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.brinetro.eds.ApplicationException;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.HelpViewerActivity;
import com.brinetro.eds.android.activities.SmbShareSettingsActivity;
import com.brinetro.eds.android.helpers.locations.LocationItemProvider;
import com.brinetro.eds.locations.Location;

import java.util.List;

public class SmbSharesFragment extends MountableLocationCategoryFragment
{

    @Override
    protected final void openProperties(Location location)
    {
        Intent intent = new Intent(getActivity(), SmbShareSettingsActivity.class);
        // A null location opens the settings screen without data, which onAddLocation uses to add
        // a new share.
        if (location != null)
            intent.setData(location.getUri());
        startActivity(intent);
    }

    @Override
    protected final void refreshLocations()
    {
        // The adapter is cleared first, so if fetching shares fails the list is left empty and the
        // exception is swallowed.
        adapter.clear();

        try
        {
            List<Location> shares = getService().locationManager.getShares();
            for(Location l : shares)
                adapter.add(l);
        }
        catch (ApplicationException e)
        {
        }
    }

    @Override
    protected final int getOptionsMenuId()
    {
        return R.menu.smb_shares_list_menu;
    }

    @Override
    protected final void onAddLocation()
    {
        openProperties(null);
    }

    @Override
    protected final ArrayAdapter createAdapter()
    {
        return new SharesAdapter(getActivity());
    }

    @Override
    protected final SharesListener createSharesListener()
    {
        // Each call makes its own SharesActionsFactory, so the listener and the mount actions are
        // separate objects.
        return new SharesActionsFactory();
    }

    @Override
    protected final LocationItemProvider createMountActions()
    {
        return new SharesActionsFactory();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Relies on the base layout having a TextView with android.R.id.empty; if it is missing,
        // setText throws.
        TextView tv = (TextView)v.findViewById(android.R.id.empty);
        tv.setText(R.string.no_registered_network_shares);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Only the help item is handled here, and every other item goes to the base class.
            case R.id.helpMenuItem:
                HelpViewerActivity.showHelp(getActivity(), "details-network-shares.html");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
