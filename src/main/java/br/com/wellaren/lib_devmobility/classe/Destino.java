package br.com.wellaren.lib_devmobility.classe;

import br.com.wellaren.lib_devmobility.location.Geocode;

import java.io.Serializable;

/**
 * One destination of a request, in order by Seq. Field names are the server's JSON keys. Retorno
 * marks the leg back to the origin.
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

    public long getDestinoID() {
        return DestinoID;
    }

    public String getDestinoEndereco() {
        return DestinoEndereco;
    }

    public boolean isChegou() {
        return Chegou;
    }

    public boolean isRetorno() {
        return Retorno;
    }
}
