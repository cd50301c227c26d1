/*
 * Asks the server for a route by posting origin, destinations and context as form parameters, then
 * maps the JSON answer into Directions. The single-destination overload wraps its point in a list
 * and delegates. Volley performs the request. Its success and error callbacks become the three
 * outcomes of DirectionsCallback. callbackParams passes through untouched, so callers can tell
 * which request answered.
 */
package br.com.wellaren.lib_devmobility.location;

import android.app.Activity;

import br.com.wellaren.lib_devmobility.AppConfig;
import br.com.wellaren.lib_devmobility.network.ErrorMessage;
import br.com.wellaren.lib_devmobility.network.VolleyCallbackParams;
import br.com.wellaren.lib_devmobility.network.VolleyController;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Routes through the DevMobility server, under tag DIRECTIONS_API. tipo: 1 the quote's route
 * from the origin through the destinations, 2 the provider to the pickup, 3 the provider through
 * the destinations left. Callbacks run on the UI thread and get back the same params map.
 */
public class DirectionsRequest {

    public interface DirectionsCallback {
        public void onSuccess(Directions directions, Map<String, Object> callbackParams);
        public void onError(Exception ex, Map<String, Object> callbackParams);
        public void notFound(Map<String, Object> callbackParams);
    }

    public static void getDirections(Activity activity, String tagPrefix, AppLatLng origem, AppLatLng destino,
                                     DirectionsCallback callback, Map<String, Object> callbackParams, int tipo, String cidade, String estado) {
        // singletonList holds one immutable point, which Gson serializes as a one-element array.
        getDirections(activity, tagPrefix, origem, Collections.singletonList(destino), callback, callbackParams, tipo, cidade, estado);
    }

    public static void getDirections(Activity activity, String tagPrefix, AppLatLng origem, List<AppLatLng> destinos,
                                     final DirectionsCallback callback, Map<String, Object> callbackParams, int tipo, String cidade, String estado) {
        Map<String, String> params = new HashMap<>();
        // Coordinates go as JSON text inside form fields, with the keys latitude and longitude.
        params.put("Origem", new Gson().toJson(origem));
        params.put("Destinos", new Gson().toJson(destinos));
        params.put("Tipo", String.valueOf(tipo));
        params.put("Cidade", cidade);
        params.put("Estado", estado);
        params.put("TipoEntidadeID", String.valueOf(1));
        // The user ID comes from the app's preferences; it is 0 when none is stored.
        params.put("UsuarioID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(activity).getLong("USUARIO_ID", 0)));

        // The tag prefix and DIRECTIONS_API are passed along with the request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST,
                AppConfig.Defaults.getServerUrlWebservices() + "ConfigMapsApi/Directions", params, new VolleyCallbackParams() {
                    @Override
                    public void onSuccess(JSONObject response, Map<String, Object> callbackParams) {
                        JSONObject directions = response.optJSONObject("Directions");
                        // A response with no Directions object counts as notFound rather than an
                        // error, so callers can handle no route apart from failures.
                        if (directions == null) {
                            callback.notFound(callbackParams);
                        } else {
                            // Turned back into text so that Gson maps its keys onto the Directions
                            // fields by name.
                            callback.onSuccess(new Gson().fromJson(directions.toString(), Directions.class), callbackParams);
                        }
                    }

                    @Override
                    public void onError(ErrorMessage error, Map<String, Object> callbackParams) {
                        // Only the message carries over; the ErrorMessage object itself is not
                        // passed on.
                        callback.onError(new Exception(error.getMessage()), callbackParams);
                    }
                }, callbackParams, tagPrefix, "DIRECTIONS_API");
    }
}
