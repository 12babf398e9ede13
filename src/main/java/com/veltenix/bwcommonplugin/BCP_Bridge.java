/*
 * Static entry points that forward each call to the BWCommon singleton and return nothing;
 * results, where there are any, come back to Unity as messages sent by BWCommon. Every method
 * wraps its call so that a NoClassDefFoundError or any Exception is printed and logged instead of
 * reaching the caller. Permission methods receive one string of names joined by UNITY_SPLITTER and
 * split it into an array before forwarding.
 */
package com.veltenix.bwcommonplugin;

import android.util.Log;

import com.veltenix.bwcommonplugin.features.BWCommon;

import java.util.regex.Pattern;

public class BCP_Bridge
{
	public static final String TAG = "BWCommonPlugin";
	/**
	 * Separator between permission names in the single string passed to the permission methods.
	 */
	public static final String UNITY_SPLITTER = "|";
	public static final String UNITY_EOF = "endofline";	

	
	
	/**
	 * Opens the installed app named by packageName, or falls back to marketURL when it has no
	 * launch intent; failures such as no app handling the URL end in the catch blocks below.
	 */
	public static void AppLaunchOrGotoStore(String marketURL, String packageName)
	{
		Log.d(TAG, "AppLaunchOrGotoStore" + marketURL + ", " + packageName);

		try
		{
			BWCommon.GetInstance().AppLaunchOrGotoStore(marketURL, packageName);
		}
		catch(NoClassDefFoundError e)
		{
			e.printStackTrace();
			Log.d(TAG, "NoClassDefFoundError AppLaunchOrGotoStore: " + e.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.d(TAG, "Error: " + e.getMessage());
		}
	}
	
	
	
	/**
	 * The number is not returned here; BWCommon delivers it asynchronously as the OnGetPhoneNumber
	 * message.
	 */
	public static void GetPhoneNumber() {
        Log.d(TAG, "GetPhoneNumber");
        try {
            BWCommon.GetInstance().GetPhoneNumber();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.d(TAG, "NoClassDefFoundError GetPhoneNumber: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }
	
	/**
	 * Fire-and-forget: no success or failure message is sent back to Unity for the SMS.
	 */
	public static void SendSMS(String phoneNumber, String message) {
        Log.d(TAG, "SendSMS : " + phoneNumber + ", " + message);

        try {
            BWCommon.GetInstance().SendSMS(phoneNumber, message);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.d(TAG, "NoClassDefFoundError SendSMS: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

	
	/**
	 * Each of the three locale getters reports through its own message (OnGetDisplayCountry,
	 * OnGetCountry, OnGetLanguage) rather than a return value.
	 */
	public static void GetDisplayCountry() {
        Log.d(TAG, "GetDisplayCountry");

        try {
            BWCommon.GetInstance().GetDisplayCountry();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.d(TAG, "NoClassDefFoundError GetDisplayCountry: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }
	
	public static void GetCountry() {
        Log.d(TAG, "GetCountry");

        try {
            BWCommon.GetInstance().GetCountry();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.d(TAG, "NoClassDefFoundError GetCountry: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }
	
	public static void GetLanguage() {
        Log.d(TAG, "GetLanguage");

        try {
            BWCommon.GetInstance().GetLanguage();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.d(TAG, "NoClassDefFoundError GetLanguage: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }
	
	/**
	 * crtFileContent holds the raw bytes of one CA certificate; the outcome arrives as OnSSLTrust
	 * with "TRUE" or "FALSE".
	 */
	public static void SSLTrust(byte crtFileContent[]) {
        Log.d(TAG, "SSLTrust");

        try {
            BWCommon.GetInstance().SSLTrust(crtFileContent);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.d(TAG, "NoClassDefFoundError SSLTrust: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

	/**
	 * Replaces the process-wide default socket factory for HttpsURLConnection; the outcome arrives
	 * as OnTrustAllHosts.
	 */
	public static void TrustAllHosts() {
        Log.d(TAG, "TrustAllHosts");

        try {
            BWCommon.GetInstance().TrustAllHosts();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.d(TAG, "NoClassDefFoundError TrustAllHosts: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

	public static void CheckSelfPermission(String permissionNames) {
        Log.d(TAG, "CheckSelfPermission");

        try {
            // An empty string skips the call, so no OnCheckSelfPermission message is sent at all;
            // a null string throws and is only logged.
            if(!permissionNames.isEmpty()) {
                // Pattern.quote is needed because split takes a regex and a bare "|" is an empty
                // alternation that splits between every character; quoted, "A|B" becomes ["A",
                // "B"], and "A||B" yields an empty middle name.
                BWCommon.GetInstance().CheckSelfPermission(permissionNames.split(Pattern.quote(UNITY_SPLITTER)));
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.d(TAG, "NoClassDefFoundError CheckSelfPermission: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

	public static void ShouldShowRequestPermissionRationale(String permissionNames) {
        Log.d(TAG, "ShouldShowRequestPermissionRationale");

        try {
            if(!permissionNames.isEmpty()) {
                BWCommon.GetInstance().ShouldShowRequestPermissionRationale(permissionNames.split(Pattern.quote(UNITY_SPLITTER)));
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.d(TAG, "NoClassDefFoundError ShouldShowRequestPermissionRationale: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

	public static void RequestPermissions(String permissionNames) {
        Log.d(TAG, "RequestPermissions");
        // Logs the raw joined string and the separator so a badly joined list can be spotted
        // before splitting.
        Log.d(TAG, "RequestPermissions : " + permissionNames + ", " + UNITY_SPLITTER);
        try {
            if(!permissionNames.isEmpty()) {
                // Starts an asynchronous request; the answer comes later as OnRequestPermissions,
                // or OnRequestPermissionsFail if the fragment cannot be added.
                BWCommon.GetInstance().RequestPermissions(permissionNames.split(Pattern.quote(UNITY_SPLITTER)));
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.d(TAG, "NoClassDefFoundError RequestPermissions: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }

	public static void GoDetailSetting() {
        Log.d(TAG, "GoDetailSetting");

        try {
            // Launches the proxy activity; completion is reported as OnGoDetailSetting once the
            // settings screen returns.
            BWCommon.GetInstance().GoDetailSetting();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            Log.d(TAG, "NoClassDefFoundError GoDetailSetting: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Error: " + e.getMessage());
        }
    }	
}
