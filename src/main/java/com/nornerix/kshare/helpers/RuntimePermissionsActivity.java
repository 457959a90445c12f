/*
 * Base activity that asks for runtime permissions and reports the outcome to a subclass. A
 * subclass fills the static permissions array and calls requestPermission. When the result for
 * PERMISSION_REQUEST_CODE arrives, onPermissionsGranted runs if nothing was denied. Otherwise a
 * denial toast appears and, from API 23, a dialog whose OK button asks again.
 */
package com.nornerix.kshare.helpers;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.nornerix.kshare.util.FileUtility;

public abstract class RuntimePermissionsActivity extends AppCompatActivity {

    public static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Static, so one array is shared by every subclass; it must be set before requestPermission,
     * and the last assignment wins.
     */
    public static String[] permissions;
    private SparseIntArray mErrorString;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mErrorString = new SparseIntArray();
    }

    /**
     * Called with PERMISSION_REQUEST_CODE, on the main thread, right after the granted toast.
     */
    public abstract void onPermissionsGranted(final int requestCode);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // The granted branch runs only when FileUtility.contains returns
                // false for PERMISSION_DENIED in grantResults.
                if(!FileUtility.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                    Toast.makeText(getApplicationContext(), "Permission Granted", Toast.LENGTH_SHORT).show();
                    onPermissionsGranted(requestCode);
                } else {
                    Toast.makeText(getApplicationContext(), "Permission Denied", Toast.LENGTH_SHORT).show();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Pressing OK asks for the same permissions again, which can bring back
                        // the denial and this dialog; Cancel only closes it.
                        showMessageOKCancel("You need to allow access permissions",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermission();
                                        }
                                    }
                                });
                    }
                }
                break;
        }
    }

    /**
     * Always uses PERMISSION_REQUEST_CODE, the only code onRequestPermissionsResult acts on.
     */
    public void requestPermission(){
        ActivityCompat.requestPermissions(this,permissions, PERMISSION_REQUEST_CODE);
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
