/*
 * Keeps a vehicle type's ID and pin color. createPinBitmap draws the pin once into a bitmap, and
 * getPinBitmap then scales it to each requested size.
 */
package br.com.wellaren.lib_devmobility.classe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A vehicle type and its map pin, a disc in the type's CorPin ("#RRGGBB") drawn from the server's
 * data.
 */
public class TipoVeiculo {

    /**
     * The base size in pixels. Every scaled copy comes from this single source bitmap.
     */
    private static final int PIN_PX = 64;

    private long TipoVeiculoID;
    private String CorPin;
    /**
     * transient, so Gson neither reads nor writes it.
     */
    private transient Bitmap pinBitmap;

    public long getTipoVeiculoID() {
        return TipoVeiculoID;
    }

    public void createPinBitmap() {
        pinBitmap = Bitmap.createBitmap(PIN_PX, PIN_PX, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // parseColor throws on a null or malformed CorPin, so the data must hold a valid color
        // before this runs.
        paint.setColor(Color.parseColor(CorPin));
        new Canvas(pinBitmap).drawCircle(PIN_PX / 2f, PIN_PX / 2f, PIN_PX / 2f, paint);
    }

    /**
     * The pin scaled to size, or null before createPinBitmap.
     */
    public Bitmap getPinBitmap(int sizePx) {
        return pinBitmap == null ? null : Bitmap.createScaledBitmap(pinBitmap, sizePx, sizePx, true);
    }
}
