/*
 * An exception that carries the activity and the permission name, so that the code catching it can
 * ask the user for that permission.
 */
package com.rendavan.frotcomfree.exceptions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class NoPermissionException extends Exception {

    private Activity activity;
    private String permission;

    public NoPermissionException(Activity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
    }

    public void RequestForPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this.activity,
                this.permission);

        // The request is made only when the permission is not already granted, and the answer
        // reaches the activity's onRequestPermissionsResult with request code 1.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this.activity,
                    new String[]{this.permission},
                    1
            );
        }
    }
}
