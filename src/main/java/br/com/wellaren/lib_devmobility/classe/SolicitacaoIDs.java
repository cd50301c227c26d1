/*
 * Holds only the ID of a request awaiting rating, filled by Gson from the JSON key of the same
 * name.
 */
package br.com.wellaren.lib_devmobility.classe;

/**
 * A request waiting for the client's rating, as Cliente/ObjAvaliacoesPendentes returns it.
 */
public class SolicitacaoIDs {

    private long SolicitacaoID;

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }
}
