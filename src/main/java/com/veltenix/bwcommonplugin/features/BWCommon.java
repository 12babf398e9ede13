/*
 * Implements each plugin feature on a lazily created singleton and reports results asynchronously
 * to the Unity GameObject "BWCommonPlugin" through UnitySendMessage, one On… method name per
 * feature. It covers launching an app or store page, phone number, SMS, locale values, installing
 * a TLS trust manager as HttpsURLConnection's default, permission checks and requests, and opening
 * app settings through BWCommonPluginProxy. Permission results are encoded as name|STATE pairs
 * joined with "|". Requests run through a view-less Fragment added to the Unity activity, which
 * asks in onStart and removes itself once the answer arrives.
 */
package com.veltenix.bwcommonplugin.features;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.veltenix.bwcommonplugin.BWCommonPluginProxy;
import com.veltenix.bwcommonplugin.utils.BWUtility;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@SuppressLint("NewApi")
public class BWCommon {
    public static final String TAG = "BWCommonPlugin";
    /**
     * Created on first GetInstance call without synchronization; BWCommon has no instance fields,
     * so the instance carries no state.
     */
    private static BWCommon _instance = null;
	
	private static final String UNITY_LISTNER_NAME = "BWCommonPlugin";
	/**
	 * Bundle key under which RequestPermissions hands the name array to
	 * RequestPermissionsFragment.
	 */
	private static final String PERMISSION_NAMES = "PERMISSION_NAMES";

	/**
	 * Request code matched in RequestPermissionsFragment.onRequestPermissionsResult to pick out
	 * this plugin's answer.
	 */
	public static final int REQUEST_PERMISSIONS = 200;

	public static BWCommon GetInstance()
	{
		if (_instance ==  null) _instance = new BWCommon();
		return _instance;
	}
	
	public static Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}

	/**
	* Executes the Runnable on the UI thread of the current activity,
	* logging any exception it throws instead of propagating it.
	*/
	protected static void runSafelyOnUiThread(final Runnable r) {
		// If no current activity is set, this throws a NullPointerException on the caller's
		// thread, outside the try below.
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only Exceptions are caught and logged; Errors still propagate on the UI
					// thread.
					r.run();
				} catch (Exception ex) {
					Log.d(TAG, "BWCommonPlugin should run on UI thread: " + ex.getMessage());
				}
			}
		});
	}
	
	public void AppLaunchOrGotoStore(String marketURL, String packageName)
	{
		Activity activity = BWUtility.GetLauncherActivity();
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity, which selects the store fallback.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL));
		activity.startActivity(intent);
	}

	public void GetPhoneNumber()
    {
		TelephonyManager telephonyManager = (TelephonyManager) BWUtility.GetApplicationContex().getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null or an empty string when the number is unknown, and that
		// value is passed to Unity as is.
		String number = telephonyManager.getLine1Number();

		Log.d(TAG, "GetPhoneNumber : " + number);

		UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnGetPhoneNumber", number);
	}

	public void SendSMS(String phoneNumber, String message)
	{
		// Both PendingIntents are null, so there is no sent or delivery callback and Unity learns
		// nothing about the outcome.
		SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, null, null);
	}

    public void GetDisplayCountry()
    {
        Log.d(TAG, "GetDisplayCountry 0");

        // Takes the first entry of the configuration's locale list; getLocales needs API 24, which
        // the class-level NewApi suppression keeps lint from flagging. For en_US,
        // getDisplayCountry gives a localized name such as "United States", getCountry gives "US"
        // and getLanguage gives "en".
        Locale loc = BWUtility.GetLauncherActivity().getResources().getConfiguration().getLocales().get(0);
        String country = loc.getDisplayCountry();

        Log.d(TAG, "GetDisplayCountry 1 : " + country);

        UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnGetDisplayCountry", country);
    }

    public void GetCountry()
    {
        Log.d(TAG, "GetCountry 0");

        Locale loc = BWUtility.GetLauncherActivity().getResources().getConfiguration().getLocales().get(0);
        String country = loc.getCountry();

        Log.d(TAG, "GetCountry 1 : " + country);

        UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnGetCountry", country);
    }

    public void GetLanguage()
    {
        Log.d(TAG, "GetLanguage 0");

        Locale loc = BWUtility.GetLauncherActivity().getResources().getConfiguration().getLocales().get(0);
        String language = loc.getLanguage();

        Log.d(TAG, "GetLanguage 1 : " + language);

        UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnGetLanguage", language);
    }

    public void SSLTrust(byte crtFileContent[])
    {
        try {
            // Load the CA certificate from the given bytes
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // CertificateFactory parses a single certificate from the bytes, accepting PEM or DER
            // encoding.
            InputStream caInput = new BufferedInputStream(new ByteArrayInputStream(crtFileContent));

            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                Log.d("JavaSSLHelper", "ca=" + ((X509Certificate) ca).getSubjectDN());
                Log.d("JavaSSLHelper", "Certificate successfully created");
            } finally {
                // The stream is closed even when parsing throws; the exception then reaches the
                // outer catch and reports FALSE.
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore; setCertificateEntry throws if the
            // keystore has not been loaded first.
            keyStore.load(null, null);
            // The resulting trust manager accepts only chains leading to this one CA, so the
            // platform CAs are not part of it.
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLSocketFactory that uses our TrustManager
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");

                ctx.init(null, tmf.getTrustManagers(), null);
                // Applies to HttpsURLConnection instances created from now on, across the whole
                // process; connections already created keep their factory.
                HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
                Log.d("JavaSSLHelper", "Default SSL Socket set.");

                UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnSSLTrust", "TRUE");
            } catch (NoSuchAlgorithmException nsae) {
                UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnSSLTrust", "FALSE");
            } catch (KeyManagementException kme) {
                UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnSSLTrust", "FALSE");
            }
        } catch (Exception e) {
            UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnSSLTrust", "FALSE");
        }
    }

    public void TrustAllHosts() {
        // Only server checks do real work: each call builds the platform's default trust manager
        // and hands the chain to it, so a rejected chain surfaces as a CertificateException.
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] chain,
										   String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain,
										   String authType) throws CertificateException {
				// the server's chain must still lead to a CA that the system trusts
				try {
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					// A null KeyStore initializes the factory with the system's default CA store.
					tmf.init((KeyStore) null);
					((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
				} catch (NoSuchAlgorithmException | KeyStoreException e) {
					throw new CertificateException(e);
				}
			}
		}};

		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// No key managers are given, so no client certificate is presented.
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnTrustAllHosts", "TRUE");
        } catch (Exception e) {
            // Any failure to create or initialize the context leaves the previous default factory
            // in place and reports FALSE.
            UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnTrustAllHosts", "FALSE");
		}
    }

    public void CheckSelfPermission(String permissionNames[]) {
        Log.d(TAG, "CheckSelfPermission : " + permissionNames.length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < permissionNames.length; i++) {
            // Pairs are joined with "|": ["A", "B"] with A granted and B denied gives
            // "A|GRANTED|B|DENIED"; an empty array sends an empty string.
            if(i != 0) sb.append("|");
            sb.append(permissionNames[i]).append("|");
            // Checked against the application context; any result other than PERMISSION_DENIED is
            // reported as GRANTED.
            if (ContextCompat.checkSelfPermission(BWUtility.GetApplicationContex(), permissionNames[i]) == PackageManager.PERMISSION_DENIED) {
                Log.d(TAG, "CheckSelfPermission FALSE : " + permissionNames[i]);
                sb.append("DENIED");
            } else {
                Log.d(TAG, "CheckSelfPermission TRUE : " + permissionNames[i]);
                sb.append("GRANTED");
            }
        }

        UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnCheckSelfPermission", sb.toString());
    }

    public void ShouldShowRequestPermissionRationale(String permissionNames[]) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < permissionNames.length; i++) {
            if(i != 0) sb.append("|");
            sb.append(permissionNames[i]).append("|");
            // Each name maps to one of three states: GRANTED, DENIED when a rationale should be
            // shown, or BLOCKED otherwise.
            if (ContextCompat.checkSelfPermission(BWUtility.GetApplicationContex(), permissionNames[i]) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "ShouldShowRequestPermissionRationale : " + permissionNames[i]);

                // shouldShowRequestPermissionRationale is false both after the user chose not to
                // be asked again and before the permission was ever requested, so both cases map
                // to BLOCKED.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(BWUtility.GetLauncherActivity(), permissionNames[i])) {
                    Log.d(TAG, "ShouldShowRequestPermissionRationale FALSE : " + permissionNames[i] + ", BLOCKED");
                    sb.append("BLOCKED");
                } else {
                    Log.d(TAG, "ShouldShowRequestPermissionRationale TRUE : " + permissionNames[i] + ", DENIED");
                    sb.append("DENIED");
                }
            } else {
                Log.d(TAG, "ShouldShowRequestPermissionRationale CheckSelfPermission TRUE : " + permissionNames[i] + ", GRANTED");
                sb.append("GRANTED");
            }
        }
        UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnShouldShowRequestPermissionRationale", sb.toString());
    }

    /** The fragment that asks the user for the permissions named in its arguments. */
    public static class RequestPermissionsFragment extends Fragment
            {
                @Override
                public void onStart()
                {
                    super.onStart();
                    // The arguments are set by RequestPermissions before the fragment is added;
                    // without them getArguments is null.
                    String permissionNames[] = getArguments().getStringArray(PERMISSION_NAMES);

                    Log.i(TAG, "fragment start");

                    // The answer is delivered to this fragment's onRequestPermissionsResult with
                    // REQUEST_PERMISSIONS as its code.
                    requestPermissions( permissionNames, REQUEST_PERMISSIONS );
                }

                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    Log.i(TAG, "onRequestPermissionsResult");

                    if (requestCode == REQUEST_PERMISSIONS) {
                        // An empty result array, as when the request is interrupted, is reported
                        // as an empty payload.
                        if (grantResults.length > 0) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < grantResults.length; i++) {
                                if(i != 0) sb.append("|");
                                // Encodes pairs with TRUE or FALSE, unlike the GRANTED/DENIED
                                // words of the check methods: "A|TRUE|B|FALSE".
                                sb.append(permissions[i]).append("|");
                                if(grantResults[i] == PackageManager.PERMISSION_GRANTED) sb.append("TRUE");
                                else sb.append("FALSE");
                            }

                            Log.d(TAG, "onRequestPermissionsResult TRUE : " + sb.toString());

                            UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnRequestPermissions", sb.toString());
                        } else {
                            Log.d(TAG, "onRequestPermissionsResult FALSE");
                            UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnRequestPermissions", "");
                        }

                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        // Removing the fragment after the answer keeps a later onStart from asking
                        // again.
                        fragmentTransaction.remove( this );
                        fragmentTransaction.commit();
                    } else {
                        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                    }
                }
    }

    public void RequestPermissions(final String permissionNames[]) {
        Log.d(TAG, "RequestPermissions : " + permissionNames.length);
        try {
            // Uses the Unity current activity, unlike most other features, which use BWUtility's
            // launcher activity.
            final FragmentManager fragmentManager = getActivity().getFragmentManager();
            final Fragment request = new RequestPermissionsFragment();
            Bundle arguments = new Bundle();
            arguments.putStringArray(PERMISSION_NAMES, permissionNames);
            request.setArguments(arguments);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without a view; commit is asynchronous, so the
            // request starts when the transaction runs and its onStart fires.
            fragmentTransaction.add( 0, request );
            fragmentTransaction.commit();
        } catch (Exception ex) {
            Log.w(TAG, String.format("Unable to request permission: %s", ex.getMessage()));
            // Only failures in building or committing the transaction land here; the permission
            // answer itself always arrives as OnRequestPermissions.
            UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnRequestPermissionsFail", "");
        }
    }

    public void GoDetailSetting() {
        // Settings must be opened for a result, which needs an Activity to receive it, so the work
        // is handed to the proxy activity.
        BWCommonPluginProxy.GoDetailSettingProxy();
    }
}
