/*
 * Gson-style holder for the list of new IDs; the list is null if the answer had no
 * lstPlacesDevBaseID.
 */
package br.com.wellaren.lib_devmobility.location;

import java.util.List;

/**
 * Answer of PlacesDevBase/Insere: the new IDs, in the order the places were sent.
 */
public class PlacesDevBaseIDs {

    private List<Long> lstPlacesDevBaseID;

    public List<Long> getLstPlacesDevBaseID() {
        return lstPlacesDevBaseID;
    }
}
