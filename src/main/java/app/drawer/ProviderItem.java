/*
 * Drawer entry that closes the drawer and asks the system document picker for any openable file.
 * The picker is launched from the owner's fragment, so its result returns there with request code
 * 1. The row uses the location layout with its close button hidden and a theme-resolved storage
 * icon.
 */
package app.drawer;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.brinetro.eds.android.R;

public class ProviderItem extends DrawerItem {
    public ProviderItem(DrawerContext owner)
    {
        super(owner);
    }
    @Override
    public String getTitle() {
        return owner.context.getString(R.string.content_provider);
    }
    @Override
    public int getLayoutResId() {
        return R.layout.drawer_location_item;
    }

    @Override
    public Drawable getIcon() {
        Context ctx = owner.context;
        synchronized(ProviderItem.class)
        {
            // Resolved once from the theme attribute under the class lock and shared by every
            // ProviderItem through the static field.
            if(storageIcon == null)
            {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = ctx.getTheme();
                theme.resolveAttribute(R.attr.storageIcon, typedValue, true);
                storageIcon = ctx.getResources().getDrawable(typedValue.resourceId);
            }
            return storageIcon;
        }
    }

    @Override
    public void bindView(View view, int position) {
        super.bindView(view, position);
        ImageView closeImage = view.findViewById(R.id.close);
        // The row layout may lack a close button; when present it is hidden but keeps its space.
        if(closeImage!=null)
            closeImage.setVisibility(View.INVISIBLE);
    }

    public static Drawable storageIcon;

    @Override
    public void onItemClick(View view, int position) {
        owner.drawerLayout.closeDrawer(owner.drawerList);

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Fragment f = owner.context.getFragment();
        // Without a fragment no picker is launched, though the drawer has already been closed.
        if(f!=null)
            f.startActivityForResult(intent, 1);
    }

    @Override
    public int getType() {
        return 2;
    }
}
