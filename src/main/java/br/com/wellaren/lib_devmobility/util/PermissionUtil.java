/*
 * Reports whether fine location permission is granted right now; it never asks for it. ServerTest
 * checks it to decide when to grant the permission.
 */
package br.com.wellaren.lib_devmobility.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtil {

    public static boolean checkLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
