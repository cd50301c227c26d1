/* Stand-in for the Google Maps SDK (see README, "Stand-ins"). */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker's image. */
public final class BitmapDescriptor {

    /**
     * Exposed here; the SDK's descriptor keeps its image hidden.
     */
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
