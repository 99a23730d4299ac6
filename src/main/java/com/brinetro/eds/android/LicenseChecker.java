/*
 * Handles device license activation. A form query is built from the stored serial and a device id,
 * then posted over HTTPS to an activation endpoint whose certificate must chain to a CA read from
 * the LicenseStore. The returned signature and activation id are stored. verifyLicense later
 * checks that signature against the device id data using the store's public key. The LicenseStore
 * in store is the state shared by every step, and the usual order is buildSerialQuery,
 * postActivationRequest, activate with the response, then verifyLicense.
 */
package com.brinetro.eds.android;

import android.content.Context;
import android.util.Base64;

import com.brinetro.eds.android.helpers.ErrorHandler;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseChecker 
{
	public LicenseChecker(Context context)
	{
		store = new LicenseStore(context);
	}	

	/**
	 * Trust comes only from the single certificate in the store's certificate stream. It is put
	 * into an empty in-memory KeyStore, and the TLS context built from it replaces the default
	 * trust for this connection alone.
	 */
	private HttpsURLConnection createTrustedConnection() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		Certificate ca;		
		InputStream caInput = new BufferedInputStream(store.openCertificateStream());
		try 
		{
		    ca = cf.generateCertificate(caInput);
		} 
		finally 
		{
		    caInput.close();
		}

		// Create a KeyStore containing our trusted CAs
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty keystore; setCertificateEntry fails on one that was
		// never loaded.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);

		// Create an SSLContext that uses our TrustManager
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);

		// Tell the URLConnection to use a SocketFactory from our SSLContext
		URL url = new URL("https://activation.example/activate"); 
		HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
		urlConnection.setSSLSocketFactory(context.getSocketFactory());
		return urlConnection;
	}

	/**
	 * Expects JSON with a Base64 "signature" and an "activation_id"; a missing key throws
	 * JSONException. The signature is saved before the id is read, so it can end up stored on its
	 * own.
	 */
	public final void storeActivation(String response) throws JSONException
	{
		JSONObject r = new JSONObject(response);
		byte[] signature = Base64.decode(r.getString("signature"), 0);
		store.setSignature(signature);
		String activationId = r.getString("activation_id");
		store.setActivationId(activationId);
	}

	public final void activate(String response) throws JSONException
	{
		storeActivation(response);
	}

	/**
	 * Returns true only when the stored signature verifies as SHA256withRSA over the device id
	 * data under the store's public key; a missing signature or any exception gives false.
	 */
	public final boolean verifyLicense()
	{
		byte[] signature = store.getSignature();
		if(signature == null)
			return false;
		try 
		{
			byte[] data = store.getDeviceIdData();
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(store.getPublicKey());
			sig.update(data);
			return sig.verify(signature);
		}
		catch(Exception e)
		{
			ErrorHandler.logException(e);
			return false;
		}		
	}

	/**
	 * Builds serial=...&device_id=... with both values URL-encoded as UTF-8; a null serial throws
	 * IllegalArgumentException.
	 */
	public final String buildSerialQuery() throws NoSuchAlgorithmException
	{
		String serial = store.getSerial();
		if(serial == null)
			throw new IllegalArgumentException("Serial is not specified");
		StringBuilder sb = new StringBuilder();
		try
		{
			sb.append("serial=").append(URLEncoder.encode(serial, "UTF-8"));
			sb.append("&device_id=").append(URLEncoder.encode(getDeviceId(), "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{/*will never get here*/}			
		return sb.toString();
	}	

	/**
	 * Status 200 returns the body. Status 250 reads the body and throws it as an
	 * ActivationException message. Any other status throws with the HTTP response message, and the
	 * connection is disconnected in every case.
	 */
	public final String postActivationRequest(String query) throws ActivationException, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		HttpsURLConnection urlConnection = createTrustedConnection();
		try
		{
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// writeBytes keeps only the low byte of each char, so this length matches the bytes
			// sent when the query is ASCII, as URL-encoded output is.
			urlConnection.setRequestProperty("Content-Length",  Integer.toString(query.getBytes().length));
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			try
			{
				wr.writeBytes(query);
				wr.flush();
			}
			finally
			{
				wr.close();
			}
			int res = urlConnection.getResponseCode();
			if(res != HttpsURLConnection.HTTP_OK && res != 250)
				throw new ActivationException(urlConnection.getResponseMessage());
			InputStreamReader inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
			StringBuffer buffer = new StringBuffer();
			char[] readBuffer = new char[1024];
			try
			{			
				int n;
				while((n = inputStreamReader.read(readBuffer)) >= 0) 
					buffer.append(readBuffer, 0, n);
				if(res != HttpsURLConnection.HTTP_OK)
					throw new ActivationException(buffer.toString());
				return buffer.toString();				
			}
			finally
			{
				inputStreamReader.close();
			}
		}
		finally
		{
			urlConnection.disconnect();
		}
	}	
	
	/**
	 * Base64 form of the store's device id data, sent as device_id and shown by getDeviceInfo.
	 */
	public final String getDeviceId() throws NoSuchAlgorithmException
	{
		return Base64.encodeToString(store.getDeviceIdData(), 0);
	}
	
	public final String getDeviceInfo() throws NoSuchAlgorithmException
	{
		String serial = store.getSerial();
		if(serial == null)
			throw new IllegalArgumentException("Serial is not specified");
		return "Serial: " + serial + "\nDevice id: " + getDeviceId();
	}		
	
	public final LicenseStore store;

	public static class ActivationException extends Exception 
	{   
		private static final long serialVersionUID = 1L;

		public ActivationException(String message)
		{
	        super(message);
	    }
	}
}
