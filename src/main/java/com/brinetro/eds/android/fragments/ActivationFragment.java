/*
 * Takes the user through license activation on the pages of a ViewFlipper. Page 0 is shown first,
 * manual activation moves to page 1, choosing browser or email moves to page 2, and pressing
 * activate shows the result on page 3. Automatic activation stores the serial and adds a headless
 * ActivateLicenseTaskFragment to do the work. One LicenseChecker is created lazily and reused for
 * every click, and its store holds the serial. Errors from a click are shown through ErrorHandler,
 * except activation failures, which are logged and reported on the result page.
 */
package com.brinetro.eds.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.brinetro.eds.android.LicenseChecker;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.helpers.ErrorHandler;

import java.security.NoSuchAlgorithmException;

public class ActivationFragment extends SherlockFragment implements OnClickListener 
{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// The inflated root must be a ViewFlipper. Every button sends its clicks to onClick, and
		// the serial field is prefilled from the stored serial.
		flipper =  (ViewFlipper)
				inflater.inflate(
						R.layout.activation_fragment,
						container, 
						false);
		((Button)flipper.findViewById(R.id.activateAutomaticallyButton)).setOnClickListener(this);
		((Button)flipper.findViewById(R.id.activateManuallyButton)).setOnClickListener(this);
		((Button)flipper.findViewById(R.id.exitButton)).setOnClickListener(this);
		((Button)flipper.findViewById(R.id.activateUsingBrowserButton)).setOnClickListener(this);
		((Button)flipper.findViewById(R.id.activateByEmailButton)).setOnClickListener(this);
		((Button)flipper.findViewById(R.id.openBrowserButton)).setOnClickListener(this);
		((Button)flipper.findViewById(R.id.openEmailClientButton)).setOnClickListener(this);
		((Button)flipper.findViewById(R.id.activateButton)).setOnClickListener(this);
		resultTextView = (TextView) flipper.findViewById(R.id.activationResultTextView);
		((EditText)flipper.findViewById(R.id.serialEditText)).setText(getLicenseChecker().store.getSerial());
		return flipper;
	}

	@Override
	public void onClick(View view) 
	{
		try
		{
			switch (view.getId()) 
			{
	            case R.id.activateAutomaticallyButton:
	            	// The typed serial is in the store by the time the task fragment is added.
	            	submitSerial();
	            	getFragmentManager().beginTransaction().add(new ActivateLicenseTaskFragment(), "ActivateLicenseTaskFragment").commit();
	                break;
	            case R.id.activateByEmailButton:
	            case R.id.activateUsingBrowserButton:
	            	// Both choices share page 2; only the hint text and which of the two open
	            	// buttons is visible differ.
	            	flipper.setDisplayedChild(2);
	            	if(view.getId() == R.id.activateUsingBrowserButton) {	            		
	            		TextView t = ((TextView)flipper.findViewById(R.id.activationHintTextView));
	            		// The browser hint is a format string that gets the activation form
	            		// address inserted.
	            		t.setText(String.format(getText(R.string.browser_activation_hint).toString(),"https://vendor.example/activation_form.html"));
	            		flipper.findViewById(R.id.openBrowserButton).setVisibility(View.VISIBLE);
	            		flipper.findViewById(R.id.openEmailClientButton).setVisibility(View.GONE);
	            	}
	            	else
	            	{
	            		((TextView)flipper.findViewById(R.id.activationHintTextView)).setText(R.string.email_activation_hint);
	            		flipper.findViewById(R.id.openBrowserButton).setVisibility(View.GONE);
	            		flipper.findViewById(R.id.openEmailClientButton).setVisibility(View.VISIBLE);
	            	}
	            	// The device info is put in an editable field on the same page, so it can be
	            	// copied or sent.
	            	fillActivationRequest();
	            	break;
	            case R.id.activateManuallyButton:
	            	submitSerial();
	            	flipper.setDisplayedChild(1);
	                break;
	            case R.id.openBrowserButton:
	            {
	            	// The form opens with the serial stored by the manual step and the device id
	            	// as query parameters. With no stored serial this throws, and the outer catch
	            	// shows the error.
	            	Uri.Builder b = Uri.parse("https://vendor.example/activation_form.html").buildUpon();
	            	LicenseChecker lc = getLicenseChecker();
	            	String serial = lc.store.getSerial();
					if(serial == null)
	            		throw new IllegalArgumentException("Serial is not specified");
					b.appendQueryParameter("serial", serial)
					.appendQueryParameter("device_id", lc.getDeviceId());
	            	
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	            	intent.setData(b.build());
	            	startActivity(intent);
	            }
	            break;
	            case R.id.openEmailClientButton:
	            {
	            	// The device info becomes the mail body, and the user picks the mail app from
	            	// a chooser.
	            	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            	sendIntent.setType("plain/text");
	            	sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
	            	sendIntent.putExtra(Intent.EXTRA_SUBJECT, "License activation request");
	            	sendIntent.putExtra(Intent.EXTRA_TEXT, getLicenseChecker().getDeviceInfo());
	            	startActivity(Intent.createChooser(sendIntent, "Send activation request"));
	            	
	            }
	            break;
	            case R.id.activateButton:
	            	String response = ((EditText)flipper.findViewById(R.id.activationResponseEditText)).getText().toString();
	            	final LicenseChecker lc = getLicenseChecker();
	            	// The result page is shown before activation is tried, so both outcomes land
	            	// in resultTextView.
	            	flipper.setDisplayedChild(3);
					// Failures here are logged and shown on page 3, not in the outer error dialog.
					// A false result from verifyLicense after a successful activate shows the same
					// failure text.
					try
					{
						lc.activate(response);
						if(lc.verifyLicense())
							resultTextView.setText(R.string.license_has_been_activated);
						else
							resultTextView.setText(getText(R.string.failed_activating_license));
					}
					catch (Exception e) 
					{
						ErrorHandler.logException(e);
						resultTextView.setText(getText(R.string.failed_activating_license));
					}					
	            	break;
	            case R.id.exitButton:
	            	getActivity().finish();
	                break;
			}
		}
		catch (Exception e) 
		{
			ErrorHandler.showError(e);
		}
	}

	private LicenseChecker licenseChecker;
	public ViewFlipper flipper;
	/**
	 * The checker is created on first use, so the fragment must be attached to an activity then.
	 * Later calls reuse the same checker and its store.
	 */
	private LicenseChecker getLicenseChecker()
	{
		if(licenseChecker == null)
			licenseChecker = new LicenseChecker(getActivity());
		return licenseChecker;
	}
	/**
	 * The field's text is stored as typed, including an empty string.
	 */
	private void submitSerial() 
	{
		EditText serialEditText = (EditText)flipper.findViewById(R.id.serialEditText);
		getLicenseChecker().store.storeActivation(serialEditText.getText().toString());		
	}
	
	/**
	 * getDeviceInfo may throw NoSuchAlgorithmException, which reaches onClick's outer catch.
	 */
	private void fillActivationRequest() throws NoSuchAlgorithmException
	{
		TextView t = (TextView)flipper.findViewById(R.id.activationRequestEditText);
		t.setText(getLicenseChecker().getDeviceInfo());
	}
	
	final TaskListener listener = new ActivationTaskListener(this);
	
	/**
	 * Result line on the last page, found in onCreateView.
	 */
	TextView resultTextView;
}
