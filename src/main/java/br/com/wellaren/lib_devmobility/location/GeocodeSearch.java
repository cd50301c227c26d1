/*
 * Describes what GeocodeRequest should resolve. Instances are built only through the static
 * factories: text, coordinates, a provider place id, a ready-made Geocode, or a Places suggestion.
 * GeocodeRequest reads it to choose between the native Geocoder and the server, and to build the
 * server's POST parameters. Only the history list can change after construction.
 */
package br.com.wellaren.lib_devmobility.location;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeocodeSearch {

    private String location;
    private LatLng latLng;
    private Geocode geocode;
    private String placeId;
    private int mapsApiId;
    /**
     * History entries that the native path may return instead of its own result when the locations
     * match; only the withLatLng overload with three arguments sets it at construction.
     */
    List<Places> listEnderecosHistorico;

    private GeocodeSearch() {}

    public Geocode getGeocode() {
        return geocode;
    }

    public String getLocation() {
        return location;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public List<Places> getListEnderecosHistorico() {
        return listEnderecosHistorico;
    }

    public void setListEnderecosHistorico (List<Places> listEnderecosHistorico) {
        this.listEnderecosHistorico = listEnderecosHistorico;
    }

    /**
     * Example: withPlaceId("abc", 1, "Rua X") gives PlaceID=abc, MapsApiID=1, Address=Rua X.
     * Coordinates suppress Address, PlaceID is sent only when mapsApiId is nonzero, and an empty
     * map is returned as null.
     */
    public Map<String, String> getGeocodeParamsDevBase() {
        Map<String, String> params = new HashMap<>();

        if(!TextUtils.isEmpty(placeId) && mapsApiId != 0) {
            params.put("PlaceID", placeId);
            params.put("MapsApiID", String.valueOf(mapsApiId));
        }

        if(latLng != null) {
            params.put("Lat", String.valueOf(latLng.latitude));
            params.put("Lng", String.valueOf(latLng.longitude));
        } else if(!TextUtils.isEmpty(location)) {
            params.put("Address", location);
        }

        return params.isEmpty() ? null : params;
    }

    /**
     * The search's own provider overrides the client default whenever it is set (greater than 0).
     */
    public int getMapsApiCorrect(int mapsApiCliente) {
        return mapsApiId > 0 ? mapsApiId : mapsApiCliente;
    }

    /**
     * A search tied to a provider ignores the caller's flag. For example, mapsApiId 1 returns
     * false even when usaNativoCliente is true.
     */
    public boolean getMapsApiNativoCorrect(boolean usaNativoCliente) {
        if(mapsApiId > 0) {
            // 4 = API nativa do aparelho
            return mapsApiId == 4;
        }

        return usaNativoCliente;
    }

    /**
     * Copies the geocode's provider so getMapsApiNativoCorrect follows it. No parameters are set,
     * so the server path returns this geocode unchanged.
     */
    public static GeocodeSearch withGeocode(Geocode geocode) {
        GeocodeSearch obj = new GeocodeSearch();
        obj.geocode = geocode;
        if(geocode != null) {
            obj.mapsApiId = geocode.getMapsApiId();
        }
        return obj;
    }

    public static GeocodeSearch withPlaceId(String placeId, int mapsApiId) {
        return GeocodeSearch.withPlaceId(placeId, mapsApiId, null);
    }

    public static GeocodeSearch withPlaceId(String placeId, int mapsApiId, String location) {
        GeocodeSearch obj = new GeocodeSearch();
        obj.placeId = placeId;
        obj.mapsApiId = mapsApiId;
        obj.location = location;
        return obj;
    }

    public static GeocodeSearch withLocation(String location) {
        GeocodeSearch obj = new GeocodeSearch();
        obj.location = location;
        return obj;
    }

    public static GeocodeSearch withLatLng(LatLng latLng) {
        GeocodeSearch obj = new GeocodeSearch();
        obj.latLng = latLng;
        return obj;
    }

    public static GeocodeSearch withLatLng(LatLng latLng, int mapsApiId, List<Places> listEnderecoHistorico) {
        GeocodeSearch obj = new GeocodeSearch();
        obj.latLng = latLng;
        obj.mapsApiId = mapsApiId;
        obj.listEnderecosHistorico = listEnderecoHistorico;
        return obj;
    }

    /**
     * A place that already has a Geocode keeps only that Geocode, and mapsApiId stays 0, so the
     * caller's flag chooses the path. Otherwise the id, text and coordinates are copied, and the
     * coordinates then win over the text.
     */
    public static GeocodeSearch withPlaces(Places place) {
        GeocodeSearch obj = new GeocodeSearch();

        if(place.getGeocode() == null) {
            obj.placeId = place.getPlaceId();
            obj.mapsApiId = place.getMapsApiId();
            obj.location = place.getCompleteText();
            obj.latLng = place.getLatLng();
        } else {
            obj.geocode = place.getGeocode();
        }
        return obj;
    }

}
