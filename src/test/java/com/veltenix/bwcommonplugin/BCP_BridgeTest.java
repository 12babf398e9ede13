/*
 * Drives each BCP_Bridge call against a fresh Robolectric activity installed as
 * UnityPlayer.currentActivity, then checks one of three things: intents the activity started,
 * Robolectric shadow state such as the sent SMS or the default SSL socket factory, or the replies
 * the game received. received() rebuilds those replies from log lines tagged UnityPlayer.TAG, and
 * the expected strings show the game object BWCommonPlugin, an On-prefixed method and the message.
 * Permission calls take names joined with "|" and reply with name|STATE pairs in input order. The
 * permission-request and detail-settings flows reply only after a result is delivered back to the
 * activity that was started.
 */
package com.veltenix.bwcommonplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class BCP_BridgeTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String SEND_SMS = "android.permission.SEND_SMS";
    private static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";

    private Activity activity;

    @Before
    public void setUp() {
        // setup() carries the activity through create, start and resume, so it can start other
        // activities as a running app would.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before every test because the bridge reaches Android only through this static field;
        // a stale activity from an earlier test would swallow the intents each test inspects.
        UnityPlayer.currentActivity = activity;
    }

    /** What the game received, one "gameObject method message" line each. */
    static List<String> received() {
        List<String> messages = new ArrayList<>();
        // UnitySendMessage logs "gameObject methodName message" at info under TAG, so each log
        // item's text is one reply, in the order the bridge sent them.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
        return messages;
    }

    /** A real CA certificate: the first one the JDK trusts. */
    static byte[] caCertificate() throws Exception {
        // Depends on the running JDK shipping lib/security/cacerts under java.home; the test fails
        // here if that store is absent.
        KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
        // Whichever alias the enumeration yields first is used and returned DER-encoded; any entry
        // works, since the bridge only needs bytes that parse as a certificate.
        return cacerts.getCertificate(cacerts.aliases().nextElement()).getEncoded();
    }

    @Test
    public void appLaunchOrGotoStoreLaunchesAnInstalledAppElseOpensTheStore() {
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Registering the activity plus a MAIN/LAUNCHER filter is what lets the package manager
        // produce a launch intent for com.example.game, making it count as installed.
        packageManager.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(game, launcher);

        // Installed case: the started intent goes straight to the registered component, and the
        // store URI is ignored.
        BCP_Bridge.AppLaunchOrGotoStore("market://details?id=com.example.game", "com.example.game");
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());

        // com.example.other has no registered activity, so the bridge falls back to an ACTION_VIEW
        // intent carrying the first argument as its data.
        BCP_Bridge.AppLaunchOrGotoStore("market://details?id=com.example.other", "com.example.other");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.other", store.getDataString());
    }

    @Test
    public void getPhoneNumberAnswersLineOne() {
        // Both phone permissions are granted so the number lookup is not refused before the line-1
        // number is read.
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE, "android.permission.READ_PHONE_NUMBERS");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
        BCP_Bridge.GetPhoneNumber();
        assertEquals(List.of("BWCommonPlugin OnGetPhoneNumber +15550100"), received());
    }

    @Test
    public void sendSmsSendsTheTextToTheNumber() {
        // No permission is granted here; the test only checks what the shadow SmsManager recorded
        // as the last text sent.
        BCP_Bridge.SendSMS("+15550199", "hello");
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550199", sent.getDestinationAddress());
        assertEquals("hello", sent.getText());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void localeCallsAnswerTheFirstLocale() {
        BCP_Bridge.GetDisplayCountry();
        BCP_Bridge.GetCountry();
        BCP_Bridge.GetLanguage();
        assertEquals(List.of("BWCommonPlugin OnGetDisplayCountry France", "BWCommonPlugin OnGetCountry FR",
                "BWCommonPlugin OnGetLanguage fr"), received());
    }

    @Test
    public void sslTrustTrustsACertificateAndRefusesOtherBytes() throws Exception {
        // Captured so the replacement of the process-wide default factory can be detected by
        // identity.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        BCP_Bridge.SSLTrust(caCertificate());
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
        // Bytes that do not parse as a certificate must produce FALSE; the replies list TRUE then
        // FALSE in call order.
        BCP_Bridge.SSLTrust("no certificate".getBytes());
        assertEquals(List.of("BWCommonPlugin OnSSLTrust TRUE", "BWCommonPlugin OnSSLTrust FALSE"), received());
    }

    @Test
    public void trustAllHostsSetsAFactoryThatStillChecksServers() throws Exception {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        BCP_Bridge.TrustAllHosts();
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertEquals(List.of("BWCommonPlugin OnTrustAllHosts TRUE"), received());

        // a local server whose self-signed certificate no CA vouches for
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The server's key and self-signed certificate come from the test resource localhost.p12
        // on the classpath.
        keys.load(getClass().getResourceAsStream("/localhost.p12"), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; the server asks for no client
        // certificate.
        server.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free port, the backlog is one, and binding to loopback keeps the
        // handshake on this machine.
        try (ServerSocket listener = server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // The server thread accepts the single connection and handshakes; the IOException
                // from the client's refusal is swallowed so the thread just ends.
                try (Socket accepted = listener.accept()) {
                    ((SSLSocket) accepted).startHandshake();
                } catch (IOException refused) {
                }
            }).start();
            try (SSLSocket client = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
                    .createSocket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
                // Even after TrustAllHosts the client must reject the handshake, because no
                // trusted CA signs the server's certificate.
                assertThrows(SSLHandshakeException.class, client::startHandshake);
            }
        }
    }

    @Test
    public void checkSelfPermissionTellsGrantedFromDenied() {
        // Only CAMERA is granted, so SEND_SMS reports DENIED; pairs keep the input order.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        BCP_Bridge.CheckSelfPermission(CAMERA + "|" + SEND_SMS);
        assertEquals(List.of("BWCommonPlugin OnCheckSelfPermission " + CAMERA + "|GRANTED|" + SEND_SMS + "|DENIED"), received());
    }

    @Test
    public void shouldShowRationaleTellsGrantedDeniedAndBlocked() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // Three outcomes: CAMERA granted gives GRANTED, SEND_SMS denied with the rationale flag
        // gives DENIED, and READ_PHONE_STATE denied without it gives BLOCKED.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(SEND_SMS, true);
        BCP_Bridge.ShouldShowRequestPermissionRationale(CAMERA + "|" + SEND_SMS + "|" + READ_PHONE_STATE);
        assertEquals(List.of("BWCommonPlugin OnShouldShowRequestPermissionRationale " + CAMERA + "|GRANTED|"
                + SEND_SMS + "|DENIED|" + READ_PHONE_STATE + "|BLOCKED"), received());
    }

    @Test
    public void emptyPermissionStringSendsNothing() {
        // Each of the three calls must stay silent on empty input, sending no reply, not even an
        // empty message.
        BCP_Bridge.CheckSelfPermission("");
        BCP_Bridge.ShouldShowRequestPermissionRationale("");
        BCP_Bridge.RequestPermissions("");
        assertTrue(received().isEmpty());
    }

    /** Requests SEND_SMS and READ_PHONE_STATE as the game does; returns the system's request. */
    private Intent requestPermissions() {
        BCP_Bridge.RequestPermissions(SEND_SMS + "|" + READ_PHONE_STATE);
        // Idling the main looper runs queued main-thread work, after which the system's permission
        // request shows up as an activity started for result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request lists the names in the order of the "|" input.
        assertArrayEquals(new String[] {SEND_SMS, READ_PHONE_STATE}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        return request;
    }

    @Test
    public void requestPermissionsAsksAndAnswersTheGame() {
        Intent request = requestPermissions();
        // Mirrors the system's answer: names and results are parallel arrays matched by index.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {SEND_SMS, READ_PHONE_STATE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        // Index by index, PERMISSION_GRANTED becomes TRUE and PERMISSION_DENIED becomes FALSE.
        assertEquals(List.of("BWCommonPlugin OnRequestPermissions " + SEND_SMS + "|TRUE|" + READ_PHONE_STATE + "|FALSE"), received());
        // No fragment may remain on the activity once the answer has been delivered.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void requestPermissionsWithoutResultsAnswersEmpty() {
        // A cancelled request with null data still yields a reply whose message is empty, leaving
        // the trailing space after the method name.
        shadowOf(activity).receiveResult(requestPermissions(), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("BWCommonPlugin OnRequestPermissions "), received());
    }

    @Test
    public void goDetailSettingOpensSettingsThroughTheProxy() {
        BCP_Bridge.GoDetailSetting();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Resolving the intent proves it targets BWCommonPluginProxy, not the settings screen
        // itself.
        assertEquals(BWCommonPluginProxy.class.getName(), activity.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // The extra must be present with value 0; the -1 default would expose a missing extra.
        assertEquals(0, started.getIntExtra("TASK_ID", -1));

        // Building the proxy from the started intent runs its creation, which is where it launches
        // the settings screen.
        BWCommonPluginProxy proxy = Robolectric.buildActivity(BWCommonPluginProxy.class, started).setup().get();
        Intent settings = shadowOf(proxy).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package URI names this application's own package.
        assertEquals("package:com.veltenix.bwcommonplugin", settings.getDataString());
        // While settings are open the game has been told nothing.
        assertTrue(received().isEmpty());

        // Any result, even cancelled with null data, sends the empty OnGoDetailSetting reply and
        // finishes the proxy.
        shadowOf(proxy).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("BWCommonPlugin OnGoDetailSetting "), received());
        assertTrue(proxy.isFinishing());
    }
}
