/*
 * Carries every choice of the create screen in the fragment's arguments and builds the container
 * in doWork. The cipher and hash travel as string keys and are looked up again in the chosen
 * format's lists, with null meaning the format's default. doWork resolves the target file, then
 * takes one of two paths. Either a hidden container is written into the outer file opened
 * read-write, or a new file is opened with truncation and its container is then registered as a
 * location. The result is the sentinel, the outer container's URI or the new location's URI.
 */
package com.brinetro.eds.android.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brinetro.eds.ContainerFormat;
import com.brinetro.eds.ContainerType;
import com.brinetro.eds.ContainerTypes;
import com.brinetro.eds.EdsContainer;
import com.brinetro.eds.android.R;
import com.brinetro.eds.android.errors.UserException;
import com.brinetro.eds.android.service.OperationsService;
import com.brinetro.eds.crypto.CipherAlgorithm;
import com.brinetro.eds.crypto.SecureBuffer;
import com.brinetro.eds.fs.File;
import com.brinetro.eds.fs.Path;
import com.brinetro.eds.fs.RandomAccessIO;
import com.brinetro.eds.locations.ContainerLocation;
import com.brinetro.eds.locations.ContainerSettings;
import com.brinetro.eds.locations.Location;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Creates the container in the background: a new container file (asking first before an
 * existing file is overwritten), added to the service's list of containers; or a hidden container
 * inside the outer container's file. The outcome goes to the screen's fragment callbacks.
 */
public class CreateContainerTaskFragment extends BackgroundTaskFragment
{
	/**
	 * The result when the file exists and overwriting it was not confirmed yet.
	 */
	public static final Object RESULT_CONFIRM_OVERWRITE = new Object();

	/**
	 * @param alg the cipher, null for the format's default
	 * @param hash the hash, null for the format's default
	 * @param keyfiles paths or URIs of the keyfiles, or null
	 * @param outerContainerUri the outer container's URI for a hidden container, else null
	 * @param confirmed whether an existing file may be overwritten
	 */
	public static Fragment newInstance(ContainerType type, Uri location, CipherAlgorithm alg, MessageDigest hash, int sizeMb, boolean enableSearch, String password, ArrayList<String> keyfiles, boolean fillRandom, Uri outerContainerUri, boolean confirmed)
	{
		Bundle args = new Bundle();
		// The type is stored as its index in getSupportedTypes(), so doWork must read the same
		// list to get it back.
		args.putInt(ARG_TYPE, ContainerTypes.getSupportedTypes().indexOf(type));
		args.putParcelable(ARG_LOCATION, location);
		if(alg != null)
			args.putString(ARG_CIPHER, alg.getClass().getName());
		if(hash != null)
			args.putString(ARG_HASH, getHashKey(hash));
		args.putInt(ARG_SIZE, sizeMb);
		args.putBoolean(ARG_SEARCH, enableSearch);
		args.putString(ARG_PASSWORD, password);
		args.putStringArrayList(ARG_KEYFILES, keyfiles);
		args.putBoolean(ARG_FILL_RANDOM, fillRandom);
		args.putParcelable(ARG_OUTER, outerContainerUri);
		args.putBoolean(ARG_CONFIRMED, confirmed);
		CreateContainerTaskFragment f = new CreateContainerTaskFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	protected void onStartTask()
	{
		_context = getActivity().getApplicationContext();
		// Read from the screen before the work starts so that doWork can check the hidden size
		// without touching the activity.
		_outerFreeSpaceMb = ((CreateContainerActivity) getActivity()).outerFreeSpaceMb;
	}

	@Override
	protected Object doWork(OperationsService service) throws Exception
	{
		Bundle args = getArguments();
		String password = args.getString(ARG_PASSWORD);
		ArrayList<String> keyfiles = args.getStringArrayList(ARG_KEYFILES);
		// A password or at least one keyfile is needed; an empty password is accepted when
		// keyfiles are given.
		if(password.length() == 0 && (keyfiles == null || keyfiles.isEmpty()))
			throw new UserException(_context, R.string.err_enter_password);
		ContainerType type = ContainerTypes.getSupportedTypes().get(args.getInt(ARG_TYPE));
		Uri outerUri = args.getParcelable(ARG_OUTER);
		// A hidden container uses the type's hidden format, and the cipher and hash are looked up
		// in that format's lists.
		ContainerFormat format = outerUri != null ? type.getHiddenFormat() : type.getFormat();
		CipherAlgorithm alg = findCipher(format, args.getString(ARG_CIPHER));
		MessageDigest hash = findHash(format, args.getString(ARG_HASH));
		int sizeMb = args.getInt(ARG_SIZE);
		// The long literal makes the product long: 4096 MB gives 4294967296 bytes, which is past
		// the int range.
		long size = sizeMb * 1048576L;
		boolean fillRandom = args.getBoolean(ARG_FILL_RANDOM);

		Location target = service.locationManager.getLocation((Uri) args.getParcelable(ARG_LOCATION));
		// A listed container is known by its file's URI: its file is the target
		if(target instanceof ContainerLocation)
			target = ((ContainerLocation) target).getBaseLocation();
		Path path = target.getCurrentPath();

		if(outerUri != null)
		{
			// Both sides are in megabytes: with 300 MB free in the outer container, a size of 300
			// passes and 301 fails.
			if(sizeMb > _outerFreeSpaceMb)
				throw new UserException(_context, R.string.not_enough_free_space_for_hidden_container);
			// ReadWrite keeps the outer file's contents, and the hidden container is written
			// inside them.
			RandomAccessIO io = path.getFile().getRandomAccessIO(File.AccessMode.ReadWrite);
			EdsContainer container;
			try
			{
				container = EdsContainer.createHidden(io, type, alg, hash, size, new SecureBuffer(password), openKeyfiles(service, keyfiles), fillRandom);
			}
			catch(Exception e)
			{
				// No container took the stream when creation failed, so it is closed here before
				// the error is rethrown.
				io.close();
				throw e;
			}
			container.close();
			return outerUri;
		}

		// Without confirmation an existing file is left untouched, and the sentinel asks the
		// screen to confirm.
		if(path.exists() && !args.getBoolean(ARG_CONFIRMED))
			return RESULT_CONFIRM_OVERWRITE;
		// Truncation discards what the confirmed file held before the new container is written.
		RandomAccessIO io = path.getFile().getRandomAccessIO(File.AccessMode.ReadWriteTruncate);
		EdsContainer container;
		try
		{
			container = EdsContainer.create(io, type, alg, hash, size, new SecureBuffer(password), openKeyfiles(service, keyfiles), fillRandom);
		}
		catch(Exception e)
		{
			io.close();
			throw e;
		}
		container.close();

		// The container's location URI is built from the file's URI and the root path, and its
		// settings are filled in before it is added.
		ContainerLocation cl = (ContainerLocation) service.locationManager.getLocation(ContainerLocation.makeUri(target.getUri().toString(), "/"));
		ContainerSettings settings = cl.getContainerSettings();
		settings.searchEnabled = args.getBoolean(ARG_SEARCH);
		// Locale.ROOT keeps the lowercasing the same in every device locale.
		settings.encryptionScheme = type.getFormatName().toLowerCase(Locale.ROOT);
		service.locationManager.addLocation(cl, true);
		return cl.getUri();
	}

	@Override
	protected void onCompleted(Object result)
	{
		((CreateContainerActivity) getActivity()).fragmentCallbacks.onTaskCompleted(this, result);
	}

	@Override
	protected void onFailed(Throwable error)
	{
		((CreateContainerActivity) getActivity()).fragmentCallbacks.onTaskFailed(this, error);
	}

	private static List<InputStream> openKeyfiles(OperationsService service, List<String> keyfiles) throws Exception
	{
		// Returns null rather than an empty list when no keyfile is chosen.
		if(keyfiles == null || keyfiles.isEmpty())
			return null;
		List<InputStream> res = new ArrayList<InputStream>();
		for(String kf: keyfiles)
			res.add(service.locationManager.getLocation(kf).getCurrentPath().getFile().getInputStream());
		return res;
	}

	private static CipherAlgorithm findCipher(ContainerFormat format, String className)
	{
		// Returns null when there is no name or when no cipher of the format matches it, the same
		// as choosing none.
		if(className != null)
			for(CipherAlgorithm c: format.getSupportedEncryptionAlgorithms())
				if(c.getClass().getName().equals(className))
					return c;
		return null;
	}

	private static MessageDigest findHash(ContainerFormat format, String key)
	{
		if(key != null)
			for(MessageDigest h: format.getSupportedHashAlgorithms())
				if(getHashKey(h).equals(key))
					return h;
		return null;
	}

	/**
	 * Joins the class name and the algorithm name, so two hash classes reporting the same
	 * algorithm still get different keys; for example, a class C with algorithm "SHA-512" gives
	 * "C/SHA-512".
	 */
	private static String getHashKey(MessageDigest hash)
	{
		return hash.getClass().getName() + "/" + hash.getAlgorithm();
	}

	private static final String ARG_TYPE = "container_type";
	private static final String ARG_LOCATION = "location";
	private static final String ARG_CIPHER = "cipher";
	private static final String ARG_HASH = "hash";
	private static final String ARG_SIZE = "size_mb";
	private static final String ARG_SEARCH = "enable_search";
	private static final String ARG_PASSWORD = "password";
	private static final String ARG_KEYFILES = "keyfiles";
	private static final String ARG_FILL_RANDOM = "fill_random";
	private static final String ARG_OUTER = "outer_container_uri";
	private static final String ARG_CONFIRMED = "confirmed";

	private Context _context;
	private int _outerFreeSpaceMb;
}
