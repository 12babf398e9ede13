package com.veltenix.bwcommonplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The example: plays Unity's part (and Android's, under Robolectric), calls BCP_Bridge as the game
 * does and prints every message the game receives. Run it with: mvn test -Dtest=BWCommonPluginExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class BWCommonPluginExample {
    @Test
    public void run() throws Exception {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        shadowOf(unity.getApplication()).grantPermissions("android.permission.CAMERA");

        BCP_Bridge.GetDisplayCountry();
        BCP_Bridge.GetCountry();
        BCP_Bridge.GetLanguage();
        BCP_Bridge.SSLTrust(BCP_BridgeTest.caCertificate());
        BCP_Bridge.SSLTrust("not a certificate".getBytes());
        BCP_Bridge.TrustAllHosts();
        BCP_Bridge.CheckSelfPermission("android.permission.CAMERA|android.permission.SEND_SMS");
        BCP_Bridge.ShouldShowRequestPermissionRationale("android.permission.CAMERA|android.permission.SEND_SMS");

        BCP_Bridge.GoDetailSetting();
        Intent proxyIntent = shadowOf(unity).getNextStartedActivity();
        BWCommonPluginProxy proxy = Robolectric.buildActivity(BWCommonPluginProxy.class, proxyIntent).setup().get();
        Intent settings = shadowOf(proxy).getNextStartedActivity();
        System.out.println("settings opened: " + settings.getAction() + " " + settings.getData());
        shadowOf(proxy).receiveResult(settings, Activity.RESULT_OK, null);
        System.out.println("proxy finished: " + proxy.isFinishing());

        for (String message : BCP_BridgeTest.received()) System.out.println("game receives: " + message);
    }
}
