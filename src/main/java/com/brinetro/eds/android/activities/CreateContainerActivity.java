/*
 * Collects the choices for a new container in two stages. The first stage picks a format from a
 * radio group, and the second is a form with path, size, password, keyfiles, algorithms and
 * options. Radio button ids are set to indexes into ContainerTypes.getSupportedTypes(), which is
 * how the checked button maps back to a ContainerType and its normal or hidden ContainerFormat.
 * For a hidden container, the path and size come from a chosen outer container instead of being
 * typed. Creating queues a service task, and startContainerCreation then checks the size, reads
 * the form and adds a CreateContainerTaskFragment that carries every value.
 */
package com.brinetro.eds.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brinetro.eds.ContainerFormat;
import com.brinetro.eds.ContainerType;
import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.activities.filemanager.FileManagerActivity;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.fragments.FragmentCallbacks;
import com.brinetro.eds.android.helpers.ActivityTaskHelper;
import com.brinetro.eds.android.helpers.ErrorHandler;
import com.brinetro.eds.android.helpers.lifecycle.ActivityHost;
import com.brinetro.eds.android.helpers.lifecycle.LifecycleHelper;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.crypto.CipherAlgorithm;
import com.brinetro.eds.crypto.engines.Aes;
import com.brinetro.eds.crypto.engines.AesTwofish;
import com.brinetro.eds.crypto.engines.AesTwofishSerpent;
import com.brinetro.eds.crypto.engines.Serpent;
import com.brinetro.eds.crypto.engines.SerpentAes;
import com.brinetro.eds.crypto.engines.SerpentTwofishAes;
import com.brinetro.eds.crypto.engines.Twofish;
import com.brinetro.eds.crypto.engines.TwofishSerpent;
import com.brinetro.eds.crypto.hash.RIPEMD160;
import com.brinetro.eds.crypto.hash.Whirlpool;
import com.brinetro.eds.fs.fat.DiskGeometry;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.Location;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class CreateContainerActivity extends SherlockFragmentActivity implements ActivityHost
{	
	@Override
	public FragmentActivity getActivity() 
	{		
		return this;
	}
	
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results go to the lifecycle helper first. Code 1 matches the request code passed to
		// FileManagerActivity.selectPath and hands the chosen outer container to a task. Code 2
		// replaces the keyfile list from the "keyfiles" extra, or clears it when no data came
		// back.
		if(!lifecycleHelper.onActivityResult(requestCode, resultCode, data))
		{
			switch(requestCode)
			{
			case 1:
				if(resultCode==Activity.RESULT_OK)
				{
					getTaskHelper().addTask(new OuterContainerSelectedTask(this, data));
				}
				break;
			case 2:
				if(resultCode==Activity.RESULT_OK)		
					keyfiles = data!=null ? data.getStringArrayListExtra("keyfiles") : null;
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back from the create form returns to format selection, but only when there are at least
		// two formats. With one format that stage is skipped, and back leaves the activity.
		if(formatLayout.getVisibility()!=View.VISIBLE && formatGroup.getChildCount()>=2)
		{
			createLayout.setVisibility(View.GONE);
			formatLayout.setVisibility(View.VISIBLE);
		}
		else
			super.onBackPressed();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_container);
		setResult(Activity.RESULT_CANCELED);
		
		fragmentManager = getSupportFragmentManager();
		hiddenCheckBox = (CheckBox)findViewById(R.id.createHiddenContainerCheckBox);
		hiddenCheckBox.setOnCheckedChangeListener(new HiddenCheckBoxListener(this));
		formatGroup = (RadioGroup)findViewById(R.id.containerFormatRadioGroup);
		hiddenHintView = (TextView)findViewById(R.id.hiddenContainerHintTextView);		
		keyfilesButton = (Button)findViewById(R.id.keyfilesButton);
		pathEdit = (EditText)findViewById(R.id.pathToContainerEditText);
		sizeEdit = (EditText)findViewById(R.id.containerSizeEditText);	
		passwordEdit = (EditText)findViewById(R.id.containerPasswordEditText);	
		searchCheckBox = (CheckBox)findViewById(R.id.enableSearchCheckBox);
		fillRandomCheckBox = (CheckBox)findViewById(R.id.fillWithRandomDataCheckBox);
		formatLayout = (ViewGroup)findViewById(R.id.selectContainerTypeLayout);
		createLayout = (ViewGroup)findViewById(R.id.createContainerLayout);
		pathLabel = (TextView)findViewById(R.id.pathToContainerTextView);	
		
		encryptionSpinner = (Spinner)findViewById(R.id.encryptionAlgSpinner);
		encryptionLabel = (TextView)findViewById(R.id.encryptionAlgTextView);
		hashSpinner = (Spinner)findViewById(R.id.hashAlgSpinner);
		hashLabel = (TextView)findViewById(R.id.hashAlgTextView);
		
		sizeEdit.addTextChangedListener(new SizeTextWatcher(this));
		
		// Each format gets a radio button whose id is its list index, so getSelectedFormat can use
		// the checked id directly.
		List<ContainerType> fl = ContainerTypes.getSupportedTypes();
		for(int i=0;i<fl.size();i++)
		{
			ContainerType ct = fl.get(i);
			RadioButton rb = new RadioButton(this);
			rb.setId(i);
			rb.setText(ct.getFormatName());
			formatGroup.addView(rb);
		}
		formatGroup.setOnCheckedChangeListener(new FormatChangeListener(this));		
		getTaskHelper().init();
		lifecycleHelper.onCreate(savedInstanceState);
		
		// On restore, the saved format is checked again and the form is rebuilt if the create
		// stage was showing. On first start, format 0 is checked, and with a single format the
		// form is shown at once.
		if(savedInstanceState!=null)
		{
			formatGroup.check(savedInstanceState.getInt("selected_container_format"));
			if(savedInstanceState.getInt("create_container_stage", 0)!=0)
				updateFormatView();
		}
		else
		{
			formatGroup.check(0);
			if(formatGroup.getChildCount()<2)
				updateFormatView();
		}
	}

	public void onCreateContainerClick(View v)
	{
		createContainer(false);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();		
		getTaskHelper().unbind();
	}	
	
	public void onKeyfilesClick(View v)
	{	
		getTaskHelper().addTask(new SelectKeyfilesTask(this));
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// When pendingResume is set, resume work goes to a PendingResumeTask instead of the
		// lifecycle helper. The flag is then cleared so this happens once.
		if(pendingResume)
		{
			_taskHelper.addTask(new PendingResumeTask(this));
			pendingResume = false;				
		}
		else		
			lifecycleHelper.onResume();
	}	
	
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		lifecycleHelper.onResumeFragments();		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		lifecycleHelper.onSaveInstanceState(outState);
		if(keyfiles!=null)
			outState.putStringArrayList("keyfiles", keyfiles);
		// Stage 0 means format selection is visible and 1 means the create form. onCreate uses
		// this value to decide whether to rebuild the form.
		if(formatLayout.getVisibility() == View.VISIBLE)
			outState.putInt("create_container_stage", 0);
		else
			outState.putInt("create_container_stage", 1);
		outState.putInt("selected_container_format", formatGroup.getCheckedRadioButtonId());		
	}
	
	public void onSelectContainerFormatClick(View v)
	{
		updateFormatView();
	}
	
	public void selectPath(View v)
	{
		try
		{
			// Request code 1 is handled by onActivityResult. Of the flags, only one depends on the
			// form: it is true when no hidden container is chosen.
			FileManagerActivity.selectPath(
				this,
				1,
				false,
				true,
				false,
				!hiddenCheckBox.isChecked(),
				true,
				true,
				true
			);
		}
		catch (Exception e) 
		{
			ErrorHandler.showError(e);
		}		
	}	
	
	FragmentManager fragmentManager;
	
	EditText pathEdit;
	EditText sizeEdit;
	EditText passwordEdit;
	CheckBox searchCheckBox;
	CheckBox fillRandomCheckBox;
	TextView pathLabel;
	CheckBox hiddenCheckBox;
	Spinner hashSpinner;
	private TextView hashLabel;
	Spinner encryptionSpinner;
	private TextView encryptionLabel;
	TextView hiddenHintView;
	
	boolean pendingResume;
	
	
	ArrayList<String> keyfiles;
	/**
	 * The outer container chosen for a hidden container, and its trailing free space in whole
	 * megabytes. Both are reset to null and 0 when that container is rejected.
	 */
	Uri outerContainerUri;
	int outerFreeSpaceMb;
	
	private RadioGroup formatGroup;
	private Button keyfilesButton;
	private ViewGroup formatLayout, createLayout;
	
	private final ActivityTaskHelper _taskHelper = new ActivityTaskHelper(this);	
	final FragmentCallbacks fragmentCallbacks = new CreateContainerFragmentCallbacks(this);
	
	@Override
	public final ActivityTaskHelper getTaskHelper()
	{
		return _taskHelper;
	}
	
	@Override
	public final LifecycleHelper getLifecycleHelper() 
	{		
		return lifecycleHelper;
	}

	final LifecycleHelper lifecycleHelper = new CreateContainerLifecycleHelper(this, this);
	
	// Sums the size of the free clusters at the end of the cluster table
	private static long getFreeSpace(DiskGeometry g)
	{
		final int[] sc = g.getClusterTable();
		long res = 0;
		int bps = g.getBytesPerSector();
		int bpc = g.getSectorsPerCluster()*bps;
		// Walks back from the last entry and stops at the first used cluster, so free clusters
		// before it are not counted, and entries 0 and 1 are never counted. Example: 512-byte
		// sectors and 8 sectors per cluster give 4096 bytes per cluster, and a table ending 5, 0,
		// 0 yields 8192.
		for(int i=sc.length-1;i>=2;i--)
		{
			if(sc[i] == 0)
				res += bpc;
			else
				break;
		}
		return res;
	}
	
	static void startContainerCreation(CreateContainerActivity activity, OperationsService service, boolean confirmed)
	{
		int hashIndex = 0;
		int size = 0;
		try
		{
			// Integer.decode also accepts hex, so 0x10 gives 16. Text that does not parse leaves
			// size at 0, which triggers the too-small message.
			size = Integer.decode(activity.sizeEdit.getText().toString());
		}
		catch(NumberFormatException ignored)
		{
		}
		if(size <= 0)
			Toast.makeText(activity, R.string.err_container_size_is_too_small, Toast.LENGTH_LONG).show();
		else
		{
			Location targetLocation = service.locationManager.getLocation(activity.pathEdit.getText().toString());
			ContainerFormat formatInfo = activity.getSelectedFormatInfo();
			FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
			ContainerType containerType = activity.getSelectedFormat();
			Uri uri = targetLocation.getUri();
			int encryptionIndex;
			// The spinner is hidden when fewer than two algorithms are offered, and then index 0
			// is used. An index past the end of the list gives a null algorithm, and the same rule
			// applies to the hash below.
			if(activity.encryptionSpinner.getVisibility() == View.VISIBLE)
				encryptionIndex = activity.encryptionSpinner.getSelectedItemPosition();
			else
				encryptionIndex = 0;
			List<CipherAlgorithm> algs = formatInfo.getSupportedEncryptionAlgorithms();
			CipherAlgorithm alg = algs.size() <= encryptionIndex ? null : algs.get(encryptionIndex);
			if(activity.hashSpinner.getVisibility() == View.VISIBLE)
				hashIndex = activity.hashSpinner.getSelectedItemPosition();
			List<MessageDigest> hashes = formatInfo.getSupportedHashAlgorithms();
			transaction.add(
				CreateContainerTaskFragment.newInstance(
					containerType,
					uri,
					alg,
					hashes.size() <= hashIndex ? null : hashes.get(hashIndex),
					size,
					activity.searchCheckBox.isChecked(),
					activity.passwordEdit.getText().toString(),
					activity.keyfiles,
					activity.fillRandomCheckBox.isChecked(),
					activity.hiddenCheckBox.isChecked() ? activity.outerContainerUri : null,
					confirmed
				),
				"CreateContainerTaskFragment"
			).commit();
		}
	}
	
	static void setOuterContainer(CreateContainerActivity activity, ContainerLocation container)
	{
		try
		{
			// Only the two format names checked here are accepted, compared without case, and any
			// other format throws.
			String formatName = container.getEdsContainer().getContainerType().getFormatName();
			if(!formatName.equalsIgnoreCase("veracrypt") && !formatName.equalsIgnoreCase("truecrypt"))
				throw new IllegalArgumentException("Outer container is not a TrueCrypt or VeraCrypt container");
			activity.outerContainerUri = container.getUri();
			// Free space is divided by 1048576 and truncated to whole megabytes, so 3.5 MB of
			// trailing free space gives 3. Less than 1 MB gives 0 and is rejected.
			activity.outerFreeSpaceMb = (int)(getFreeSpace((DiskGeometry)container.getEdsContainer().getFileSystem(true)) / 1048576L);
			if(activity.outerFreeSpaceMb <= 0)
				throw new UserException(activity, R.string.not_enough_free_space_for_hidden_container);
			// The size field is enabled and filled with all the free space as the default hidden
			// size.
			activity.sizeEdit.setEnabled(true);
			activity.sizeEdit.setText(String.valueOf(activity.outerFreeSpaceMb));
		}
		catch(Exception e)
		{
			// Any failure clears the outer container, path and size and disables the size field,
			// so no half-chosen outer container is kept.
			ErrorHandler.showError(e);
			activity.outerFreeSpaceMb = 0;
			activity.outerContainerUri = null;
			activity.pathEdit.setText("");
			activity.sizeEdit.setEnabled(false);
			activity.sizeEdit.setText("");
		}
	}

	private void updateHashSpinner(ContainerFormat format)
	{		
		List<MessageDigest> items = format.getSupportedHashAlgorithms();
		// With fewer than two hashes, the spinner and its label are hidden, and
		// startContainerCreation then uses index 0.
		if(items.size()<2)
		{
			hashSpinner.setVisibility(View.GONE);	
			hashLabel.setVisibility(View.GONE);
		}
		else
		{
			hashLabel.setVisibility(View.VISIBLE);
			hashSpinner.setVisibility(View.VISIBLE);
			
			List<String> itemLabels = new ArrayList<String>();
			for(MessageDigest md: items)
			{
				// RIPEMD-160 and Whirlpool get fixed names, and any other digest shows its
				// getAlgorithm() name.
				String label =
						md instanceof RIPEMD160 ? "RIPEMD-160" : 
								(md instanceof Whirlpool ? "Whirlpool" : md.getAlgorithm());
				itemLabels.add(label);
			}			
			ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(CreateContainerActivity.this, android.R.layout.simple_spinner_item, itemLabels);
			hashSpinner.setAdapter(arrAdapter);
		}
	}
	
	private void updateFormatView()
	{					
		ContainerType type = getSelectedFormat();			
		boolean isHidden = hiddenCheckBox.isChecked();
		pathLabel.setText(isHidden ? R.string.select_outer_container : R.string.enter_path_to_container);
		fillRandomCheckBox.setText(isHidden ? R.string.fill_free_space_with_random_data_ext : R.string.fill_free_space_with_random_data);
		// Hidden mode checks fill-with-random by default. Path and size are disabled because they
		// come from the outer container selection, and the size starts at 5.
		fillRandomCheckBox.setChecked(isHidden);
		formatLayout.setVisibility(View.GONE);
		createLayout.setVisibility(View.VISIBLE);
		pathEdit.setEnabled(!isHidden);
		sizeEdit.setEnabled(!isHidden);
		sizeEdit.setText("5");
		keyfilesButton.setVisibility(type.hasKeyfilesSupport() ? 
				View.VISIBLE : 
					View.GONE);
		
		ContainerFormat formatInfo = getSelectedFormatInfo();
				
		List<CipherAlgorithm> items = formatInfo.getSupportedEncryptionAlgorithms();
		if(items.size()<2)
		{
			encryptionSpinner.setVisibility(View.GONE);	
			encryptionLabel.setVisibility(View.GONE);
		}
		else
		{				
			encryptionLabel.setVisibility(View.VISIBLE);
			encryptionSpinner.setVisibility(View.VISIBLE);
			
			List<String> itemLabels = new ArrayList<String>();
			for(CipherAlgorithm ci: items)
			{
				// Known cipher classes get fixed names. Any other cipher is shown as its algorithm
				// name and mode name joined by a hyphen.
				String label = 
						ci instanceof Aes ? "AES" : 
							(ci instanceof Serpent ? "Serpent" : 
								(ci instanceof Twofish ? "Twofish" : 
									(ci instanceof AesTwofish ? "AES-Twofish" : 
										(ci instanceof AesTwofishSerpent ? "AES-Twofish-Serpent" : 
											(ci instanceof SerpentAes ? "Serpent-AES" : 
												(ci instanceof SerpentTwofishAes ? "Serpent-Twofish-AES" : 
													(ci instanceof TwofishSerpent ? "Twofish-Serpent" : 
														String.format("%s-%s", ci.getAlgorithmName(), ci.getModeName()))))))));
				itemLabels.add(label);
			}			
			ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(CreateContainerActivity.this, android.R.layout.simple_spinner_item, itemLabels);
			encryptionSpinner.setAdapter(arrAdapter);
		}
		
		updateHashSpinner(formatInfo);
	}
	
	final ContainerFormat getSelectedFormatInfo()
	{
		ContainerType type = getSelectedFormat();			
		// The hidden check box decides between the type's hidden format and its normal one.
		return hiddenCheckBox.isChecked() ? type.getHiddenFormat() : type.getFormat();
	}
	
	final ContainerType getSelectedFormat()
	{
		List<ContainerType> formats = ContainerTypes.getSupportedTypes();
		// Uses the checked radio button id as the list index, relying on the ids set in onCreate.
		// A button must be checked before this is called.
		return formats.get(formatGroup.getCheckedRadioButtonId());
	}	
	
	static void updateHiddenContainerOption(CreateContainerActivity activity)
	{
		// Switching format unchecks the hidden option and hides the hint. The box is shown only
		// for types that support hidden containers.
		boolean hasHidden = activity.getSelectedFormat().hasHiddenContainerSupport();
		activity.hiddenCheckBox.setChecked(false);
		activity.hiddenCheckBox.setVisibility(!hasHidden ? View.GONE : View.VISIBLE);
		activity.hiddenHintView.setVisibility(View.GONE);
	}
	
	public final void createContainer(boolean confirmed)
	{
		getTaskHelper().addTask(new CreateContainerServiceTask(this, confirmed));
	}
}
