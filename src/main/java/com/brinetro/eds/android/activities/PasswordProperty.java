/*
 * Settings item that collects a new password. onClick builds a dialog with two masked fields, and
 * OK passes both texts to setNewPassword, which keeps the password only when they are equal.
 * newPassword stays null until then. It is saved to and restored from the state bundle under
 * "new_password", while loadState() clears it. Each change calls refresh so that getSummary shows
 * whether a password was entered.
 */
package com.brinetro.eds.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.settings.SettingsProvider;

/**
 * The new password for "change password", typed twice.
 */
class PasswordProperty extends ContainerPropertyItem
{
	PasswordProperty(ContainerSettingsActivity activity, SettingsProvider provider)
	{
		super(activity, provider, R.string.new_password);
	}

	@Override
	public String getSummary()
	{
		return getContext().getString(newPassword == null ? R.string.password_not_changed : R.string.new_password_entered);
	}

	@Override
	public void onClick()
	{
		// Fresh fields are built on each click, so the dialog always opens empty.
		final EditText password = createPasswordEdit(R.string.new_password);
		final EditText confirm = createPasswordEdit(R.string.confirm_password);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(password);
		layout.addView(confirm);
		new AlertDialog.Builder(activity)
			.setTitle(R.string.new_password)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					setNewPassword(password.getText().toString(), confirm.getText().toString());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Takes the password when both entries match, else tells the user.
	 */
	final void setNewPassword(String password, String confirmation)
	{
		// The comparison is exact, with no trimming, so "abc " and "abc" do not match; on a
		// mismatch any earlier password is kept.
		if(!password.equals(confirmation))
			Toast.makeText(activity, R.string.err_passwords_do_not_match, Toast.LENGTH_LONG).show();
		else
		{
			newPassword = password;
			refresh();
		}
	}

	/**
	 * No new password is kept for the container as it is.
	 */
	@Override
	public void loadState()
	{
		newPassword = null;
		refresh();
	}

	@Override
	public void saveState(Bundle outState)
	{
		// Only a non-null password is written, so a state without the key restores null, meaning
		// the password is not changed.
		if(newPassword != null)
			outState.putString("new_password", newPassword);
	}

	@Override
	public void loadState(Bundle state)
	{
		newPassword = state.getString("new_password");
		refresh();
	}

	private EditText createPasswordEdit(int hintId)
	{
		EditText edit = new EditText(activity);
		edit.setHint(hintId);
		// The password variation masks the typed characters.
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		return edit;
	}

	String newPassword;
}
