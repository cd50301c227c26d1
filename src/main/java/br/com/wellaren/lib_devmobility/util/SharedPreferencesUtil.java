/*
 * Opens the private "lib_devmobility" file. Android returns the same instance for a name within a
 * process, so a value written through one call is seen by the next.
 */
package br.com.wellaren.lib_devmobility.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one preference store of the library. Keys such as USUARIO_ID are written by the host
 * app's login.
 */
public class SharedPreferencesUtil {

    public static SharedPreferences getAppSharedPreferences(Context context) {
        return context.getSharedPreferences("lib_devmobility", Context.MODE_PRIVATE);
    }
}
