/*
 * Builds an editor for one record: a title, a vertical list of field views inside a scroll view, a
 * grid of field-type icons and a trash area. In edit mode dispatchTouchEvent takes over touches.
 * Pressing a grid icon creates a new field at the top and drags it. Pressing a field drags it at
 * once or after a long press. Moving reorders the field, auto-scrolls near the edges and
 * highlights the trash, and releasing over the trash removes the field. Drag state is shared by
 * the touch handler, dispatchDraw and the auto-scroll thread. Callers set record and editMode
 * before resetViews and loadFields.
 */
package com.brinetro.eds.android.filemanager.custdb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.filemanager.custdb.fields.data.FieldDataBase;

import java.util.ArrayList;

import fieldtypes.FieldType;
import app.ui.fields.FieldView;
import records.DataRecord;

public class CustDbEditorView extends RelativeLayout
{		
	public CustDbEditorView(Context context, AttributeSet attrs) 
	{
		// The layout is inflated into this view itself, so the findViewById calls below resolve
		// its own children.
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		inflater.inflate(R.layout.custdb_editor_view, this);
		titleView = (TextView)findViewById(R.id.title_text_view);
		titleEdit = (EditText)findViewById(R.id.title_edit_text);
		trashView = (ImageView)findViewById(R.id.trash_image_view);
		removeLayout = (FrameLayout)findViewById(R.id.remove_layout);
		fieldTypeGrid = (GridView)findViewById(R.id.grid);
		fieldsLayout = (LinearLayout)findViewById(R.id.fields_layout);		
		fieldsScroll = (ScrollView)findViewById(R.id.fields_scroll_view);
		longPressSlop = getContext().getResources().getDimensionPixelSize(R.dimen.long_press_buf);
		fieldTypeGrid.setAdapter(new FieldTypeAdapter());
	}
	
	/**
	 * Every child is cast to FieldView. Children are copied out first so each one can still be
	 * cleared after the layout has been emptied.
	 */
	public void clearFields()
	{
		ArrayList<FieldView> list = new ArrayList<>();
		for(int i = 0; i < fieldsLayout.getChildCount(); i++)
			list.add((FieldView)fieldsLayout.getChildAt(i));
		fieldsLayout.removeAllViews();
		for (FieldView view : list)
			view.clear();
	}
	
	/**
	 * Returns the field at that index in display order, or null when the index is out of range.
	 */
	public FieldView getFieldAt(int pos) {
	    return (FieldView)fieldsLayout.getChildAt(pos);
	}
	
	/**
	 * Reads editMode at call time. In edit mode removeLayout keeps whatever visibility it had.
	 */
	public final void resetViews() 
	{
		clearFields();
		titleEdit.setText("");
		titleView.setText("");		
		if(!editMode)
		{
			titleView.setVisibility(View.VISIBLE);
			titleEdit.setVisibility(View.GONE);
			fieldTypeGrid.setVisibility(View.GONE);
			removeLayout.setVisibility(View.GONE);
		}
		else
		{
			titleView.setVisibility(View.GONE);
			titleEdit.setVisibility(View.VISIBLE);	
            fieldTypeGrid.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The trash hit rect is in removeLayout's coordinates, so it is shifted by removeLayout's
	 * position into this view's coordinates. For example, a trash rect top of 5 inside
	 * removeLayout at top 400 becomes 405.
	 */
	public final boolean isPointOverTrash(int x, int y)
	{
		Rect hitArea = new Rect();
		trashView.getHitRect(hitArea);
		hitArea.offset(removeLayout.getLeft(), removeLayout.getTop());
		if(hitArea.contains(x, y))
			return true;
		else
			return false;
	}

	@Override
	public void dispatchDraw(Canvas canvas)
	{		
		// The shadow is drawn after the children so it appears above them, using bounds set by
		// updateDragShadow.
		super.dispatchDraw(canvas);
		if(dragView == null)
			return;
		Drawable dragShadow = ((FieldView)dragView).getDragShadow(); 
		if(dragShadow == null)
			return;

		dragShadow.draw(canvas);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (!editMode)
			return super.dispatchTouchEvent(ev);
		touchX = (int)ev.getX();
		touchY = (int)ev.getY();
		
		// scrollTouchY is kept in a field because reorderDragView also runs from the auto-scroll
		// runnable, where no event is available.
		scrollTouchY = touchY - fieldsScroll.getTop();
		int scrollTouchX = touchX - fieldsScroll.getLeft();
		// Adding the scroll offset maps the touch into fieldsLayout's content space. For example,
		// touch y 300, scroll top 100 and scrollY 250 give content y 450.
		int contentTouchX = fieldsScroll.getScrollX() + scrollTouchX;			
		int contentTouchY = fieldsScroll.getScrollY() + scrollTouchY;	
		
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// A new press discards any drag or pending long press left from before.
			cancelDrag();
			
			boolean isGridTouched = false;
			Rect hitRect = new Rect();		
			fieldTypeGrid.getHitRect(hitRect);
	    	
			if(hitRect.contains(touchX, touchY))
			{
	    		// The grid child index i is used directly as the index into FieldType.types.
	    		int hitIndex = -1;
	    		int x = touchX - fieldTypeGrid.getLeft();
				int y = touchY - fieldTypeGrid.getTop();
				
	    		Rect r = new Rect();
	    		for (int i = 0; i < fieldTypeGrid.getChildCount(); i ++)
	    		{
	    			View v = fieldTypeGrid.getChildAt(i);
	    			v.getHitRect(r);
	    			if(r.contains(x,y))
	    			{
	    				hitIndex = i;
	    				break;
	    			}
	    		}
	    		
	    		if(hitIndex != -1)
	    		{
	    			FieldView field = FieldType.types[hitIndex].createView(getContext(), record);
	    			((View)field).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	                field.setMode(true);
					// The new field goes in at index 0, the top of the list, and is bound only
					// after it is attached.
					fieldsLayout.addView((View)field, 0);
					field.bindViews();
					startDrag((View)field);
	    		}
	    		// Any touch inside the grid is consumed, even one between icons.
	    		isGridTouched = true;
			}
			
			if(isGridTouched)
				return true;
			
			int x = contentTouchX;
			int y = contentTouchY;
			
			Rect r = new Rect();
			for(int i = 0; i < fieldsLayout.getChildCount(); i++)
			{
				View v = fieldsLayout.getChildAt(i);
				v.getHitRect(r);
				if(r.contains(x,y))
				{					
					// containsPoint receives coordinates relative to the field itself.
					if(((FieldView) v).containsPoint(x - r.left, y - r.top))
			        {
						if(dragOnLongClick)
						{
					        pendingDragView = v;
					        touchStart = new PointF(touchX, touchY);
			                // The posted runnable starts the drag only if pendingDragView is still
			                // set and the deadline has passed. Moving beyond the slop or a new
			                // press clears pendingDragView, which turns the runnable into a no-op.
			                longPressDeadline = System.currentTimeMillis() + ViewConfiguration.getLongPressTimeout();
							postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
						}
						else
							startDrag(v);
			        }
					// The loop stops at the first child whose rect contains the point, even if
					// containsPoint rejected it.
					break;
				}
			}
		}
		else
		{
		    if (pendingDragView != null && ev.getAction() == MotionEvent.ACTION_MOVE) {
		        PointF distance = new PointF(Math.abs(touchX - touchStart.x), Math.abs(touchY - touchStart.y));
		        // Uses straight-line distance truncated to int. For example, a move of (30, 40)
		        // gives 50; if that exceeds the slop, the long press is abandoned.
		        if ((int)Math.sqrt(Math.pow(distance.x, 2) + Math.pow(distance.y, 2)) > longPressSlop) {
		            pendingDragView = null;
		        }
		    }
		    if(ev.getAction() == MotionEvent.ACTION_UP)
			{
				if(dragView != null)
				{
					if(isPointOverTrash(touchX, touchY))
					{
						FieldView field = (FieldView)dragView;
						// Before the field is removed, its current data is built and passed to the
						// controller's saveFieldData.
						FieldDataBase fd = field.getController().createFieldData(record);
						field.bindData(fd);
						field.getController().saveFieldData(record, fd);
						fieldsLayout.removeView((View)field);
					}
				}
				cancelDrag();
				if(fieldTypeGrid.getVisibility() == View.GONE)
    			{
    				fieldTypeGrid.setVisibility(View.VISIBLE);
    				return true;
    			}
			}
			else if(dragView != null && ev.getAction() == MotionEvent.ACTION_MOVE)
			{
				Rect hitArea = new Rect();
				fieldsScroll.getHitRect(hitArea);
				if(hitArea.contains(touchX, touchY))
				{
					int minScrollX = fieldsScroll.getScrollX();
					int minScrollY = fieldsScroll.getScrollY();
					int maxScrollX = fieldsScroll.getScrollX() + fieldsScroll.getWidth();
					int maxScrollY = fieldsScroll.getScrollY() + fieldsScroll.getHeight();
					
					Rect scrollRect = new Rect(minScrollX, minScrollY, maxScrollX, maxScrollY);
					// A band 50 px deep at the visible top and bottom starts a single scroll
					// thread. For example, with scrollY 200 and height 600 the visible range is
					// 200–800, so content y 230 scrolls up and 780 scrolls down. The middle band
					// stops the thread and reorders directly.
					if(contentTouchY < scrollRect.top + 50)
					{
						if(autoScroller == null)
						{
							autoScroller = new AutoScrollThread(true);
							autoScroller.start();
						}
					}
					else if(contentTouchY > scrollRect.bottom - 50)
					{
						if(autoScroller == null)
						{
							autoScroller = new AutoScrollThread(false);							
							autoScroller.start();
						}
					}
					else
					{
						if(autoScroller != null)
						{
							autoScroller.stopped = true;
							autoScroller = null;
						}
						reorderDragView();						
					}
				}		
				// The shadow follows the finger even outside the scroll view.
				updateDragShadow();
				
				boolean isOverTrash = isPointOverTrash(touchX, touchY);
				// trashActive ensures the filter and invalidate run only when the finger crosses
				// the trash edge, not on every move.
				if(!trashActive && isOverTrash)
				{
					trashView.setColorFilter(Color.RED);
					trashView.invalidate();
					trashActive = true;
				}
				else if(trashActive && !isOverTrash)
				{
					trashView.clearColorFilter();
					trashView.invalidate();
					trashActive = false;
				}
				
				// Moves during a drag are consumed so children never see them.
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Last touch position in this view's coordinates.
	 */
	public int touchX;
	public int touchY;
	public int scrollTouchY;
	/**
	 * Last rect the shadow was drawn in; it is invalidated on the next update to erase the old
	 * shadow.
	 */
	public Rect dragBounds;
	public View dragView;
	public AutoScrollThread autoScroller;
	public boolean trashActive;
    public boolean dragOnLongClick;

    public long longPressDeadline;
    public View pendingDragView;
    public int longPressSlop;
    public PointF touchStart;
    // Starts dragging the pending field if the long press timeout has passed
    public final Runnable longPressRunnable = new Runnable() {

        @Override
        public void run() {
            if (pendingDragView != null) {
                if (System.currentTimeMillis() >= longPressDeadline) {
                    startDrag(pendingDragView);
                    pendingDragView = null;
                }
            }
        }
    };
	
	/**
	 * Every 100 ms, posts a 20 px scroll plus a reorder to the main thread, where the views live.
	 * It ends once stopped is set. Whoever sets stopped also nulls autoScroller, so a new thread
	 * can start later.
	 */
	public class AutoScrollThread extends Thread
	{
		public boolean stopped;
		public final boolean scrollUp;
		public final Handler handler;

		public AutoScrollThread(boolean scrollUp)
		{
			this.handler = new Handler(Looper.getMainLooper());
			this.scrollUp = scrollUp;
		}
		
		@Override
		public void run()
		{
			while(!stopped)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						fieldsScroll.smoothScrollBy(0, scrollUp ? -20 : 20);
						reorderDragView();
					}
				});
				
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{}
				
			}
		}
	}
	
	/**
	 * Supplies one icon per FieldType.types entry. An icon is created only when there is no view
	 * to reuse, and it is sized as a square from a dimension resource.
	 */
	public class FieldTypeAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return FieldType.types.length;
		}
		@Override
		public Object getItem(int index)
		{
			return FieldType.types[index];
		}
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
	
		@Override
		public View getView(int pos, View view, ViewGroup parent)
		{	
			FieldType[] types = FieldType.types;
			if(view==null) 
			{
				view = types[pos].createIconView(getContext());
				int d = getContext().getResources().getDimensionPixelSize(R.dimen.custdb_field_editor_icon);
				view.setLayoutParams(new AbsListView.LayoutParams(d,d));
			}
			return view;
		}
	}
	
	// Moves the dragged field to the position under the current touch point
	public final void reorderDragView()
	{
		if(dragView==null)
			return;
		
		// The touch y is converted into fieldsLayout content space, using the current scroll.
		int y = scrollTouchY + fieldsScroll.getScrollY();
		int childCount = fieldsLayout.getChildCount();
		Rect hitArea = new Rect();
		int newPosition=0;
		int oldPosition = 0;
		// Scans from the bottom up. The first child whose vertical midpoint lies above y decides
		// the slot. If that child is the dragged view, -1 means it stays put. If no child
		// qualifies, the slot is 0, the top.
		for(int i=childCount-1;i>=0;i--)
		{
			View view = fieldsLayout.getChildAt(i);
			if(view==dragView)
				oldPosition = i;
			view.getHitRect(hitArea);
			if(y > (hitArea.top+hitArea.height()/2))
			{
				if(view==dragView)
				{
					newPosition = -1;
				}
				else
				{
					newPosition = i+1;
				}
				break;
			}
		}
		
		if(newPosition!=oldPosition && newPosition>=0)
		{	
			// Removing the dragged view first shifts later indices down by one. For example, in
			// A,B(drag),C,D with y below D's middle: new slot 4, old 1, adjusted to 3, giving
			// A,C,D,B.
			if(newPosition>oldPosition)
				newPosition--;
			fieldsLayout.removeView(dragView);
			fieldsLayout.addView(dragView, newPosition);
		}
	}

	public final void updateDragShadow()
	{
		if(dragBounds!=null)
		{
			invalidate(dragBounds);
			dragBounds = null;
		}
		
		if(dragView==null)
			return;
		
		Drawable dragShadow = ((FieldView)dragView).getDragShadow(); 
		if(dragShadow==null)
			return;
		// The shadow is centred on the touch point. For example, a 100×40 shadow at (200, 300)
		// gets bounds (150, 280, 250, 320).
		int deltaW = dragShadow.getIntrinsicWidth()/2;
		int deltaH = dragShadow.getIntrinsicHeight()/2;
				
		dragBounds = new Rect(touchX-deltaW,touchY-deltaH,touchX+deltaW,touchY+deltaH);
		dragShadow.setBounds(dragBounds);
		invalidate(new Rect(dragBounds));
	}
	
	
	public final void loadFields()
	{
        // Needs a non-null record. Fields are appended in record order, and views are bound before
        // data is set.
        TextView tv = editMode ? titleEdit : titleView;
        tv.setText(record.title);
        for(FieldDataBase fd : record.fields)
        {
            FieldView field = fd.type.createView(getContext(), record);
            ((View)field).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            field.setMode(editMode);
            fieldsLayout.addView((View)field, fieldsLayout.getChildCount());
            field.bindViews();
            field.setFieldData(fd);
        }
	}
	
	public DataRecord getRecord()
	{
		return record;
	}
	
	public final void startDrag(View field)
	{				
		// The trash area is shown only while a drag is active.
		removeLayout.setVisibility(View.VISIBLE);	
		dragView = field;
		field.setBackgroundResource(R.color.custdb_drag_background);
		updateDragShadow();
	}
	
	public final void cancelDrag()
	{
	    // Resets all drag state. With dragView now null, updateDragShadow only erases the last
	    // shadow.
	    fieldTypeGrid.setVisibility(View.VISIBLE);
		removeLayout.setVisibility(View.GONE);
		pendingDragView = null;
		trashView.clearColorFilter();
		trashActive = false;
		if(autoScroller!=null)
		{
			autoScroller.stopped = true;
			autoScroller = null;
		}
		if(dragView!=null)
		{
			dragView.setBackgroundDrawable(null);
			dragView = null;
		}
		updateDragShadow();
	}
	
	
	public void saveRecord()
	{
		// Rebuilds record.fields from the views in current layout order, so reordering and trash
		// removals persist. The title is always taken from titleEdit, whatever the mode.
		if(record!=null)
		{		    
		    record.title = titleEdit.getText().toString();
		    record.fields.clear();
		    for(int i=0;i<fieldsLayout.getChildCount();i++)
    		{
    			FieldView field = (FieldView)fieldsLayout.getChildAt(i);    			
    			FieldDataBase fd = field.getController().createFieldData(record);
    			field.bindData(fd);
    			record.fields.add(fd);
    		}			
		}
	}
	
	/**
	 * Must be set before loadFields; saveRecord does nothing while it is null.
	 */
	public DataRecord record;
    public TextView titleView;
    public EditText titleEdit;
    public ScrollView fieldsScroll;
    public ImageView trashView;
    public static final int ZERO_INDEX = 0;

    public LinearLayout fieldsLayout;
    public GridView fieldTypeGrid;
    public FrameLayout removeLayout;
    /**
     * Read by resetViews, loadFields and dispatchTouchEvent; it only has effect if set before they
     * run.
     */
    public boolean editMode;
    
	/**
	 * true makes a press on a field wait for the long-press timeout; false starts the drag
	 * immediately.
	 */
	public void setDragOnLongClick(boolean drag) {
	    this.dragOnLongClick = drag;
    }
	
}
