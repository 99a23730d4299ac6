/*
 * Lets a text field take multi-line input. In edit mode, bindViews turns the inherited valueEdit
 * into a multi-line box with no suggestions and at least five lines. getDragShadow returns a
 * translucent, yellow-tinted icon, loaded once and shared by all instances.
 */
package app.ui.fields;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputType;

import com.brinetro.eds.android.R;

/**
 * The type Large text field.
 */
public class LargeTextFieldEditor extends TextField 
{

    public LargeTextFieldEditor(Context context) {
        super(context);
    }

    /**
     * Shared across instances and filled lazily on the first getDragShadow call.
     */
    public static Drawable textIcon;

    @Override
    public void bindViews() {
        super.bindViews();
        if (editMode) {
            // Runs after super.bindViews so that valueEdit is already bound.
            valueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            valueEdit.setMinLines(5);
        }
    }

    @Override
    public synchronized Drawable getDragShadow() {
        if (textIcon == null) {
            textIcon = getContext().getResources().getDrawable(R.drawable.ic_cre_large_text);
            if (textIcon != null) {
                textIcon.mutate().setAlpha(200);
                textIcon.mutate().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
            }
        }
        return textIcon;
    }
}
