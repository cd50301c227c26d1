/*
 * Tracks one provider on the map. Id and vehicle type are fixed at construction, while the
 * position, the Marker and the pinBitmap flag can change. The Marker starts null and the flag
 * starts false; each changes only through its setter.
 */
package br.com.wellaren.lib_devmobility.classe;

import br.com.wellaren.lib_devmobility.location.AppLatLng;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A provider shown on the map: its position, vehicle type and Marker, with whether the Marker has
 * had its vehicle pin applied.
 */
public class PrestadorMarker {

    private final long prestadorId;
    private final long tipoVeiculoId;
    private double latitude;
    private double longitude;
    private Marker marker;
    private boolean pinBitmap;

    public PrestadorMarker(long prestadorId, long tipoVeiculoId, double latitude, double longitude) {
        this.prestadorId = prestadorId;
        this.tipoVeiculoId = tipoVeiculoId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static PrestadorMarker fromPrestadorProximo(PrestadorProximo objPrestadorProximo) {
        // Copies the nearby provider's id, vehicle type and coordinates, so later position changes
        // here leave the PrestadorProximo unchanged.
        return new PrestadorMarker(objPrestadorProximo.getPrestadorID(), objPrestadorProximo.getTipoVeiculoID(),
                objPrestadorProximo.getLatLng().latitude, objPrestadorProximo.getLatLng().longitude);
    }

    public long getPrestadorId() {
        return prestadorId;
    }

    public long getTipoVeiculoId() {
        return tipoVeiculoId;
    }

    public AppLatLng getAppLatLng() {
        // Builds a new AppLatLng from the stored coordinates on each call.
        return new AppLatLng(latitude, longitude);
    }

    public void setLatLng(LatLng latLng) {
        // Stores the coordinates only; the Marker is not moved here.
        latitude = latLng.latitude;
        longitude = latLng.longitude;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public boolean isPinBitmap() {
        return pinBitmap;
    }

    public void setPinBitmap(boolean pinBitmap) {
        this.pinBitmap = pinBitmap;
    }
}
