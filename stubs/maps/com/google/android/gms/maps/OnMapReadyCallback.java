/* Stand-in for the Google Maps SDK (see README, "Stand-ins"). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
