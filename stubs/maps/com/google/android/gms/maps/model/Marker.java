/* Stand-in for the Google Maps SDK (see README, "Stand-ins"). */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker kept in its map's list until removed. */
public final class Marker {

    private final List<Marker> map;
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;

    /**
     * Public here; in the SDK only GoogleMap.addMarker creates markers.
     */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void remove() {
        map.remove(this);
    }
}
