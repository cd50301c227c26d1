/*
 * Holds a failed call's message and payload. Either may be null, depending on the constructor used
 * and on what the server sent.
 */
package br.com.wellaren.lib_devmobility.network;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A failed server call: the server's "Message" and its optional "Objeto" payload.
 */
public class ErrorMessage {

    private String message;
    private JSONObject obj;

    public ErrorMessage() {
    }

    public ErrorMessage(String message) {
        this.message = message;
    }

    public ErrorMessage(String message, JSONObject obj) {
        this.message = message;
        this.obj = obj;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageOrDefault(String defaultMessage) {
        // A null or empty message gives defaultMessage.
        return TextUtils.isEmpty(message) ? defaultMessage : message;
    }

    public JSONObject getObj() {
        return obj;
    }

    @Override
    public String toString() {
        return "ErrorMessage{message=" + message + ", obj=" + obj + "}";
    }
}
