/*
 * Holds a route as Gson reads it from the server's Directions object. It offers the route in the
 * units the app uses: meters, minutes and decoded points.
 */
package br.com.wellaren.lib_devmobility.location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.Serializable;
import java.util.List;

/**
 * A route from the server: duration in seconds, distance in meters, the path as an encoded
 * polyline, and the provider's raw answer. Simulacao marks a route the server estimated without a
 * provider.
 */
public class Directions implements Serializable {

    private int MapsApiID;
    private boolean Simulacao;
    private int DurationValue;
    private int DistanceValue;
    private String PolylineEncoded;
    private long DirectionsDevBaseID;
    private String JsonObject;

    public List<LatLng> getPolyline() {
        // Decodes on every call, which requires a non-null PolylineEncoded.
        return PolyUtil.decode(PolylineEncoded);
    }

    public boolean isSimulacao() {
        return Simulacao;
    }

    public int getDurationValue() {
        return DurationValue;
    }

    public double getDurationMinute() {
        // Example: a DurationValue of 150 gives 2.5. Dividing by 60.0 keeps the fraction.
        return DurationValue / 60.0;
    }

    public int getDistanceValue() {
        return DistanceValue;
    }

    public String getJsonObject() {
        return JsonObject;
    }

    public String getPolylineEncoded() {
        return PolylineEncoded;
    }

    public int getMapsApiId() {
        return MapsApiID;
    }

    public long getDirectionsDevBaseID() {
        return DirectionsDevBaseID;
    }
}
