/*
 * Lets a text field take numeric input. In edit mode, bindViews limits the inherited valueEdit to
 * number entry. getDragShadow returns a translucent, yellow-tinted numeric icon, loaded once into
 * a static field shared by all instances.
 */
package app.ui.fields;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputType;

import com.brinetro.eds.android.R;

/**
 * The type Numeric Field.
 */
public class NumericFieldEditor extends TextField 
{
    public NumericFieldEditor(Context context) {
        super(context);
    }

    public static Drawable numericIcon;

    @Override
    public void bindViews() {
        super.bindViews();
        if (editMode) {
            // Allows digits and a decimal point; with no signed flag, the keyboard offers no minus
            // sign.
            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
    }

    @Override
    public synchronized Drawable getDragShadow() {
        if (numericIcon == null) {
            numericIcon = getContext().getResources().getDrawable(R.drawable.ic_cre_numeric);
            if (numericIcon != null) {
                numericIcon.mutate().setAlpha(200);
                numericIcon.mutate().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
            }
        }
        return numericIcon;
    }
}
