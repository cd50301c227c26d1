package br.com.wellaren.lib_devmobility.classe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A client's request as the server returns it, read by Gson: field names are the JSON keys.
 */
public class SolicitacaoCliente implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente";

    private Solicitacao objSolicitacao;
    private List<Destino> lstDestino = new ArrayList<>();
    private boolean PermiteReceberGorjeta;

    public Solicitacao getObjSolicitacao() {
        return objSolicitacao;
    }

    public List<Destino> getLstDestino() {
        return lstDestino;
    }

    public boolean isPermiteReceberGorjeta() {
        return PermiteReceberGorjeta;
    }
}
