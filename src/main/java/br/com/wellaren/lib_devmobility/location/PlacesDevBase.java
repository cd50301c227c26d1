/*
 * Holds a place stored on the server, filled by Gson from JSON whose keys match the field names.
 * It converts to Geocode and Places, can be built back from a Geocode, and can find its matching
 * Geocode in a list. Coordinates are kept as strings, so converting them means parsing and
 * matching compares text forms.
 */
package br.com.wellaren.lib_devmobility.location;

import java.util.List;

public class PlacesDevBase {

    public static final String PARAM_LIST_PLACESDEVBASE = "PARAM_LIST_PLACESDEVBASE";
    public static final String PARAM_LIST_GEOLOCALIZACOES = "PARAM_LIST_GEOLOCALIZACOES";

    /* PlacesDevBase */
    private String Endereco;
    private String PlaceID;
    private int MapsApiID;
    /* Geolocalizacoes */
    private String CEP;
    private String Lat;
    private String Lon;
    private String CidadeNome;
    private String EstadoNome;
    private long PlacesDevBaseID;

    public PlacesDevBase(String endereco, String placeID, int mapsApiID, String cep, String lat, String lon, String cidadeNome, String estadoNome, long placesDevBaseID) {
        Endereco = endereco;
        PlaceID = placeID;
        MapsApiID = mapsApiID;
        CEP = cep;
        Lat = lat;
        Lon = lon;
        CidadeNome = cidadeNome;
        EstadoNome = estadoNome;
        PlacesDevBaseID = placesDevBaseID;
    }

    /**
     * Returns null when Lat or Lon is null or not numeric, because Double.parseDouble throws.
     * Endereco is used both as address text and as description, and the unknown parts are empty
     * strings.
     */
    public Geocode createGeocode() {
        try {
            return new Geocode("", "", "", CidadeNome, EstadoNome, "",
                    CEP, Double.parseDouble(Lat), Double.parseDouble(Lon), Endereco, Endereco,
                    PlaceID, MapsApiID, PlacesDevBaseID);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Falls back in three steps: a full Geocode, then text with parsed coordinates, then text
     * only, in which case getLatLng returns null.
     */
    public Places createPlaces() {
        Geocode objGeocode = createGeocode();
        if(objGeocode == null) {
            try {
                return new Places(Endereco, "", PlaceID, MapsApiID, Double.parseDouble(Lat), Double.parseDouble(Lon));
            } catch (final Exception ex) {
                ex.printStackTrace();
            }

            return new Places(Endereco, "", PlaceID, MapsApiID);
        }

        return new Places(objGeocode);
    }

    /**
     * PlaceID null matches any place id. Coordinates must equal String.valueOf of the doubles, so
     * Lat "-23.5" matches -23.5 but "-23.50" does not.
     */
    private boolean isFromGeocode(Geocode geocode) {
        return geocode != null && Endereco != null && Lat != null && Lon != null &&
                MapsApiID == geocode.getMapsApiId() && (PlaceID == null || PlaceID.equals(geocode.getPlaceId())) &&
                Endereco.equals(geocode.getAddressDescription()) &&
                Lat.equals(String.valueOf(geocode.getLatitude())) &&
                Lon.equals(String.valueOf(geocode.getLongitude()));
    }

    /**
     * Returns the first Geocode in list order that matches, or null for a null, empty or unmatched
     * list.
     */
    public Geocode findGeocodeInList(List<Geocode> listGeocode) {
        if(listGeocode == null || listGeocode.isEmpty()) {
            return null;
        }

        for(Geocode geocode : listGeocode) {
            if(isFromGeocode(geocode)) {
                return geocode;
            }
        }

        return null;
    }

    /**
     * Stores coordinates with String.valueOf, the same form isFromGeocode compares, so a record
     * built here matches the Geocode it came from.
     */
    public static PlacesDevBase fromGeocode(Geocode geocode) {
        return new PlacesDevBase(
                geocode.getAddressDescription(),
                geocode.getPlaceId(),
                geocode.getMapsApiId(),
                geocode.getPostalCode(),
                String.valueOf(geocode.getLatitude()),
                String.valueOf(geocode.getLongitude()),
                geocode.getCity(),
                geocode.getState(),
                geocode.getPlacesDevBaseID());
    }

}
