/*
 * Turns a search (text, coordinates, a provider place id or an already known Geocode) into a
 * Geocode. It works either on a background thread that posts the result to the activity's UI
 * thread, or on the calling thread. Every public overload reads the app SharedPreferences and
 * passes the search to one of two private workers, one for a single search and one for a list,
 * which both call getGeocodeInner. getGeocodeInner chooses between the device Geocoder and the
 * server endpoint, can fall back from the first to the second, and can replace the result's
 * coordinates with the searched ones. Callbacks get back the caller's callbackParams, or an empty
 * map when none was given.
 */
package br.com.wellaren.lib_devmobility.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.AppUtil;
import br.com.wellaren.lib_devmobility.util.LogUtil;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GeocodeRequest {

    private static final String TAG = "GeocodeRequest";

    /**
     * Exactly one of these methods runs per request, on the UI thread: onSuccess with a non-null
     * Geocode, notFound when the lookup returned null, onError when the lookup threw.
     */
    public interface GeocodeCallback {
        public void onSuccess(Geocode geocode, Map<String, Object> callbackParams);
        public void notFound(Map<String, Object> callbackParams);
        public void onError(Exception ex, Map<String, Object> callbackParams);
    }
    /**
     * The list form calls notFound as soon as any one search has no result, so onSuccess only ever
     * receives a list with one Geocode per search.
     */
    public interface GeocodeListCallback {
        public void onSuccess(List<Geocode> listGeoCode, Map<String, Object> callbackParams);
        public void notFound(Map<String, Object> callbackParams);
        public void onError(Exception ex, Map<String, Object> callbackParams);
    }

    /**
     * These public overloads differ only in how the GeocodeSearch is built: text goes through
     * withLocation, coordinates through withLatLng, or a GeocodeSearch can be passed in. When
     * isSearchAddress is omitted it is false, and it only matters when the search carries no
     * provider id of its own.
     */
    public static void getGeocode(final Activity activity, final String tagPrefix, final String location,
                                  final GeocodeCallback callback, final Map<String, Object> callbackParams,
                                  final boolean withContingencia) {
        // Utiliza as configuracoes da aplicacao como default
        getGeocode(activity, tagPrefix, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), GeocodeSearch.withLocation(location),
                callback, callbackParams, withContingencia, false);
    }
    public static void getGeocode(final Activity activity, final String tagPrefix, final String location,
                                  final GeocodeCallback callback, final Map<String, Object> callbackParams,
                                  final boolean withContingencia, final boolean isSearchAddress) {
        // Utiliza as configuracoes da aplicacao como default
        getGeocode(activity, tagPrefix, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), GeocodeSearch.withLocation(location),
                callback, callbackParams, withContingencia, isSearchAddress);
    }

    /**
     * The two doubles are wrapped in a LatLng, so the native path uses reverse geocoding and the
     * server receives Lat/Lng instead of Address.
     */
    public static void getGeocode(final Activity activity, final String tagPrefix, final double lat, final double lon,
                                  final GeocodeCallback callback, final Map<String, Object> callbackParams,
                                  final boolean withContingencia) {
        // Utiliza as configuracoes da aplicacao como default
        getGeocode(activity, tagPrefix, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), GeocodeSearch.withLatLng(new LatLng(lat, lon)),
                callback, callbackParams, withContingencia, false);
    }
    public static void getGeocode(final Activity activity, final String tagPrefix, final double lat, final double lon,
                                  final GeocodeCallback callback, final Map<String, Object> callbackParams,
                                  final boolean withContingencia, final boolean isSearchAddress) {
        // Utiliza as configuracoes da aplicacao como default
        getGeocode(activity, tagPrefix, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), GeocodeSearch.withLatLng(new LatLng(lat, lon)),
                callback, callbackParams, withContingencia, isSearchAddress);
    }

    public static void getGeocode(final Activity activity, final String tagPrefix, final GeocodeSearch objSearch,
                                  final GeocodeCallback callback, final Map<String, Object> callbackParams,
                                  final boolean withContingencia) {
        // Utiliza as configuracoes da aplicacao como default
        getGeocode(activity, tagPrefix, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), objSearch,
                callback, callbackParams, withContingencia, false);
    }
    public static void getGeocode(final Activity activity, final String tagPrefix, final GeocodeSearch objSearch,
                                  final GeocodeCallback callback, final Map<String, Object> callbackParams,
                                  final boolean withContingencia, final boolean isSearchAddress) {
        // Utiliza as configuracoes da aplicacao como default
        getGeocode(activity, tagPrefix, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), objSearch,
                callback, callbackParams, withContingencia, isSearchAddress);
    }

    /**
     * List searches are resolved one after another on a single background thread, and results are
     * delivered in the same order as listSearch.
     */
    public static void getGeocode(final Activity activity, final String tagPrefix, final List<GeocodeSearch> listSearch,
                                  final GeocodeListCallback callback, final Map<String, Object> callbackParams,
                                  final boolean withContingencia) {
        // Utiliza as configuracoes da aplicacao como default
        getGeocode(activity, tagPrefix, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), listSearch,
                callback, callbackParams, withContingencia, false);
    }
    public static void getGeocode(final Activity activity, final String tagPrefix, final List<GeocodeSearch> listSearch,
                                  final GeocodeListCallback callback, final Map<String, Object> callbackParams,
                                  final boolean withContingencia, final boolean isSearchAddress) {
        // Utiliza as configuracoes da aplicacao como default
        getGeocode(activity, tagPrefix, SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext()), listSearch,
                callback, callbackParams, withContingencia, isSearchAddress);
    }

    /**
     * Blocks the caller for the whole Geocoder or network lookup and returns null when nothing is
     * found. Exceptions are thrown to the caller instead of going to a callback, so this suits
     * code that already runs off the main thread.
     */
    public static Geocode getGeocodeSynchronous(final Context context, final String tagPrefix, final GeocodeSearch objSearch,
                                                final boolean withContingencia) throws Exception {
        return getGeocodeInner(context, tagPrefix, SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext()),
                objSearch, withContingencia, false);
    }
    public static Geocode getGeocodeSynchronous(final Context context, final String tagPrefix, final GeocodeSearch objSearch,
                                                final boolean withContingencia, final boolean isSearchAddress) throws Exception {
        return getGeocodeInner(context, tagPrefix, SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext()),
                objSearch, withContingencia, isSearchAddress);
    }

    ///////////////////////////////////////////////////////////////////////////////

    private static void getGeocode(final Activity activity, final String tagPrefix, final SharedPreferences sharedPreferences,
                                   final GeocodeSearch objSearch, final GeocodeCallback callback, final Map<String, Object> callbackParams,
                                   final boolean withContingencia, final boolean isSearchAddress) {

        // Callbacks always get a non-null map, even when the caller passed null.
        final Map<String, Object> callbackParamsFinal = callbackParams == null ? new HashMap<String, Object>() : callbackParams;

        // Inicia a requisicao em segundo plano
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Busca os dados do endereco
                    final Geocode geocodeInner = getGeocodeInner(activity, tagPrefix, sharedPreferences, objSearch, withContingencia, isSearchAddress);

                    // Retorna o resultado na UI Thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null result means neither the native path nor the server produced
                            // a Geocode, which is reported as notFound rather than as an error.
                            if (geocodeInner != null) {
                                callback.onSuccess(geocodeInner, callbackParamsFinal);
                            } else {
                                callback.notFound(callbackParamsFinal);
                            }
                        }
                    });

                } catch (final Exception ex) {
                    // The trace is printed and the same exception object is handed to onError on
                    // the UI thread.
                    ex.printStackTrace();
                    // Retorna o erro na UI Thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ex, callbackParamsFinal);
                        }
                    });
                }
            }
        }).start();
    }

    private static void getGeocode(final Activity activity, final String tagPrefix, final SharedPreferences sharedPreferences,
                                   final List<GeocodeSearch> listSearch, final GeocodeListCallback callback, final Map<String, Object> callbackParams,
                                   final boolean withContingencia, final boolean isSearchAddress) {

        final Map<String, Object> callbackParamsFinal = callbackParams == null ? new HashMap<String, Object>() : callbackParams;

        // Inicia a requisicao em segundo plano
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Filled only by this background thread, then handed to onSuccess once every
                // search has succeeded.
                final List<Geocode> listGeocode = new ArrayList<>();

                try {
                    // Busca os dados do endereco
                    for (final GeocodeSearch objSearch : listSearch) {
                        // Each lookup is blocking, so a list of N searches takes roughly the sum
                        // of N single lookups.
                        final Geocode geocode = getGeocodeInner(activity, tagPrefix, sharedPreferences, objSearch, withContingencia, isSearchAddress);

                        // The first search that returns null stops the batch. notFound is posted,
                        // the return ends the thread, and any results already collected are
                        // dropped. An empty listSearch skips the loop and yields onSuccess with an
                        // empty list.
                        if (geocode != null) {
                            listGeocode.add(geocode);
                        } else {
                            // Retorna o resultado na UI Thread
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.notFound(callbackParamsFinal);
                                }
                            });
                            // Encerra neste loop
                            return;
                        }
                    }

                    // Retorna o resultado na UI Thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(listGeocode, callbackParamsFinal);
                        }
                    });

                } catch (final Exception ex) {
                    ex.printStackTrace();
                    // Retorna o erro na UI Thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ex, callbackParamsFinal);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Chooses the source from the search. For example, mapsApiId 4 uses the native Geocoder,
     * mapsApiId 1 uses the server whatever isSearchAddress says, and mapsApiId 0 lets
     * isSearchAddress decide.
     */
    private static Geocode getGeocodeInner(Context context, String tagPrefix, SharedPreferences sharedPreferences,
                                           GeocodeSearch objSearch, boolean withContingencia, boolean isSearchAddress) throws Exception {
        // Busca a API correta no proprio celular ou no banco DEVMOBILITY
        Geocode geocode = null;

        if(objSearch.getMapsApiNativoCorrect(isSearchAddress)) {
            // Native failures are swallowed so the server fallback can still run. Without
            // contingency, a native exception therefore ends up as a null result, which callers
            // see as notFound and not as onError.
            try {
                geocode = getGeocodeNativo(context, sharedPreferences, objSearch);
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            // Usa busca dados do servidor DEVMOBILITY como backup
            if (withContingencia && (
                    geocode == null || (geocode.getPlacesDevBaseID() == 0 && TextUtils.isEmpty(geocode.getStreet())) )
            ) {
                // USUARIO_ID defaults to 0 when the preference is absent. Exceptions from the
                // server path are not caught here and reach the caller.
                geocode = getGeocodeDevBase(context, tagPrefix, objSearch, sharedPreferences.getLong("USUARIO_ID", 0));
            }
        } else{
            geocode = getGeocodeDevBase(context, tagPrefix, objSearch, sharedPreferences.getLong("USUARIO_ID", 0));
        }

        // Se esta com lat/lng entao usa como coordenada correta
        if (geocode != null && objSearch.getLatLng() != null && sharedPreferences.getBoolean("GEOCODE_LAT_LON_REAL", false)) {
            geocode.setLatLng(objSearch.getLatLng().latitude, objSearch.getLatLng().longitude);
        }

        return geocode;
    }

    ///////////////////////////////////////////////////////////////////////////////

    private static Geocode getGeocodeNativo(Context context, SharedPreferences sharedPreferences, GeocodeSearch objSearch) throws Exception {
        // Inicializa o Geocoder nativo
        Geocoder geocoder = new Geocoder(context.getApplicationContext(), AppUtil.getLocale(sharedPreferences));

        // Busca por endereco ou lat/lng?
        List<Address> listAddress = null;
        // Coordinates take precedence over text. When the search has neither, listAddress stays
        // null and the method returns null.
        if(objSearch.getLatLng() != null) {
            // Asks for at most one match; an empty list is treated the same as no result.
            listAddress = geocoder.getFromLocation(objSearch.getLatLng().latitude, objSearch.getLatLng().longitude, 1);
        }else if(!TextUtils.isEmpty(objSearch.getLocation())) {
            listAddress = geocoder.getFromLocationName(objSearch.getLocation(), 1);
        }

        Address address = listAddress != null && listAddress.size() > 0 ? listAddress.get(0) : null;
        LogUtil.d(TAG, "Address: " + address);

        if (address != null) {
            Geocode geocode = Geocode.fromNativo(address, null);

            // Verifica se existe algum endereco no historico do usuario na mesma localizacao e o utiliza no lugar do encontrado
            if(objSearch.getListEnderecosHistorico() != null && !objSearch.getListEnderecosHistorico().isEmpty()) {
                // The whole history is checked with the argument 5 before any entry is checked
                // with 4, so when both values would match, a match found with 5 wins over one
                // found with 4.
                for (int i = 5; i >= 4; i--) {
                    for (Places places : objSearch.getListEnderecosHistorico()) {
                        // Only history entries with a positive server id can replace the native
                        // result.
                        if (places == null || places.getGeocode() == null ||
                                places.getGeocode().getPlacesDevBaseID() <= 0) {
                            continue;
                        }

                        if (AppUtil.isSameLocation(
                                geocode.getLatitude(), geocode.getLongitude(),
                                places.getGeocode().getLatitude(), places.getGeocode().getLongitude(),
                                i
                        )) {
                            // Returns the history entry's own Geocode object, not a copy.
                            return places.getGeocode();
                        }
                    }
                }
            }
            return geocode;
        }

        return null;
    }

    /**
     * A search with no place id, coordinates or text produces no parameters (for example one built
     * with withGeocode). Its stored Geocode, possibly null, is then returned without any network
     * call.
     */
    private static Geocode getGeocodeDevBase(Context context, String tagPrefix, GeocodeSearch objSearch, long usuarioID) throws Exception {
        Map<String, String> geocodeParamsDevBase = objSearch.getGeocodeParamsDevBase();
        if(geocodeParamsDevBase == null) {
            return objSearch.getGeocode();
        }

        JSONObject placesObj = getJSONObjectFromDevBase(context, tagPrefix, geocodeParamsDevBase, usuarioID);
        // The searched text is passed along with the server response; it is null for
        // coordinate-only searches.
        return Geocode.fromDevBase(placesObj, objSearch.getLocation());
    }

    private static JSONObject getJSONObjectFromDevBase(Context context, String tagPrefix, Map<String, String> params, long usuarioID) {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "ConfigMapsApi/Geocode";

        // Works on a copy so the two extra keys never end up in the search's map.
        Map<String, String> paramsAux = new HashMap<>(params);
        paramsAux.put("TipoEntidadeID", String.valueOf(1));
        paramsAux.put("UsuarioID", String.valueOf(usuarioID));

        // Blocking POST on the calling thread, so this must only run from a background thread or a
        // synchronous caller.
        return VolleyController.getInstance(context).synchronousRequest(Request.Method.POST, url, paramsAux, tagPrefix, "GEOCODE_API");
    }

}
