/*
 * Deletes each file directly inside one request's audio directory, then the directory itself. A
 * missing directory makes listFiles return null, and the loop does nothing.
 */
package br.com.wellaren.lib_devmobility.util;

import android.content.Context;

import java.io.File;

/**
 * Audio kept for a request, under files/audio/<SolicitacaoID>.
 */
public class AudioUtil {

    public static void DeleteAudioBySolicitacaoID(long solicitacaoID, Context context) {
        File dir = new File(context.getFilesDir(), "audio/" + solicitacaoID);
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }
}
