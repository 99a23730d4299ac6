package com.brinetro.eds.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.lifecycle.ActivityHost;
import com.brinetro.eds.crypto.SecureBuffer;

/**
 * Asks for the password (and a keyfile) of a location. The answer goes to the lifecycle helper
 * of the target fragment, which must be a PasswordReceiver, with the arguments the dialog was
 * shown with.
 */
public class PasswordDialog extends DialogFragment
{
	public static final String TAG = "PasswordDialog";
	/**
	 * The name of the location, shown as the title.
	 */
	public static final String ARG_TITLE = "title";

	/**
	 * Gets the answer of a PasswordDialog.
	 */
	public interface PasswordReceiver
	{
		/**
		 * @param keyFile the path of the keyfile on the device, null if none was given
		 */
		void onPasswordEntered(Bundle args, SecureBuffer password, String keyFile);

		void onPasswordNotEntered(Bundle args);
	}

	/**
	 * @param target a fragment that is an ActivityHost whose lifecycle helper is a PasswordReceiver
	 */
	public static void showDialog(Fragment target, Bundle args)
	{
		PasswordDialog d = new PasswordDialog();
		d.setArguments(args);
		d.setTargetFragment(target, 0);
		d.show(target.getFragmentManager(), TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View v = getActivity().getLayoutInflater().inflate(R.layout.password_dialog, null);
		final EditText passwordEdit = (EditText) v.findViewById(R.id.passwordEditText);
		final EditText keyFileEdit = (EditText) v.findViewById(R.id.keyfileEditText);
		return new AlertDialog.Builder(getActivity())
			.setTitle(getArguments().getString(ARG_TITLE))
			.setView(v)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String keyFile = keyFileEdit.getText().toString().trim();
					getReceiver().onPasswordEntered(getArguments(), new SecureBuffer(passwordEdit.getText()), keyFile.length() == 0 ? null : keyFile);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					getReceiver().onPasswordNotEntered(getArguments());
				}
			})
			.create();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		getReceiver().onPasswordNotEntered(getArguments());
	}

	private PasswordReceiver getReceiver()
	{
		return (PasswordReceiver) ((ActivityHost) getTargetFragment()).getLifecycleHelper();
	}
}
