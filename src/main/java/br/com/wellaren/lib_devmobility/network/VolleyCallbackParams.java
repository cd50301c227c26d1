/*
 * The params map handed back is never null, because VolleyController substitutes an empty HashMap
 * for a null one.
 */
package br.com.wellaren.lib_devmobility.network;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like VolleyCallback, handing back the same params map given to makeRequest.
 */
public interface VolleyCallbackParams {
    public void onSuccess(JSONObject response, Map<String, Object> params) throws JSONException;
    public void onError(ErrorMessage error, Map<String, Object> params);
}
