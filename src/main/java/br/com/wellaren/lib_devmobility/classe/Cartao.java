/*
 * Builds Intents for screens that the host app registers under two library actions. It does so
 * only when an error payload from the server asks for them. setPackage limits resolution to the
 * app's own package, so only its own activities are matched.
 */
package br.com.wellaren.lib_devmobility.classe;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * The payment gateway's screens, which the host app provides under these actions. Each answers
 * with the gateway's result in EXTRA_KEY_RESULT.
 */
public class Cartao {

    public static final String ACTION_CARTAO_TOKEN = "br.com.wellaren.lib_devmobility.action.CARTAO_TOKEN";
    public static final String ACTION_DEVICE_FINGERPRINT = "br.com.wellaren.lib_devmobility.action.DEVICE_FINGERPRINT";

    /**
     * The card check, when the error's payload asks for it ({"ExigeTokenCartao": true,
     * "CartaoID": n}); null otherwise.
     */
    public static Intent getIntentCartaoToken(Context context, JSONObject obj, long usuarioId) {
        if (obj == null || !obj.optBoolean("ExigeTokenCartao")) {
            return null;
        }
        // optLong returns 0 when CartaoID is absent, so a payload holding only
        // {"ExigeTokenCartao": true} sends card id 0.
        return new Intent(ACTION_CARTAO_TOKEN).setPackage(context.getPackageName())
                .putExtra("EXTRA_CARTAO_ID", obj.optLong("CartaoID")).putExtra("EXTRA_USUARIO_ID", usuarioId);
    }

    /**
     * The device fingerprint, when the error's payload asks for it ({"ExigeDeviceFingerprint":
     * true}); null otherwise.
     */
    public static Intent getIntentGetnetDeviceID(Context context, JSONObject obj, long usuarioId) {
        // optBoolean treats an absent key as false, so a payload without the flag returns null.
        if (obj == null || !obj.optBoolean("ExigeDeviceFingerprint")) {
            return null;
        }
        return new Intent(ACTION_DEVICE_FINGERPRINT).setPackage(context.getPackageName()).putExtra("EXTRA_USUARIO_ID", usuarioId);
    }
}
