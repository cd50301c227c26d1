/*
 * Holds a nearby provider's id, vehicle type and position, with no setters or constructor.
 * getLatLng builds a new map LatLng on each call. PrestadorMarker.fromPrestadorProximo copies
 * these values into its own fields.
 */
package br.com.wellaren.lib_devmobility.classe;

import com.google.android.gms.maps.model.LatLng;

/**
 * A provider near the client, as Prestador/PrestadoresProximos returns it.
 */
public class PrestadorProximo {

    private long PrestadorID;
    private long TipoVeiculoID;
    private double Lat;
    private double Lon;

    public long getPrestadorID() {
        return PrestadorID;
    }

    public long getTipoVeiculoID() {
        return TipoVeiculoID;
    }

    public LatLng getLatLng() {
        return new LatLng(Lat, Lon);
    }
}
