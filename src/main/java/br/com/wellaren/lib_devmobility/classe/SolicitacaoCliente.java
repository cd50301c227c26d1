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

    /**
     * The destinations without the leg back to the origin.
     */
    public List<Destino> getLstDestinoSemRetorno() {
        List<Destino> list = new ArrayList<>();
        for (Destino destino : lstDestino) {
            if (!destino.isRetorno()) {
                list.add(destino);
            }
        }
        return list;
    }

    /**
     * The ID of destination seq (1-based, return leg left out), or 0 when there is none.
     */
    public long getDestinoIDSemRetorno(int seq) {
        List<Destino> list = getLstDestinoSemRetorno();
        return seq <= list.size() ? list.get(seq - 1).getDestinoID() : 0;
    }

    public boolean isDestinoChegou(int seq) {
        List<Destino> list = getLstDestinoSemRetorno();
        return seq <= list.size() && list.get(seq - 1).isChegou();
    }

    public boolean isPermiteReceberGorjeta() {
        return PermiteReceberGorjeta;
    }
}
