/*
 * The broadcast goes out through the application context's LocalBroadcastManager, so only
 * receivers registered with it in this process hear it; nothing else is done here.
 */
package br.com.wellaren.lib_devmobility.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The push token is the host app's: renewing it is asked of the host's push handling by the local
 * broadcast ACTION_RENOVAR_TOKEN_FCM.
 */
public class AtualizarFcmService {

    public static void renewToken(Context context) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("ACTION_RENOVAR_TOKEN_FCM"));
    }
}
