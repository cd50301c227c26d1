/* Stand-in for the Google Maps SDK (see README, "Stand-ins"). */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polyline kept in its map's list until removed. */
public final class Polyline {

    private final List<Polyline> map;
    private List<LatLng> points;
    private final int color;

    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        color = options.color;
    }

    /**
     * Returns the stored list itself; the SDK's getPoints returns a copy.
     */
    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        map.remove(this);
    }
}
