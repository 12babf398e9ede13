/*
 * Runs every bridge call once in sequence under a German locale, playing the game's side, and
 * prints what each call started or sent. Before any call it grants CAMERA and READ_PHONE_STATE,
 * registers one launchable app and sets a line-1 number. Replies sent to the game are collected
 * from the log and printed together at the end, so their order follows the calls.
 */
package com.veltenix.bwcommonplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The example: plays Unity's part (and Android's, under Robolectric), calls BCP_Bridge as the game
 * does and prints every message the game receives. Run it with: mvn test -Dtest=BWCommonPluginExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class BWCommonPluginExample {
    @Test
    public void run() throws Exception {
        // The activity must be installed as currentActivity before the first bridge call, since
        // the bridge reaches Android only through it.
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // Only these two are granted, so SEND_SMS shows as not granted in the permission checks
        // below.
        shadowOf(unity.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.READ_PHONE_STATE");
        ComponentName installed = new ComponentName("com.example.installed", "com.example.installed.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(unity.getPackageManager()).addActivityIfNotPresent(installed);
        // Only com.example.installed gets a launcher activity; com.example.missing below therefore
        // opens the store instead.
        shadowOf(unity.getPackageManager()).addIntentFilterForActivity(installed, launcher);
        shadowOf((TelephonyManager) unity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");

        BCP_Bridge.AppLaunchOrGotoStore("market://details?id=com.example.installed", "com.example.installed");
        System.out.println("app launched: " + shadowOf(unity).getNextStartedActivity().getComponent().flattenToShortString());
        BCP_Bridge.AppLaunchOrGotoStore("market://details?id=com.example.missing", "com.example.missing");
        Intent store = shadowOf(unity).getNextStartedActivity();
        System.out.println("store opened: " + store.getAction() + " " + store.getDataString());
        // Its reply is not printed here but appears among the game messages at the end.
        BCP_Bridge.GetPhoneNumber();
        BCP_Bridge.SendSMS("+15550199", "See you at eight");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        System.out.println("SMS sent to " + sms.getDestinationAddress() + ": " + sms.getText());

        // The de-rDE qualifier on the class decides the locale answers these three calls give.
        BCP_Bridge.GetDisplayCountry();
        BCP_Bridge.GetCountry();
        BCP_Bridge.GetLanguage();
        // Reuses the test helper to obtain a certificate the JDK trusts; the next call passes
        // bytes that are not one, for a contrasting reply.
        BCP_Bridge.SSLTrust(BCP_BridgeTest.caCertificate());
        BCP_Bridge.SSLTrust("not a certificate".getBytes());
        BCP_Bridge.TrustAllHosts();
        BCP_Bridge.CheckSelfPermission("android.permission.CAMERA|android.permission.SEND_SMS");
        BCP_Bridge.ShouldShowRequestPermissionRationale("android.permission.CAMERA|android.permission.SEND_SMS");

        String[] names = {"android.permission.SEND_SMS", "android.permission.READ_PHONE_STATE"};
        // Names are joined with the bridge's own separator constant, matching what the bridge
        // splits on.
        BCP_Bridge.RequestPermissions(String.join(BCP_Bridge.UNITY_SPLITTER, names));
        // Running queued main-thread work makes the permission request appear as an activity
        // started for result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(unity).getNextStartedActivityForResult().intent;
        System.out.println("system asks for: " + String.join(", ", request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // By index, the answer marks SEND_SMS granted and READ_PHONE_STATE denied.
        shadowOf(unity).receiveResult(request, Activity.RESULT_OK, answer);

        BCP_Bridge.GoDetailSetting();
        Intent proxyIntent = shadowOf(unity).getNextStartedActivity();
        // The intent started goes to the proxy activity; building it from that intent launches the
        // settings screen.
        BWCommonPluginProxy proxy = Robolectric.buildActivity(BWCommonPluginProxy.class, proxyIntent).setup().get();
        Intent settings = shadowOf(proxy).getNextStartedActivity();
        System.out.println("settings opened: " + settings.getAction() + " " + settings.getData());
        // Delivering any result to the proxy sends the game its reply and finishes the proxy.
        shadowOf(proxy).receiveResult(settings, Activity.RESULT_OK, null);
        System.out.println("proxy finished: " + proxy.isFinishing());

        // Printed in the order the bridge sent them, which matches the order of the calls above.
        for (String message : BCP_BridgeTest.received()) System.out.println("game receives: " + message);
    }
}
