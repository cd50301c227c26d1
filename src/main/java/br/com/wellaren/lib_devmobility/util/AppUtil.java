package br.com.wellaren.lib_devmobility.util;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtil {

    /**
     * The language tag stored under LOCALE, e.g. "pt-BR", or the device's locale.
     */
    public static Locale getLocale(SharedPreferences sharedPreferences) {
        String locale = sharedPreferences.getString("LOCALE", null);
        return locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale);
    }

    /**
     * Compares both points rounded to the given number of decimals.
     */
    public static boolean isSameLocation(double lat1, double lon1, double lat2, double lon2, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(lat1 * factor) == Math.round(lat2 * factor) &&
                Math.round(lon1 * factor) == Math.round(lon2 * factor);
    }

    public static String formatDateTime(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
