/*
 * Holds one reported position of a request's provider, read only through getters and passable in
 * an Intent under EXTRA_KEY. getLatLng builds a new map LatLng from Lat and Lon on each call.
 */
package br.com.wellaren.lib_devmobility.classe;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * The position of a request's provider; Tempo orders positions, the larger the newer.
 */
public class GeoLocalizacao implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.GeoLocalizacao";

    private long SolicitacaoID;
    private long Tempo;
    private double Lat;
    private double Lon;

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getTempo() {
        return Tempo;
    }

    public LatLng getLatLng() {
        return new LatLng(Lat, Lon);
    }
}
