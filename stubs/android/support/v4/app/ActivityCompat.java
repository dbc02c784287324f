// Stand-in for the support library's android.support.v4.app.ActivityCompat, on Activity's own permission methods.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    /**
     * From API 23 the activity asks the user. Before, permissions are granted at install, so the
     * activity hears the current grants in onRequestPermissionsResult, posted as the real library does.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions,
                                          final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int[] grantResults = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    grantResults[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
                }
                // The result goes straight to the activity. The support library delivers it only
                // when the activity implements OnRequestPermissionsResultCallback.
                activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        });
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }
}
