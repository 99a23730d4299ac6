/*
 * Edits or displays one record as a title plus a vertical stack of field views, switching between
 * read-only and edit mode. In edit mode, touching a field type in the grid creates a new field at
 * the top and drags it at once. Touching an existing field drags it either immediately or after a
 * long-press timeout. Moving reorders the stack, scrolls it when the finger nears its top or
 * bottom edge, and dropping over the trash can deletes the field. The stack order is what
 * fillRecordData writes back. Date and time picker callbacks are forwarded to the field view whose
 * child index equals the dialog reference.
 */
package com.brinetro.eds.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.doomonafireball.betterpickers.datepicker.DatePickerDialogFragment;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.records.Record;
import com.brinetro.eds.android.helpers.records.RecordEntry;
import com.brinetro.eds.android.helpers.records.RecordField;
import com.brinetro.eds.android.helpers.records.RecordFieldView;

import java.util.ArrayList;

public class RecordEditorView extends RelativeLayout implements
        DatePickerDialogFragment.DatePickerDialogHandler,
        TimePickerDialogFragment.TimePickerDialogHandler
{
    /**
     * Entries are rebuilt in the current child order of fieldsHolder, so a reorder by dragging
     * changes the order of the saved entries.
     */
    public final void fillRecordData(Record rec)
    {
        if (rec == null)
            return;

        rec.title = titleEditText.getText().toString();
        rec.entries.clear();
        for (int i = 0; i < fieldsHolder.getChildCount(); i++)
        {
            final RecordFieldView fc = (RecordFieldView) fieldsHolder.getChildAt(i);
            // Each field's controller makes an empty entry, and the field view then writes its own
            // data into it.
            RecordEntry re = fc.getController().createEntry();
            fc.saveFieldData(re);
            rec.entries.add(re);
        }
    }
    /**
     * The id is a child index in fieldsHolder, not an entry id; an index out of range gives null
     * from getChildAt.
     */
    public final RecordFieldView getFieldView(int id)
    {
        return (RecordFieldView) fieldsHolder.getChildAt(id);
    }

    public final boolean hasChanges()
    {
        // Read-only mode never reports changes, even if the modified flag was set.
        if (!editMode)
            return false;
        // The flag covers title edits, added, removed and reordered fields; edits inside a field
        // are found through each view's isModified.
        if (modified)
            return true;
        for (int i = 0; i < fieldsHolder.getChildCount(); i++)
        {
            RecordFieldView f = (RecordFieldView) fieldsHolder.getChildAt(i);
            if (f.isModified())
                return true;
        }
        return false;
    }

    @Override
    public void onDialogDateSet(int reference, int year, int monthOfYear, int dayOfMonth)
    {
        // The reference passed to the picker dialog is the field's child index, and the view found
        // there must implement the handler.
        DatePickerDialogFragment.DatePickerDialogHandler f =
                (DatePickerDialogFragment.DatePickerDialogHandler) getFieldView(reference);
        if (f != null)
            f.onDialogDateSet(reference, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDialogTimeSet(int reference, int hourOfDay, int minute)
    {
        TimePickerDialogFragment.TimePickerDialogHandler f =
                (TimePickerDialogFragment.TimePickerDialogHandler) getFieldView(reference);
        if (f != null)
            f.onDialogTimeSet(reference, hourOfDay, minute);
    }

    public final void setRecordData(Record rec, boolean enableEditing)
    {
        editMode = enableEditing;
        // Old field views are released before the new record's views are built.
        removeAllFieldViews();
        titleEditText.setText("");
        titleTextView.setText("");
        if (!editMode)
        {
            titleTextView.setVisibility(VISIBLE);
            titleEditText.setVisibility(GONE);
            fieldGrid.setVisibility(GONE);
            removeFieldFrame.setVisibility(GONE);
        }
        else
        {
            titleTextView.setVisibility(GONE);
            titleEditText.setVisibility(VISIBLE);
            fieldGrid.setVisibility(VISIBLE);
        }
        if (rec != null)
        {
            if (editMode)
                titleEditText.setText(rec.getTitle());
            else
                titleTextView.setText(rec.getTitle());

            for (RecordEntry re : rec.entries)
            {
                // Each entry's field type builds its own view, and the view is given its mode
                // before its data.
                final RecordFieldView fc = re.fieldType.createView(getContext(), fragmentManager);
                ((View) fc).setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
                fc.setMode(editMode);
                fieldsHolder.addView((View) fc, fieldsHolder.getChildCount());
                fc.setFieldData(re);
            }
        }
        // Cleared last because the setText calls above fire TitleTextWatcher, which would
        // otherwise leave a freshly loaded record marked modified.
        modified = false;
    }

    /**
     * Touch handling in dispatchTouchEvent is only active while this is true.
     */
    public boolean editMode;

    public GridView fieldGrid;

    public LinearLayout fieldsHolder;
    public boolean modified;
    /**
     * ScrollView for drag scrolling
     */
    ScrollView fieldsScrollView;
    public void setDragOnLongClick(boolean val)
    {
        dragOnLongClick = val;
    }

    public void setIsModified(boolean val)
    {
        modified = val;
    }
    /**
     * Indexed in step with the children of fieldGrid: the grid child at position i creates a field
     * of fieldTypes[i].
     */
    public RecordField[] fieldTypes;
    /**
     * Placeholder for the dragged view.
     */
    private View dragView;
    private EditText titleEditText;
    private TextView titleTextView;
    private FrameLayout removeFieldFrame;
    private ImageView trashCanImage;
    /**
     * Remembers whether the red filter is applied, so the trash image is only recoloured and
     * invalidated when the finger enters or leaves it.
     */
    private boolean overTrashCan;
    /**
     * The last touch point in this view's coordinates, used for hit tests and to centre the drag
     * shadow.
     */
    private int touchX;
    private int touchY;
    /**
     * Touch Y position relative to the top of the fields scroll view.
     */
    private int dragOffsetY;
    private boolean dragOnLongClick = false;
    private Rect dragShadowBounds;
    public FragmentManager fragmentManager;
    // to handle auto-scroll and view drag
    private AutoScrollTask autoScrollTask;

    /**
     * Absolute uptimeMillis deadline of the pending long press.
     */
    long longPressTime;
    /**
     * Field waiting for its long press to start a drag; null when no long press is pending.
     */
    View longPressView;
    private PointF downPoint;
    /**
     * Movement allowed, in pixels, before a pending long press is dropped.
     */
    private int longPressSlop;
    private Runnable longPressRunnable = new LongPressRunnable(this);

    private static class TitleTextWatcher implements TextWatcher
    {
        private RecordEditorView recordEditorView;

        TitleTextWatcher(RecordEditorView recordEditorView)
        {
            this.recordEditorView = recordEditorView;
        }

        public void afterTextChanged(Editable s)
        {

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Any change marks the record modified, including text set by setRecordData, which
            // clears the flag afterwards.
            recordEditorView.modified = true;
        }
    }

    private static class LongPressRunnable implements Runnable
    {
        private RecordEditorView recordEditorView;

        LongPressRunnable(RecordEditorView recordEditorView)
        {
            this.recordEditorView = recordEditorView;
        }

        public void run()
        {
            // Does nothing before the current press's deadline (a post of an earlier press) or
            // once movement past the slop or stopDrag has cleared longPressView.
            if (recordEditorView.longPressView != null && SystemClock.uptimeMillis() >= recordEditorView.longPressTime)
            {
                // Cleared after starting so the same press cannot start the drag twice.
                recordEditorView.startDrag(recordEditorView.longPressView);
                recordEditorView.longPressView = null;
            }
        }
    }

    /**
     * Builds an entry holding the field's current data, in the same way fillRecordData does.
     */
    private static RecordEntry extractFieldData(RecordFieldView f) {
        final RecordEntry re= f.getController().createEntry();
        f.saveFieldData(re);
        return re;

    }

    /**
     * The arithmetic shift keeps the sign, so 0x1234 gives 0x12 and -256 gives -1.
     */
    public static int getHighByte(int signedByte) {
        return (signedByte >> 8);
    }

    /**
     * Masks to the lowest 8 bits, so 0x1234 gives 0x34 and -1 gives 255.
     */
    public static int getLowByte(int signedByte) {
        return (signedByte & 0xFF);
    }

    private boolean isOverTrashCan(int xTouch, int yTouch) {
        final Rect r = new Rect();
        trashCanImage.getHitRect(r);
        // The hit rect is relative to removeFieldFrame; offsetting it by the frame's position puts
        // it in the same space as touchX and touchY.
        r.offset(removeFieldFrame.getLeft(), removeFieldFrame.getTop());
        return r.contains(xTouch, yTouch);
    }
    private void initViews()
    {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.record_field_editor, this);
        titleTextView = ((TextView)findViewById(R.id.recordTitleTextView));
        titleEditText = ((EditText)findViewById(R.id.recordTitleEditText));
        titleEditText.addTextChangedListener(new TitleTextWatcher(this));
        trashCanImage = (ImageView) findViewById(R.id.trashCanImageView);
        removeFieldFrame = (FrameLayout)findViewById(R.id.removeFieldFrameLayout);
        fieldGrid = ((GridView)findViewById(R.id.recordFieldEditorGridView));
        fieldsHolder = (LinearLayout)findViewById(R.id.fieldsHolderLinearLayout);
        fieldsScrollView = (ScrollView)findViewById(R.id.fieldsScrollView);
        longPressSlop = getContext().getResources().getDimensionPixelSize(R.dimen.long_press_buf);
    }
    public RecordEditorView(Context context)
    {
        super(context);
        initViews();

    }

    public RecordEditorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public final void removeAllFieldViews()
    {
        // Views are collected and detached first, and released only after removeAllViews has run.
        ArrayList<RecordFieldView> views = new ArrayList<RecordFieldView>();
        for (int i = 0; i < fieldsHolder.getChildCount(); i++)
        {
            final RecordFieldView fc = (RecordFieldView) fieldsHolder.getChildAt(i);
            views.add(fc);
        }
        fieldsHolder.removeAllViews();
        for (RecordFieldView fc : views)
            fc.release();
    }

    /**
     * Responsible to handle drawing view.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The drag shadow is drawn after the children so it floats above them.
        if (dragView != null) {
            final Drawable d = ((RecordFieldView) dragView).getDragShadow();
            if (d != null)
                d.draw(canvas);
        }
    }

    /**
     * Handle touch screen motion event.
     *
     * @param event The motion event.
     * @return True if the event was handled, false otherwise.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Read-only mode passes every event straight through.
        if (!editMode)
            return super.dispatchTouchEvent(event);
        this.touchX = (int) event.getX();
        this.touchY = (int) event.getY();
        // Worked example: touchY 300, scroll view top 100 and scrollY 250 give a dragOffsetY of
        // 200 and a y of 450 in the scroll content.
        this.dragOffsetY = this.touchY - fieldsScrollView.getTop();
        final int x = this.touchX - fieldsScrollView.getLeft()  + fieldsScrollView.getScrollX();
        final int y = this.dragOffsetY + fieldsScrollView.getScrollY();
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Each new press first clears any drag left from the previous gesture.
            stopDrag();
            boolean dragStarted = false;

            final int screenX=this.touchX;
            final int screenY=this.touchY;
            final Rect r = new Rect();
            fieldGrid.getHitRect(r);

            if (r.contains(screenX, screenY))
            {
                // Converts the touch into grid-local coordinates for the children's hit rects.
                final View view = createFieldViewAt(screenX -  fieldGrid.getLeft(), screenY - fieldGrid.getTop());
                if (view != null)
                {
                    view.setLayoutParams(new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    ((RecordFieldView) view).setMode(true);
                    // A new field is inserted at the top of the stack before being dragged.
                    fieldsHolder.addView(view, 0);

                    startDrag(view);
                }

                // Any press inside the grid is consumed, even on a gap where no field view is
                // created.
                dragStarted = true;
            }

            if (dragStarted)
                return true;
            // After setting up a drag, this falls through to super, so the field still receives
            // the down event.
            beginDragAt(x, y);
        }
        else
        {
            if (longPressView != null && event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // Straight-line distance from the down point; a move of 3 and 4 pixels gives 5.
                final int dist = (int) Math.sqrt(
                        Math.pow(touchX - downPoint.x, 2) + Math.pow(touchY - downPoint.y, 2));
                if (dist > longPressSlop)
                {
                    longPressView = null;
                }
            }

            if( event.getAction() == MotionEvent.ACTION_UP)
            {
                if (dragView != null && isOverTrashCan(touchX, touchY))
                {
                    final RecordFieldView f = (RecordFieldView) dragView;
                    // The field's data is pulled into an entry so its controller can dispose of it
                    // before the view is removed and released.
                    RecordEntry entry = extractFieldData(f);
                    f.getController().disposeEntry(entry);
                    fieldsHolder.removeView((View) f);
                    f.release();
                    modified = true;
                }
                stopDrag();
                if (fieldGrid.getVisibility() == GONE)
                {
                    fieldGrid.setVisibility(VISIBLE);
                    return true;
                }
            }
            else
            {
                if (dragView != null && event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    final Rect r = new Rect();
                    fieldsScrollView.getHitRect(r);
                    // Auto-scroll and reordering only happen while the finger is inside the scroll
                    // view.
                    if (r.contains(touchX, touchY))
                    {

                        final Rect rect = new Rect(
                                fieldsScrollView.getScrollX(),
                                fieldsScrollView.getScrollY(),
                                fieldsScrollView.getScrollX() + fieldsScrollView.getWidth(),
                                fieldsScrollView.getScrollY() + fieldsScrollView.getHeight());
                        // Uses a 50-pixel band in content coordinates. With scrollY 200 and a
                        // height of 600 the visible rect spans 200 to 800: a y of 230 scrolls up
                        // and a y of 760 scrolls down.
                        if (y < (rect.top + 50))
                            startAutoScroll(true);
                        else if (y > (rect.bottom - 50))
                            startAutoScroll(false);
                        else
                        {
                            // Reordering here only runs outside the bands; while auto-scrolling,
                            // the task reorders on each step.
                            cancelAutoScroll();
                            reorderDragView();
                        }
                    }
                    // The shadow follows the finger even outside the scroll view.
                    updateDragShadow();
                    boolean isTrash = isOverTrashCan(touchX, touchY);
                    if (!overTrashCan && isTrash)
                    {
                        trashCanImage.setColorFilter(Color.RED);
                        trashCanImage.invalidate();
                        overTrashCan = true;
                    }
                    else if (overTrashCan && !isTrash)
                    {
                        trashCanImage.clearColorFilter();
                        trashCanImage.invalidate();
                        overTrashCan = false;
                    }
                    // Moves during a drag are consumed, so the children never see them.
                    return true;
                }
            }

        }
        return super.dispatchTouchEvent(event);
    }

    private void beginDragAt(int x, int y) {
        final Rect r = new Rect();
        // Only the first child under the point is tried; the loop stops there whether or not that
        // child allows a drag.
        for (int i = 0; i < fieldsHolder.getChildCount(); i++)
        {
            final View view = fieldsHolder.getChildAt(i);
            view.getHitRect(r);
            if (!r.contains(x, y))
                continue;
            // The field decides from child-local coordinates, with r.left and r.top removed,
            // whether this spot may start a drag.
            if (((RecordFieldView) view).canStartDrag(x - r.left, y - r.top))
            {
                if (dragOnLongClick)
                {
                    longPressView = view;
                    downPoint = new PointF(touchX, touchY);
                    // Absolute deadline in milliseconds for the long press, on the clock of postDelayed.
                    longPressTime = SystemClock.uptimeMillis() + ViewConfiguration.getLongPressTimeout();
                    // LongPressRunnable compares the time against longPressTime, because the
                    // delayed post itself carries no press identity.
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                else
                    startDrag(view);
            }
            break;
        }
    }

    private View createFieldViewAt(int x, int y) {
        if (fieldTypes == null)
            return null;
        final Rect r = new Rect();
        for (int i = 0; i < fieldGrid.getChildCount(); i++)
        {
            final View view = fieldGrid.getChildAt(i);
            view.getHitRect(r);
            if (r.contains(x, y))
            {
                // The grid child's index selects the field type, so the grid's children must line
                // up one-to-one with fieldTypes.
                return (View) fieldTypes[i].createView(getContext(), fragmentManager);
            }
        }
        return null;
    }

    /**
     * Start drag the specified view.
     *
     * @param view The view to drag.
     */
    private void startDrag(View view) {
        // The trash can target is shown only while dragging.
        removeFieldFrame.setVisibility(VISIBLE);
        this.dragView = view;
        this.dragView.setBackgroundResource(R.drawable.list_selected_item_gradient);
        updateDragShadow();
    }

    /**
     * Invalidates the old shadow bounds and moves the drag shadow to the current touch position.
     */
    private void updateDragShadow() {

        if (dragShadowBounds != null) {
            // The old shadow area is invalidated first so the previous shadow is erased.
            invalidate(dragShadowBounds);
            dragShadowBounds = null;
        }
        if (dragView != null) {
            final Drawable d = ((RecordFieldView) dragView).getDragShadow();
            if (d != null) {
                // initialize view shadow
                final int halfShadowWidth = d.getIntrinsicWidth() / 2;
                final int halfShadowHeight = d.getIntrinsicHeight() / 2;

                dragShadowBounds = new Rect(
                        touchX - halfShadowWidth,
                        touchY - halfShadowHeight,
                        touchX + halfShadowWidth,
                        touchY + halfShadowHeight
                );

                d.setBounds(dragShadowBounds);
                invalidate(new Rect(dragShadowBounds));
            }
        }
    }

    /**
     * Recalculate vertical order of the fields.
     */
    final void reorderDragView() {
        if (dragView != null) {
            int y = dragOffsetY + fieldsScrollView.getScrollY();
            int childCount = fieldsHolder.getChildCount();
            Rect r = new Rect();
            int currentPosition = 0;
            int newPosition = 0;
            for (int i = childCount - 1; i >= 0; i--) {
                View view = fieldsHolder.getChildAt(i);
                if (view == dragView) {
                    currentPosition = i;
                }
                view.getHitRect(r);
                if (y > (r.top + r.height() / 2)) {
                    if (view == dragView) {
                        // Passing the dragged view's own middle means it is already in place.
                        newPosition = -1;
                    } else {
                        newPosition = i + 1;
                    }
                    break;
                }
            }


            if (newPosition == currentPosition) {
                newPosition = -1;
            } else if (newPosition > currentPosition) {
                // Removing dragView from above the target shifts the later indices down by one.
                newPosition--;
            }

            if (newPosition >= 0) {
                fieldsHolder.removeView(dragView);
                fieldsHolder.addView(dragView, newPosition);
                modified = true;
            }
        }
    }

    private void startAutoScroll(boolean up) {
        // A running task is kept, so a new direction only takes effect after cancelAutoScroll has
        // cleared it.
        if (autoScrollTask == null) {
            autoScrollTask = new AutoScrollTask();
            autoScrollTask.execute(up);
        }
    }

    private void cancelAutoScroll() {
        if (autoScrollTask != null) {
            // cancel(false) does not interrupt; the background loop sees isCancelled after its
            // current sleep of about 10 ms.
            autoScrollTask.cancel(false);
            autoScrollTask = null;
        }

    }
    /**
     * Reset the view drag and drop state.
     */
    private void stopDrag() {
        // Runs on every press and release, restoring the grid, hiding the trash, dropping any
        // pending long press and stopping auto-scroll.
        fieldGrid.setVisibility(VISIBLE);
        removeFieldFrame.setVisibility(GONE);
        longPressView = null;
        trashCanImage.clearColorFilter();
        cancelAutoScroll();
        if (dragView != null)
        {
            dragView.setBackgroundDrawable(null);
            dragView = null;
        }
        // With dragView now null, this only invalidates the old shadow bounds, which erases the
        // shadow.
        updateDragShadow();
    }

    /**
     * Scrolls the fields list while a field is dragged near its top or bottom edge.
     */
    private class AutoScrollTask extends AsyncTask<Boolean, Integer, Void> {

        @Override
        protected Void doInBackground(Boolean... up) {
            // Moves one pixel per step, about every 10 ms; publishProgress hands each step to
            // onProgressUpdate on the UI thread.
            int dy = up[0] ? -1 : 1;
            while (!isCancelled())
            {
                publishProgress(dy);
                try
                {
                    Thread.sleep(10);
                } catch (InterruptedException e)
                {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... dy) {
            final int scroll = fieldsScrollView.getScrollY() + dy[0];
            // For example, a holder 1500 high in a scroll view 600 high gives a scrollMax of 900.
            int scrollMax = fieldsHolder.getHeight() - fieldsScrollView.getHeight();
            if (scroll < 0) {
                fieldsScrollView.smoothScrollTo(0, 0);
                // The task stops itself once it reaches either edge.
                cancel(false);
            } else if (scroll > scrollMax) {
                fieldsScrollView.smoothScrollTo(0, scrollMax);
                cancel(false);
            } else {
                fieldsScrollView.smoothScrollTo(0, scroll);
                // The content moves under a still finger, so dragOffsetY plus the new scrollY
                // gives a new position that may reorder the dragged field.
                reorderDragView();
            }
        }
    }

}
