/*
 * Wraps the server's place search and the geocoding of one chosen place. getPlaces sends a GET
 * tagged tagPrefix + "PLACES_API" through the shared VolleyController and turns the answer into
 * Places, reporting every failure through the caller's PlacesCallback.
 * getPlacesDetailsGoogleDevBase goes through GeocodeRequest instead, and adapts its three outcomes
 * to the two of PlacesDetailsCallback. The Activity supplies both the controller and the stored
 * user ID.
 */
package br.com.wellaren.lib_devmobility.location;

import android.app.Activity;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallbackParams;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Place search through the DevMobility server, whose answer Places.fromDevBase reads, and the
 * details of a Google place. Callbacks run on the UI thread.
 */
public class PlacesRequest {

    public interface PlacesCallback {
        public void onSuccess(List<Places> list, Map<String, Object> callbackParams);
        public void onError(Exception ex, Map<String, Object> callbackParams);
    }

    public interface PlacesDetailsCallback {
        public void onSuccess(Places places, Map<String, Object> callbackParams);
        public void onError(Exception ex, Map<String, Object> callbackParams);
    }

    private final Activity activity;
    /**
     * This prefix is joined to "PLACES_API" for the request tag, so instances with different
     * prefixes can be cancelled separately.
     */
    private final String tagPrefix;

    public PlacesRequest(Activity activity, String tagPrefix) {
        this.activity = activity;
        this.tagPrefix = tagPrefix;
    }

    /**
     * latLng, when given, ranks the places nearest first. withContingencia is not used: the
     * server chooses its providers.
     */
    public void getPlaces(LatLng latLng, String search, final PlacesCallback callback, Map<String, Object> callbackParams,
                          boolean withContingencia) {
        // A null search is dropped by VolleyController, which leaves out params with null values,
        // so the request then has no Input.
        Map<String, String> params = new HashMap<>();
        params.put("Input", search);
        if (latLng != null) {
            params.put("Lat", String.valueOf(latLng.latitude));
            params.put("Lng", String.valueOf(latLng.longitude));
        }
        params.put("TipoEntidadeID", String.valueOf(1));
        // The stored USUARIO_ID, or 0 when none is stored.
        params.put("UsuarioID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(activity).getLong("USUARIO_ID", 0)));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET,
                AppConfig.Defaults.getServerUrlWebservices() + "ConfigMapsApi/Places", params, new VolleyCallbackParams() {
                    @Override
                    public void onSuccess(JSONObject response, Map<String, Object> callbackParams) {
                        // The try also encloses the caller's onSuccess, so an exception thrown
                        // there is reported to the caller's onError as well, just as a parse
                        // failure in Places.fromDevBase is.
                        try {
                            callback.onSuccess(Places.fromDevBase(response), callbackParams);
                        } catch (Exception ex) {
                            callback.onError(ex, callbackParams);
                        }
                    }

                    @Override
                    public void onError(ErrorMessage error, Map<String, Object> callbackParams) {
                        // The message can be null when neither the server nor the transport
                        // supplied one.
                        callback.onError(new Exception(error.getMessage()), callbackParams);
                    }
                }, callbackParams, tagPrefix, "PLACES_API");
    }

    /**
     * Geocodes the place by its ID on the server and hands it back with that geocode.
     */
    public void getPlacesDetailsGoogleDevBase(final Places places, final PlacesDetailsCallback callback, Map<String, Object> callbackParams) {
        GeocodeRequest.getGeocode(activity, tagPrefix,
                GeocodeSearch.withPlaceId(places.getPlaceId(), places.getMapsApiId(), places.getCompleteText()),
                new GeocodeRequest.GeocodeCallback() {
                    @Override
                    public void onSuccess(Geocode geocode, Map<String, Object> callbackParams) {
                        // The Places object passed in is changed in place and handed back, so the
                        // caller's reference already carries the geocode.
                        places.setGeocode(geocode);
                        callback.onSuccess(places, callbackParams);
                    }

                    @Override
                    public void notFound(Map<String, Object> callbackParams) {
                        // A search that finds nothing reaches the caller as an error with this
                        // fixed message.
                        callback.onError(new Exception("Place not found"), callbackParams);
                    }

                    @Override
                    public void onError(Exception ex, Map<String, Object> callbackParams) {
                        callback.onError(ex, callbackParams);
                    }
                }, callbackParams, false);
    }

    public void cancel() {
        // Cancels only requests tagged this prefix + "PLACES_API", which are those started by
        // getPlaces.
        VolleyController.getInstance(activity).cancelRequest(tagPrefix, "PLACES_API");
    }
}
