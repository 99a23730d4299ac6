package app.ui.fields;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.brinetro.eds.android.filemanager.custdb.fields.data.FieldDataBase;

import fieldtypes.FieldType;

/**
 * The interface Field view.
 */
public interface FieldView {
    /**
     * Get field edit controller.
     *
     * @return the field edit controller
     */
    FieldType getController();

    /**
     * Gets drag shadow.
     *
     * @return the drag shadow
     */
    Drawable getDragShadow();

    /**
     * Bind views.
     */
    void bindViews();

    /**
     * Bind data.
     *
     * @param data the data
     */
    void bindData(FieldDataBase data);

    /**
     * Clear.
     */
    void clear();

    /**
     * Checks whether point is belong to field View.
     * @param x - x coordinate.
     * @param y - y coordinate.
     * @return true in case of coordinates belongs to a field View, false otherwise.
     */
    boolean containsPoint(int x, int y);

    /**
     * Sets flag of editing mode.
     * @param editMode - value of flag.
     */
    void setMode(boolean editMode);

    /**
     * Sets field data.
     * @param fieldData - value of field.
     */
    void setFieldData(FieldDataBase fieldData);

    /**
     * Handles a result returned by an activity.
     * @param requestCode - the request code.
     * @param resultCode - the result code.
     * @param data - returned data.
     * @return whether the result was handled.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
