/*
 * Stores an immutable latitude and longitude pair that can be serialized and turned into JSON. It
 * converts to the Maps LatLng, singly or a list at a time, when something needs drawing.
 */
package br.com.wellaren.lib_devmobility.location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A coordinate that Serializable models can hold, unlike the Maps LatLng.
 */
public class AppLatLng implements Serializable {

    /**
     * The field names become JSON keys when DirectionsRequest sends coordinates through Gson.
     */
    private final double latitude;
    private final double longitude;

    public AppLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public static List<LatLng> toLatLnglist(List<AppLatLng> list) {
        // The list is sized up front, and the order of points is kept.
        List<LatLng> latLngs = new ArrayList<>(list.size());
        for (AppLatLng appLatLng : list) {
            latLngs.add(appLatLng.getLatLng());
        }
        return latLngs;
    }
}
