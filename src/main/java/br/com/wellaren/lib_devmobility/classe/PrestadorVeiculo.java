package br.com.wellaren.lib_devmobility.classe;

import java.io.Serializable;

/**
 * The provider of a request and the vehicle, as the server returns them.
 */
public class PrestadorVeiculo implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.PrestadorVeiculo";

    private long PrestadorID;
    private String PrestadorNome;
    private String Foto;
    private boolean PrestadorFavorito;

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
}
