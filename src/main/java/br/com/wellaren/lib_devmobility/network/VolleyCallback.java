/*
 * A JSONException thrown from onSuccess is only logged by VolleyController; it never reaches
 * onError.
 */
package br.com.wellaren.lib_devmobility.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of VolleyController.makeRequest, delivered on the main thread.
 */
public interface VolleyCallback {
    public void onSuccess(JSONObject response) throws JSONException;
    public void onError(ErrorMessage error);
}
