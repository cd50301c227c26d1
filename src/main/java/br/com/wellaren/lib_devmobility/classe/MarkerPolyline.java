/*
 * Pairs a map Marker and a Polyline for one destination. Each starts null until its setter runs.
 * This class only stores them; it draws and removes nothing on the map.
 */
package br.com.wellaren.lib_devmobility.classe;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * A destination's pin on the map and its connector to the route.
 */
public class MarkerPolyline {

    private Marker marker;
    private Polyline polyline;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }
}
