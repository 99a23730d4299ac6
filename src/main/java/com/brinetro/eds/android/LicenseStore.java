package com.brinetro.eds.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * The activation data kept on the device: the serial typed, the stored signature and activation
 * id, and the device id data that the signature covers. The server certificate (which also holds
 * the public key) is the vendor's asset "activation.crt"; it is not part of this build, so
 * opening it fails.
 */
public class LicenseStore
{
	public LicenseStore(Context context)
	{
		_context = context;
		_prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE);
	}

	public InputStream openCertificateStream() throws IOException
	{
		return _context.getAssets().open("activation.crt");
	}

	public PublicKey getPublicKey() throws IOException, CertificateException
	{
		InputStream in = openCertificateStream();
		try
		{
			return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		}
		finally
		{
			in.close();
		}
	}

	public void setSignature(byte[] signature)
	{
		_prefs.edit().putString("signature", Base64.encodeToString(signature, Base64.NO_WRAP)).commit();
	}

	public byte[] getSignature()
	{
		String s = _prefs.getString("signature", null);
		return s == null ? null : Base64.decode(s, Base64.NO_WRAP);
	}

	public void setActivationId(String id)
	{
		_prefs.edit().putString("activation_id", id).commit();
	}

	/**
	 * SHA-256 of the device's Android id and the package name.
	 */
	public byte[] getDeviceIdData() throws NoSuchAlgorithmException
	{
		String id = android.provider.Settings.Secure.getString(_context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		return MessageDigest.getInstance("SHA-256").digest((id + _context.getPackageName()).getBytes());
	}

	/**
	 * @return the serial typed, null when none was
	 */
	public String getSerial()
	{
		String s = _prefs.getString("serial", "");
		return s.length() == 0 ? null : s;
	}

	/**
	 * Keeps the serial the user typed.
	 */
	public void storeActivation(String serial)
	{
		_prefs.edit().putString("serial", serial).commit();
	}

	private final Context _context;
	private final SharedPreferences _prefs;
}
