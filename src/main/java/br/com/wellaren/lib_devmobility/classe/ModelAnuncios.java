/*
 * Maps a screen tag to an ad's text and link. The map is filled by chained put calls and read by
 * showView, which toggles an AnuncioView's visibility and sets its content.
 * showViewAndOpenActivity also starts an ACTION_VIEW on the link.
 */
package br.com.wellaren.lib_devmobility.classe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import br.com.wellaren.lib_devmobility.view.AnuncioView;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Ads handed in by the host app: for each screen, by its TAG, a text and the link it opens.
 */
public class ModelAnuncios implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.ModelAnuncios";

    private final HashMap<String, String[]> anuncios = new HashMap<>();

    public ModelAnuncios put(String tag, String texto, String link) {
        // A second put for the same tag replaces the first. Index 0 holds the text and index 1 the
        // link.
        anuncios.put(tag, new String[]{texto, link});
        return this;
    }

    /**
     * Shows the screen's ad in the view, or hides the view when the screen has none.
     */
    public void showView(AnuncioView view, String tag) {
        String[] anuncio = anuncios.get(tag);
        view.setVisibility(anuncio == null ? View.GONE : View.VISIBLE);
        if (anuncio != null) {
            view.setAnuncio(anuncio[0], anuncio[1]);
        }
    }

    /**
     * Like showView, and also opens the ad's link when openActivity is set.
     */
    public void showViewAndOpenActivity(Activity activity, AnuncioView view, String tag, boolean openActivity) {
        showView(view, tag);
        if (openActivity && anuncios.containsKey(tag)) {
            // Only runs for a tag that has an ad, so a screen without one opens nothing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(anuncios.get(tag)[1])));
        }
    }
}
