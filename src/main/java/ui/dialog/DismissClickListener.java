/*
 * Dismisses the dialog for whichever button is clicked, ignoring which.
 */
package ui.dialog;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
