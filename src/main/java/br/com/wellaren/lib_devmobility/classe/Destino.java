package br.com.wellaren.lib_devmobility.classe;

import java.io.Serializable;

/**
 * One destination of a request. Field names are the server's JSON keys.
 */
public class Destino implements Serializable {

    private long DestinoID;
    private String DestinoEndereco;

    public long getDestinoID() {
        return DestinoID;
    }

    public String getDestinoEndereco() {
        return DestinoEndereco;
    }
}
