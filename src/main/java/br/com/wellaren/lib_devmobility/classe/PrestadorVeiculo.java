/*
 * Holds a request's provider and vehicle data as read from server JSON, and offers only getters.
 * The one derived value is the position, which is built again from the two stored doubles on each
 * call.
 */
package br.com.wellaren.lib_devmobility.classe;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * The provider of a request and the vehicle, as the server returns them.
 */
public class PrestadorVeiculo implements Serializable {

    /**
     * The fully qualified class name, used as a key string that stays unique within the package.
     */
    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo";

    private long PrestadorID;
    private String PrestadorNome;
    private String Foto;
    private boolean PrestadorFavorito;
    private long TipoVeiculoID;
    private String VeiculoDesc;
    private String Placa;
    /**
     * Kept as read from the JSON; nothing here checks that it falls in the listed 1 to 4 range.
     */
    private int TipoNivelID;
    private double Lat;
    private double Lon;

    public long getPrestadorID() {
        return PrestadorID;
    }

    public String getPrestadorNome() {
        return PrestadorNome;
    }

    public String getFoto() {
        return Foto;
    }

    public boolean isPrestadorFavorito() {
        return PrestadorFavorito;
    }

    public long getTipoVeiculoID() {
        return TipoVeiculoID;
    }

    public String getVeiculoDesc() {
        return VeiculoDesc;
    }

    public String getPlaca() {
        return Placa;
    }

    /**
     * 1 bronze, 2 silver, 3 gold, 4 diamond.
     */
    public int getTipoNivelID() {
        return TipoNivelID;
    }

    public LatLng getLatLng() {
        // A new Maps LatLng on each call, so the class itself only stores plain doubles and stays
        // Serializable.
        return new LatLng(Lat, Lon);
    }
}
