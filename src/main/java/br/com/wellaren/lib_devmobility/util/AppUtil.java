/*
 * Stateless static helpers used by the library's screens and map: locale choice, text built from
 * string resources for money, time and distance, map geometry and marker images, dp conversion,
 * sharing and alert dialogs. Every method works only on its arguments and the Resources, Context
 * or preferences passed in. Nothing is kept between calls.
 */
package br.com.wellaren.lib_devmobility.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import br.com.wellaren.lib_devmobility.R;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtil {

    /**
     * The language tag stored under LOCALE, e.g. "pt-BR", or the device's locale.
     */
    public static Locale getLocale(SharedPreferences sharedPreferences) {
        // A null value means no LOCALE was saved, and then the device's default is used.
        String locale = sharedPreferences.getString("LOCALE", null);
        return locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale);
    }

    /**
     * Compares both points rounded to the given number of decimals.
     */
    public static boolean isSameLocation(double lat1, double lon1, double lat2, double lon2, int decimals) {
        // Example with decimals 4: factor is 10000, and -23.56141 and -23.56139 both round to
        // -235614, so the two points count as the same.
        double factor = Math.pow(10, decimals);
        return Math.round(lat1 * factor) == Math.round(lat2 * factor) &&
                Math.round(lon1 * factor) == Math.round(lon2 * factor);
    }

    /**
     * A money value with the currency symbol, e.g. "R$ 12.50".
     */
    public static String formatValor(Resources res, double valor) {
        // String.format uses the device's default locale, so the decimal mark follows the device,
        // not getLocale.
        return String.format(res.getString(R.string.valor), res.getString(R.string.moeda), valor);
    }

    public static String formatDateTime(Date date, String pattern) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. It uses
        // the device's locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * A date as the server reads it.
     */
    public static String formatDateTimeWeb(Date date) {
        // The pattern has no zone or offset, so the time is written in the device's time zone.
        return formatDateTime(date, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Seconds as "mm:ss".
     */
    public static String minutesToStringTimeFormat(Resources res, int seconds) {
        // Example: 125 seconds gives 2 and 5; the resource's pattern decides the padding.
        return res.getString(R.string.tempo_minutos_segundos, seconds / 60, seconds % 60);
    }

    /**
     * Seconds as whole minutes, at least 1, or hours and minutes from one hour on.
     */
    public static String getDurationText(Resources res, int seconds) {
        // Rounds to the nearest minute. For example, 20 s gives 0, raised to 1; 90 s gives 2; 3700
        // s gives 62, shown as 1 hour and 2 minutes.
        int minutes = Math.max(1, Math.round(seconds / 60f));
        return minutes < 60 ? res.getString(R.string.tempo_minutos, minutes) : res.getString(R.string.tempo_horas, minutes / 60, minutes % 60);
    }

    /**
     * Meters below one kilometer, else kilometers with one decimal.
     */
    public static String getDistanceText(Resources res, int meters) {
        // Example: 999 is shown in meters, and 1500 is passed as 1.5f for the kilometer pattern.
        return meters < 1000 ? res.getString(R.string.distancia_metros, meters) : res.getString(R.string.distancia_km, meters / 1000f);
    }

    /**
     * The bearing in degrees (0 to 360, clockwise from north) from one point to the other.
     */
    public static float bearingBetweenLocations(LatLng from, LatLng to) {
        // computeHeading returns -180 to 180 degrees. Adding 360 and taking the remainder maps,
        // for example, -90 to 270, giving a value in [0, 360).
        return (float) ((SphericalUtil.computeHeading(from, to) + 360) % 360);
    }

    public static int convertDpToPx(Context context, int dp) {
        // Example: at density 2.0, 16 dp gives 32 px; at 1.5, 15 dp gives 22.5, rounded to 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A drawable drawn into a marker image of its own size.
     */
    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Bounds are set to the intrinsic size so the drawable fills the whole bitmap. A drawable
        // with no intrinsic size (0 or -1) makes createBitmap throw.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * The admin site's address, as the host app stores it under URL_ADMIN, or the resource's.
     */
    public static String urlAdmin(Context context, SharedPreferences sharedPreferences, int defaultRes) {
        // A URL_ADMIN saved by the host app takes precedence over the resource.
        return sharedPreferences.getString("URL_ADMIN", context.getString(defaultRes));
    }

    public static void shareText(Context context, String title, String text) {
        // A chooser makes the user pick the target each time. No FLAG_ACTIVITY_NEW_TASK is added,
        // so the context must be an Activity.
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text), title));
    }

    public static void showAlertDialog(Context context, String message) {
        // Has no buttons, so it closes only by back or by touching outside.
        new AlertDialog.Builder(context).setMessage(message).show();
    }

    public static void showAlertDialogOK(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showAlertDialogOK(Context context, int message) {
        // With a null listener, OK only dismisses the dialog.
        showAlertDialogOK(context, message, null);
    }

    public static void showAlertDialogOK(Context context, int message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, listener).show();
    }
}
