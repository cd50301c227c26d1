/* Stand-in for the Google Maps SDK (see README, "Stand-ins"): the map's control settings, kept only. */
package com.google.android.gms.maps;

public final class UiSettings {

    boolean myLocationButtonEnabled = true, rotateGesturesEnabled = true, mapToolbarEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
