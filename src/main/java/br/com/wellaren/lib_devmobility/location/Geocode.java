/*
 * Turns an address from one of several sources into a single Serializable record. fromNativo reads
 * the phone's Geocoder Address. fromDevBase unwraps the server's answer and, by its MapsApiID,
 * hands the inner object to the Google, Mapbox or Here parser, or builds it from a stored
 * PlacesDevBase record. Each provider parser walks that provider's list of address parts, keeps
 * the matching ones, and passes everything to the one constructor with its own provider ID and a
 * placesDevBaseID of 0. Later, setLatLng and setPlacesDevBaseID change a record in place.
 */
package br.com.wellaren.lib_devmobility.location;

import android.location.Address;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One resolved address. Coordinates are kept as numbers, so the object stays Serializable.
 * mapsApiId tells who resolved it: 1 = Google, 2 = Mapbox, 3 = Here, 4 = the phone's Geocoder.
 * placesDevBaseID is 0 until the server has stored the address.
 */
public class Geocode implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.location.Geocode";

    private String street;
    private String number;
    private String district;
    private String city;
    private String state;
    private String country;
    private String postalCode;
    private double latitude;
    private double longitude;
    /**
     * The provider's full address line. addressDescription starts equal to it, or to a given
     * description, and is the field that fromDevBase overwrites with the searched text.
     */
    private String address;
    private String addressDescription;
    /**
     * The provider's own ID for the place: Google's place_id, the Mapbox feature id or the Here
     * item id. It is null from fromNativo and "" when the provider sent none, since optString
     * returns "" for a missing key.
     */
    private String placeId;
    private int mapsApiId;
    private long placesDevBaseID;

    public Geocode(String street, String number, String district, String city, String state, String country,
                   String postalCode, double latitude, double longitude, String address, String addressDescription,
                   String placeId, int mapsApiId, long placesDevBaseID) {
        this.street = street;
        this.number = number;
        this.district = district;
        this.city = city;
        this.state = state;
        this.country = country;
        this.postalCode = postalCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.addressDescription = addressDescription;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
        this.placesDevBaseID = placesDevBaseID;
    }

    /**
     * A non-empty description replaces the address line as the text shown.
     */
    public static Geocode fromNativo(Address address, String description) {
        // Index 0 is the Address's first line; it becomes the address and, when description is
        // empty, the description too.
        String line = address.getAddressLine(0);
        // When getLocality() is null, the city falls back to getSubAdminArea(). placeId is null,
        // mapsApiId is 4 and placesDevBaseID is 0.
        return new Geocode(address.getThoroughfare(), address.getSubThoroughfare(), address.getSubLocality(),
                address.getLocality() != null ? address.getLocality() : address.getSubAdminArea(),
                address.getAdminArea(), address.getCountryName(), address.getPostalCode(),
                address.getLatitude(), address.getLongitude(), line, TextUtils.isEmpty(description) ? line : description,
                null, 4, 0);
    }

    /**
     * Reads the server's answer {"Geocode": {"MapsApiID": n, "Objeto": ...}}: for 1, 2 and 3 Objeto
     * is the provider's own response, for 0 or less it is a stored PlacesDevBase record. Returns null
     * when nothing was found. A non-empty location, the searched text, is kept as the description.
     */
    public static Geocode fromDevBase(JSONObject response, String location) throws Exception {
        JSONObject geocodeObj = response.optJSONObject("Geocode");
        // A missing wrapper and an Objeto that is absent or not an object both give null, because
        // optJSONObject returns null in either case.
        if (geocodeObj == null || geocodeObj.optJSONObject("Objeto") == null) {
            return null;
        }
        JSONObject objeto = geocodeObj.getJSONObject("Objeto");

        Geocode geocode = null;
        // getInt throws when MapsApiID is missing, and the exception reaches the caller through
        // the method's throws clause.
        int mapsApiID = geocodeObj.getInt("MapsApiID");
        if (mapsApiID == 1) {
            // Place details put one object under "result"; geocoding puts an array under
            // "results", whose first entry is used. An empty array gives null, which fromGoogle
            // returns unchanged.
            geocode = fromGoogle(objeto.has("result") ? objeto.getJSONObject("result") : first(objeto.optJSONArray("results")));
        } else if (mapsApiID == 2) {
            JSONObject feature = first(objeto.optJSONArray("features"));
            // With no features the result is null. Otherwise the feature's own place_name is
            // passed as placeName, so address and description start with the same text.
            geocode = feature == null ? null : fromMapbox(feature, feature.getString("place_name"));
        } else if (mapsApiID == 3) {
            geocode = fromHere(first(objeto.optJSONArray("items")));
        } else if (mapsApiID <= 0) {
            // For an ID of 0 or less, Gson maps Objeto onto PlacesDevBase, which then builds the
            // record. IDs of 4 and above match no branch and leave geocode null.
            geocode = new Gson().fromJson(objeto.toString(), PlacesDevBase.class).createGeocode();
        }

        // The searched text replaces the description only after a record was built; a null or
        // empty location keeps the provider's text.
        if (geocode != null && !TextUtils.isEmpty(location)) {
            geocode.addressDescription = location;
        }
        return geocode;
    }

    /**
     * A Mapbox feature: center is [longitude, latitude]; street and number are its text and
     * address; the rest comes from its context, whose ids start with the kind of area.
     */
    public static Geocode fromMapbox(JSONObject feature, String placeName) throws Exception {
        // These parts stay null when the context lacks them, whereas street and number below come
        // from optString and are "" when missing.
        String district = null, city = null, state = null, country = null, postalCode = null;
        JSONArray context = feature.optJSONArray("context");
        // With no context array the loop does not run, and every part from the context stays null.
        for (int index = 0; context != null && index < context.length(); index++) {
            JSONObject item = context.getJSONObject(index);
            String id = item.getString("id");
            String text = item.getString("text");
            // When both a neighborhood item and a locality item are present, the later one in the
            // array decides the district; any kind repeated later also overwrites.
            if (id.startsWith("neighborhood") || id.startsWith("locality")) {
                district = text;
            } else if (id.startsWith("place")) {
                city = text;
            } else if (id.startsWith("region")) {
                // short_code is e.g. "BR-SP"
                String shortCode = item.optString("short_code", text);
                // For "BR-SP", indexOf('-') is 2 and substring(3) gives "SP". With no dash,
                // indexOf is -1 and substring(0) keeps the whole text, which is then upper-cased.
                state = shortCode.substring(shortCode.indexOf('-') + 1).toUpperCase();
            } else if (id.startsWith("country")) {
                country = text;
            } else if (id.startsWith("postcode")) {
                postalCode = text;
            }
        }
        JSONArray center = feature.getJSONArray("center");
        // The feature's place_name becomes address and placeName becomes addressDescription. A
        // feature with no center array throws at getJSONArray above.
        return new Geocode(feature.optString("text"), feature.optString("address"), district, city, state, country,
                postalCode, center.getDouble(1), center.getDouble(0), feature.getString("place_name"), placeName,
                feature.optString("id"), 2, 0);
    }

    /**
     * A Google geocoding result, or a place details result, which has the same shape.
     */
    private static Geocode fromGoogle(JSONObject result) throws Exception {
        if (result == null) {
            return null;
        }
        String street = null, number = null, district = null, city = null, state = null, country = null, postalCode = null;
        // A result without address_components throws a JSONException.
        JSONArray components = result.getJSONArray("address_components");
        for (int index = 0; index < components.length(); index++) {
            JSONObject component = components.getJSONObject(index);
            // The types array is turned into its JSON text and searched with the quotes included.
            // For ["sublocality","sublocality_level_1","political"], the check for
            // "\"sublocality\"" matches, while "sublocality_level_1" alone would not. For each
            // component, the first check that matches wins.
            String types = component.getJSONArray("types").toString();
            String longName = component.getString("long_name");
            if (types.contains("\"route\"")) {
                street = longName;
            } else if (types.contains("\"street_number\"")) {
                number = longName;
            } else if (types.contains("\"sublocality\"")) {
                district = longName;
            } else if (types.contains("\"administrative_area_level_2\"")) {
                // The city comes from administrative_area_level_2, not from locality.
                city = longName;
            } else if (types.contains("\"administrative_area_level_1\"")) {
                // The state keeps the abbreviated short_name, unlike the other parts, which take
                // long_name.
                state = component.getString("short_name");
            } else if (types.contains("\"country\"")) {
                country = longName;
            } else if (types.contains("\"postal_code\"")) {
                postalCode = longName;
            }
        }
        JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
        // formatted_address serves as both the address and the description.
        String formatted = result.getString("formatted_address");
        return new Geocode(street, number, district, city, state, country, postalCode,
                location.getDouble("lat"), location.getDouble("lng"), formatted, formatted,
                result.optString("place_id"), 1, 0);
    }

    /**
     * A Here geocoding item, its parts under "address" and its point under "position".
     */
    private static Geocode fromHere(JSONObject item) throws Exception {
        if (item == null) {
            return null;
        }
        // An item without address or position throws a JSONException.
        JSONObject address = item.getJSONObject("address");
        JSONObject position = item.getJSONObject("position");
        // The item's title stands in when the address has no label.
        String label = address.optString("label", item.optString("title"));
        // Missing Here parts become "" through optString, whereas missing Google parts stay null.
        return new Geocode(address.optString("street"), address.optString("houseNumber"), address.optString("district"),
                address.optString("city"), address.optString("stateCode"), address.optString("countryName"),
                address.optString("postalCode"), position.getDouble("lat"), position.getDouble("lng"), label, label,
                item.optString("id"), 3, 0);
    }

    private static JSONObject first(JSONArray array) throws Exception {
        // A null or empty array gives null, and each caller passes that null on as "nothing
        // found".
        return array == null || array.length() == 0 ? null : array.getJSONObject(0);
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Only the point moves; the address text fields still describe the place they were read for.
     */
    public void setLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public boolean isLatLngEquals(LatLng latLng) {
        // The comparison is exact on doubles, so a LatLng that differs in the last bit, for
        // example after rounding, counts as different. A null argument gives false.
        return latLng != null && latLng.latitude == latitude && latLng.longitude == longitude;
    }

    public String getAddressDescription() {
        return addressDescription;
    }

    public String getPlaceId() {
        return placeId;
    }

    public int getMapsApiId() {
        return mapsApiId;
    }

    public long getPlacesDevBaseID() {
        return placesDevBaseID;
    }

    public void setPlacesDevBaseID(long placesDevBaseID) {
        this.placesDevBaseID = placesDevBaseID;
    }
}
