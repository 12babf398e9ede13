/*
 * A helper Activity that performs one task named in its launch intent and reports back to Unity
 * when that task's result arrives. GoDetailSettingProxy starts it with TASK_ID 0; onStart reads
 * the id once, opens the app's settings page for a result, and onActivityResult sends
 * OnGoDetailSetting and finishes. The other lifecycle overrides only log and call super.
 */
package com.veltenix.bwcommonplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.veltenix.bwcommonplugin.utils.BWUtility;
import com.unity3d.player.UnityPlayer;

public class BWCommonPluginProxy extends Activity {
    public static final String TAG = "BWCommonPlugin";
    /**
     * Name of the Unity GameObject that receives the completion message.
     */
    private final String UNITY_LISTNER_NAME = "BWCommonPlugin";
    /**
     * Request code that ties the settings screen's result back to onActivityResult.
     */
    public static final int REQUEST_DETAIL_SETTING_ACTIVITY = 100;

    private static final int GO_DETAIL_SETTING_TASK = 0;
    private static final String TASK_ID = "TASK_ID";

    /**
     * -1 means no task has been taken yet; it is set on the first onStart and never reset.
     */
    private int mCurrentTask = -1;

    /** Called when the activity is becoming visible to the user. */
    @Override
    protected void onStart()
    {
        // onStart runs again when the settings screen closes and this activity becomes visible;
        // the guard keeps it from opening settings a second time.
        if(mCurrentTask == -1) {
            // A missing extra yields -1 and any id other than 0 matches no case, so nothing is
            // launched, yet mCurrentTask still records it.
            int id = getIntent().getIntExtra(TASK_ID, -1);
            Log.d(TAG, "BWCommonPluginProxy => onStart : " + id);

            mCurrentTask = id;

            switch (id) {
                case GO_DETAIL_SETTING_TASK:
                    GoDetailSetting();
                    break;
            }
        }

        super.onStart();
    }

    /** Called when the activity will start interacting with the user. */
    @Override
    protected void onResume()
    {
        Log.d(TAG, "BWCommonPluginProxy onResume");

        super.onResume();
    }

    /** Called when the system is about to start resuming another activity. */
    @Override
    protected void onPause()
    {
        Log.d(TAG, "BWCommonPluginProxy onPause");

        super.onPause();
    }

    /** Called when the activity is no longer visible to the user. */
    @Override
    protected void onStop()
    {
        Log.d(TAG, "BWCommonPluginProxy onStop");

        super.onStop();
    }

    /** Called just before the activity is destroyed. */
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "BWCommonPluginProxy onDestroy");

        super.onDestroy();
    }

    /** Finish the activity */
    @Override
    public void finish()
    {
        Log.d(TAG, "BWCommonPluginProxy finish");

        super.finish();
    }

    /**
     * Static so the bridge can call it without an instance; the launcher activity serves as the
     * context that starts this proxy.
     */
    public static void GoDetailSettingProxy() {
        Log.d(TAG, "BWCommonPluginProxy => GoDetailSettingProxy");
        Activity activity = BWUtility.GetLauncherActivity();
        Intent intent = new Intent(activity, BWCommonPluginProxy.class);
        intent.putExtra(TASK_ID, GO_DETAIL_SETTING_TASK);
        activity.startActivity(intent);
    }

    private void GoDetailSetting() {
        try {
            // The "package:<name>" URI targets this app's own details page, where the user can
            // change its permissions.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + BWUtility.GetApplicationContex().getPackageName()));
            startActivityForResult(intent, REQUEST_DETAIL_SETTING_ACTIVITY);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            startActivityForResult(intent, REQUEST_DETAIL_SETTING_ACTIVITY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "BWCommonPluginProxy => onActivityResult : " + requestCode +", "+resultCode + ", " + data);

        // resultCode and data are ignored: any return from the settings screen counts as
        // completion and sends an empty payload.
        if(requestCode == REQUEST_DETAIL_SETTING_ACTIVITY) {
            Log.d(TAG, "BWCommonPluginProxy => onActivityResult End GoDetailSetting");
            UnityPlayer.UnitySendMessage(UNITY_LISTNER_NAME, "OnGoDetailSetting", "");
            // Closing the proxy returns the user to the activity that started it.
            finish();
        } else
        super.onActivityResult( requestCode, resultCode, data );
    }
}
