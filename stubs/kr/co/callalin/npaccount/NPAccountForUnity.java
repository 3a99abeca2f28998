package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the account SDK's engine bridge (a sign-in service, not rebuilt here): it takes the
 * lifecycle calls the game's activity hands on and logs them under the tag "NPAccountForUnity".
 */
public class NPAccountForUnity {
    private static final String TAG = "NPAccountForUnity";
    private static NPAccountForUnity instance;

    public static synchronized NPAccountForUnity getInstance(Activity activity) {
        if (instance == null) {
            instance = new NPAccountForUnity();
        }
        return instance;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated " + activity.getClass().getSimpleName());
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
