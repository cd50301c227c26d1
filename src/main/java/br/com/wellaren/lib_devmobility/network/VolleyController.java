/*
 * Every call goes through the one RequestQueue held by the singleton. newRequest copies the
 * non-null params and builds the StringRequest, and add then tags it and sets its retry policy
 * before queueing. The asynchronous overloads parse the body with toJSONObject and turn failures
 * into an ErrorMessage with toErrorMessage. synchronousRequest uses a RequestFuture as both
 * listeners and waits on it. cancelRequest rebuilds the same interned tag that add set, so it must
 * be given the same tagPrefix and tag.
 */
package br.com.wellaren.lib_devmobility.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import br.com.wellaren.lib_devmobility.util.LogUtil;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Volley queue for the whole app. GET sends the params in the query string, POST as a form
 * body; params with a null value are left out. Each request is tagged with tagPrefix + tag, which cancelRequest uses. Callbacks run on
 * the main thread.
 */
public class VolleyController {

    private static final String TAG = "VolleyController";
    private static final int TIMEOUT_MS = 30000;

    private static VolleyController instance;
    private final RequestQueue requestQueue;

    private VolleyController(Context context) {
        // The application context is used, so the singleton does not hold on to the Activity that
        // first asked for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyController getInstance(Context context) {
        // The first caller's context creates the queue; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new VolleyController(context);
        }
        return instance;
    }

    public void makeRequest(int method, String url, Map<String, String> params, final VolleyCallback callback,
                            String tagPrefix, String tag) {
        add(newRequest(method, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // An empty body arrives as an empty object. A JSONException from parsing or
                    // from the callback is only logged, and in that case neither onSuccess nor
                    // onError reaches the caller.
                    callback.onSuccess(toJSONObject(response));
                } catch (JSONException ex) {
                    LogUtil.e(TAG, "onSuccess: " + ex);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(toErrorMessage(error));
            }
        }), tagPrefix, tag);
    }

    public void makeRequest(int method, String url, Map<String, String> params, final VolleyCallbackParams callback,
                            final Map<String, Object> callbackParams, String tagPrefix, String tag) {
        // A null callbackParams is replaced with a new map, so callbacks always receive a non-null
        // map.
        final Map<String, Object> params2 = callbackParams == null ? new HashMap<String, Object>() : callbackParams;
        add(newRequest(method, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    callback.onSuccess(toJSONObject(response), params2);
                } catch (JSONException ex) {
                    LogUtil.e(TAG, "onSuccess: " + ex);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(toErrorMessage(error), params2);
            }
        }), tagPrefix, tag);
    }

    /**
     * Blocks the calling thread, which must not be the main thread, until the response arrives.
     * A failure is thrown as a RuntimeException carrying the server's message.
     */
    public JSONObject synchronousRequest(int method, String url, Map<String, String> params, String tagPrefix, String tag) {
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future serves as both the success and the error listener, so get() returns the body
        // or throws an ExecutionException.
        add(newRequest(method, url, params, future, future), tagPrefix, tag);
        try {
            // The wait is the same 30000 ms as the request's own timeout, which has no retries.
            return toJSONObject(future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS));
        } catch (ExecutionException ex) {
            // When the cause is a VolleyError, its server "Message" becomes the exception message,
            // which may be null.
            throw new RuntimeException(ex.getCause() instanceof VolleyError ?
                    toErrorMessage((VolleyError) ex.getCause()).getMessage() : null, ex.getCause());
        } catch (Exception ex) {
            // A timeout, an interruption or a body that is not JSON ends up wrapped here.
            throw new RuntimeException(ex);
        }
    }

    public void cancelRequest(String tagPrefix, String... tags) {
        for (String tag : tags) {
            // For example, cancelRequest("ChatActivity", "CHAT_LISTAR", "CHAT_ENVIAR") cancels the
            // tags "ChatActivityCHAT_LISTAR" and "ChatActivityCHAT_ENVIAR".
            requestQueue.cancelAll((tagPrefix + tag).intern());
        }
    }

    private void add(Request<String> request, String tagPrefix, String tag) {
        // Interned, as the queue matches tags by identity
        request.setTag((tagPrefix + tag).intern());
        // No retry: a repeated POST would repeat its effect on the server.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        requestQueue.add(request);
    }

    /**
     * A null value can't be sent, so its param is left out.
     */
    private static Request<String> newRequest(int method, String url, Map<String, String> params,
                                              Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The caller's map is copied, so it is not changed, and getParams below returns the
        // filtered copy.
        final Map<String, String> sent = new HashMap<>();
        // params must not be null; pass an empty map when there are none.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                sent.put(entry.getKey(), entry.getValue());
            }
        }
        // Because the copy is a HashMap, the order of parameters in the query string is not fixed.
        // For example, "…/Chat" with solicitacaoID=42 becomes "…/Chat?solicitacaoID=42".
        if (method == Request.Method.GET) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : sent.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            url = builder.build().toString();
        }
        // For GET the logged URL includes the query, so the parameter values appear in the log.
        LogUtil.d(TAG, method + " " + url);
        return new StringRequest(method, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                // Volley encodes this map as the form body for POST.
                return sent;
            }
        };
    }

    private static JSONObject toJSONObject(String response) throws JSONException {
        // A null or empty body gives {}, so onSuccess never receives null.
        return TextUtils.isEmpty(response) ? new JSONObject() : new JSONObject(response);
    }

    /**
     * The server answers an error with {"Message": ..., "Objeto": {...}}; anything else keeps
     * only the transport's message.
     */
    private static ErrorMessage toErrorMessage(VolleyError error) {
        LogUtil.d(TAG, "onErrorResponse: " + error);
        try {
            // A timeout or a missing connection leaves networkResponse null. The resulting
            // exception, like a body that is not JSON, is caught below and falls back to the
            // transport's message.
            JSONObject body = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
            // Without "Message" in the body, the error's message is null.
            return new ErrorMessage(body.optString("Message", null), body.optJSONObject("Objeto"));
        } catch (Exception ex) {
            return new ErrorMessage(error.getMessage());
        }
    }
}
