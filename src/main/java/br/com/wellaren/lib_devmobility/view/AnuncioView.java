/*
 * A text view that holds one ad. setAnuncio sets the text and replaces any earlier click listener,
 * so only the latest link opens. The two-argument constructor lets layouts inflate it.
 */
package br.com.wellaren.lib_devmobility.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows an ad's text; a tap opens its link.
 */
public class AnuncioView extends AppCompatTextView {

    public AnuncioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnuncio(String texto, final String link) {
        setText(texto);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is parsed when the view is tapped, not when it is set, and opens with
                // whatever app handles ACTION_VIEW.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
    }
}
