/*
 * Describes one edit of a request's route: the destinations to update or add, together with the
 * IDs to delete.
 */
package br.com.wellaren.lib_devmobility.classe;

import java.util.ArrayList;
import java.util.List;

/**
 * A change of a request's destinations: those to update or add, and the IDs to delete.
 */
public class SolicitacaoTrajeto {

    private List<Destino> lstDestino = new ArrayList<>();
    /**
     * final, and only appended to through addDelete; duplicate IDs are kept as given.
     */
    private final List<Long> lstDelete = new ArrayList<>();

    public List<Destino> getLstDestino() {
        return lstDestino;
    }

    public void setLstDestino(List<Destino> lstDestino) {
        // Replaces the list reference; the caller's list is held directly, so later changes to it
        // show here.
        this.lstDestino = lstDestino;
    }

    public List<Long> getLstDelete() {
        return lstDelete;
    }

    public void addDelete(long destinoID) {
        lstDelete.add(destinoID);
    }
}
