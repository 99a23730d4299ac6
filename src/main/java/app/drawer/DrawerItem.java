/*
 * Base type for navigation drawer entries, each reaching the context, drawer layout and list view
 * through its owner. bindView fills a row from getTitle and getIcon; subclasses override these,
 * the layout id and the click and state hooks, whose defaults close the drawer or do nothing.
 */
package app.drawer;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetro.eds.android.R;

public abstract class DrawerItem {
	public DrawerItem(DrawerContext owner)
	{
		this.owner = owner;
	}
	public final DrawerContext owner;
	public ArrayAdapter<DrawerItem> getAdapter() {
		// Assumes the list's adapter is an ArrayAdapter of drawer items, and getPosition depends
		// on this.
		return (ArrayAdapter<DrawerItem>) owner.drawerList.getAdapter();
	}
	public abstract String getTitle();
	@Override
	public String toString()
	{
		return getTitle();
	}
	/**
	 * Called when the user clicks on the item
	 */
	public void onItemClick(View view, int position)
	{
		// The default click only closes the drawer.
		owner.drawerLayout.closeDrawer(owner.drawerList);
	}

	public boolean onItemLongClick(View view, int position)
	{
		// Returning false leaves the long click unconsumed.
		return false;
	}

	public void onSaveInstanceState(Bundle outState)
	{

	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{

	}

	public Drawable getIcon()
	{
		return null;
	}

	public boolean isSelectable()
	{
		return false;
	}

	public int getType()
	{
		return 0;
	}

	public int getLayoutResId()
	{
		return R.layout.drawer_item;
	}

	public void bindView(View view, int position)
    {
        final TextView text = view.findViewById(android.R.id.text1);
        text.setText(getTitle());
        final ImageView icon = view.findViewById(android.R.id.icon);
        if(icon != null) {
            icon.setContentDescription(getTitle());
            Drawable iconDrawable = getIcon();
            // INVISIBLE rather than GONE keeps the icon's space in the row.
            if (iconDrawable == null)
                icon.setVisibility(View.INVISIBLE);
            else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(iconDrawable);
            }
        }
	}

	public int getPosition()
	{
		// ArrayAdapter.getPosition returns -1 when this item is not in the adapter.
		return getAdapter().getPosition(this);
	}
}
