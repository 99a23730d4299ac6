/*
 * Drawer entry that opens the location list screen for one location type, which subclasses supply
 * through getLocationType, and shows a shared manage-locations icon in a folder-style row.
 */
package app.drawer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.locations.activities.LocationListActivity;

public abstract class LocationItem extends DrawerItem {

    public LocationItem(DrawerContext owner) {
        super(owner);
    }

    @Override
    public Drawable getIcon() {
        Context ctx = owner.context;
        // The icon is resolved from the theme attribute once and kept in a static field shared by
        // every LocationItem; the lock keeps two first calls from both resolving it, and later
        // contexts reuse the drawable from the first context's theme.
        synchronized(LocationItem.class)
        {
            if(manageIcon == null)
            {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = ctx.getTheme();
                theme.resolveAttribute(R.attr.manageLocationsIcon, typedValue, true);
                manageIcon = ctx.getResources().getDrawable(typedValue.resourceId);
            }
            return manageIcon;
        }
    }

    public static Drawable manageIcon;

    @Override
    public int getLayoutResId() {
        return R.layout.drawer_folder_item;
    }

    @Override
    public int getType()
    {
        return 3;
    }

    @Override
    public void onItemClick(View view, int position)
    {
        Intent intent = new Intent(
                owner.context, LocationListActivity.class);
        intent.putExtra(
                "com.brinetro.eds.android.LOCATION_TYPE",
                getLocationType());
        owner.context.startActivity(intent);
        // The drawer is closed here directly, after the activity is started, rather than through
        // super.onItemClick.
        owner.drawerLayout.closeDrawer(owner.drawerList);
    }

    public abstract String getLocationType();
}
