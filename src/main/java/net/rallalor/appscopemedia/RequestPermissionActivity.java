package net.rallalor.appscopemedia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import net.rallalor.util.Trace;

public class RequestPermissionActivity extends Activity {
    private static final String TAG = "RequestPermissionActivity";
    private static final int PERMISSION_CODE = 1;
    public static final String PARAM_PERMISSION_LIST = "RequestPermissionActivity.PARAM_PERMISSION_LIST";
    /**
     * Static, so it is shared by every instance. A second launch while a request is pending just
     * finishes, and only a PERMISSION_CODE result clears the flag. An instance recreated from
     * saved state, as after a rotation, takes over the request still on the screen, whose result
     * comes to it.
     */
    private static boolean permissionIntentIsSent = false;

    private Intent actionIntent;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Trace.d(TAG, "onCreate");

        if (!permissionIntentIsSent || savedInstanceState != null) {
            permissionIntentIsSent = true;
            String[] strings = getIntent().getStringArrayExtra(PARAM_PERMISSION_LIST);
            actionIntent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            if (savedInstanceState == null) {
                ActivityCompat.requestPermissions(this, strings, PERMISSION_CODE);
            }
        }
        else {
            finish();
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PERMISSION_CODE){
            permissionIntentIsSent = false;
            // An empty result, as on an interrupted request, counts as denied.
            boolean isOk = permissions.length != 0;

            for (int idx = 0; idx < permissions.length && isOk; idx++) {
                isOk =grantResults[idx] == PackageManager.PERMISSION_GRANTED;
            }

            if (isOk) {
                // The forwarded service intent starts only if every requested permission was
                // granted.
                startService(actionIntent);
            }
        }
        // Finishes on every result, including other request codes.
        finish();
    }
}
