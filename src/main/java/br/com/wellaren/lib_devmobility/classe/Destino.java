/*
 * Describes a destination as exchanged with the server: position, postal and place data, and flags
 * for arrival and return. fromGeocode builds a new one from a geocoding result. It leaves Chegou,
 * Retorno and FlagCompleto false and the polyline point null. completar later fills in city and
 * state and sets FlagCompleto, which marks the destination as needing no further geocoding.
 */
package br.com.wellaren.lib_devmobility.classe;

import br.com.wellaren.lib_devmobility.location.AppLatLng;
import br.com.wellaren.lib_devmobility.location.Geocode;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * One destination of a request, in order by Seq. Field names are the server's JSON keys. Retorno
 * marks the leg back to the origin; LatPolyline/LonPolyline, when set, are the route's point
 * nearest to it.
 */
public class Destino implements Serializable {

    private long DestinoID;
    private int Seq;
    private String DestinoEndereco;
    private double Lat;
    private double Lon;
    private String CEP;
    private String PlaceID;
    private int MapsApiID;
    private long PlacesDevBaseID;
    private String CidadeDesc;
    private String EstadoSigla;
    private boolean Chegou;
    private boolean Retorno;
    /**
     * Boxed so that an absent point is null rather than 0,0; getLatLngPolyline needs both values
     * to build a point.
     */
    private Double LatPolyline;
    private Double LonPolyline;
    private boolean FlagCompleto;

    /**
     * destinoID and seq are supplied by the caller, since a geocode carries neither.
     */
    public static Destino fromGeocode(Geocode geocode, long destinoID, int seq) {
        Destino destino = new Destino();
        destino.DestinoID = destinoID;
        destino.Seq = seq;
        destino.DestinoEndereco = geocode.getAddressDescription();
        destino.Lat = geocode.getLatitude();
        destino.Lon = geocode.getLongitude();
        destino.CEP = geocode.getPostalCode();
        destino.PlaceID = geocode.getPlaceId();
        destino.MapsApiID = geocode.getMapsApiId();
        destino.PlacesDevBaseID = geocode.getPlacesDevBaseID();
        destino.CidadeDesc = geocode.getCity();
        destino.EstadoSigla = geocode.getState();
        return destino;
    }

    /**
     * Takes city and state from the geocode, when there is one; either way the destination is
     * not geocoded again.
     */
    void completar(Geocode geocode) {
        if (geocode != null) {
            CidadeDesc = geocode.getCity();
            EstadoSigla = geocode.getState();
        }
        FlagCompleto = true;
    }

    public long getDestinoID() {
        return DestinoID;
    }

    public String getDestinoEndereco() {
        return DestinoEndereco;
    }

    public String getCidadeDesc() {
        return CidadeDesc;
    }

    public String getEstadoSigla() {
        return EstadoSigla;
    }

    public boolean isFlagCompleto() {
        return FlagCompleto;
    }

    public AppLatLng getAppLatLng() {
        // Builds a new AppLatLng from the stored coordinates on each call.
        return new AppLatLng(Lat, Lon);
    }

    public LatLng getLatLngPolyline() {
        return LatPolyline == null || LonPolyline == null ? null : new LatLng(LatPolyline, LonPolyline);
    }

    public boolean isChegou() {
        return Chegou;
    }

    public boolean isRetorno() {
        return Retorno;
    }
}
