/*
 * Holds one autocomplete suggestion: display texts, a provider place id and provider number,
 * optional coordinates and an optional Geocode. It is Serializable. The static parsers turn each
 * provider's JSON response into a list of suggestions. fromDevBase reads the server's wrapper and
 * either hands it to one of those parsers or maps stored places through PlacesDevBase.
 */
package br.com.wellaren.lib_devmobility.location;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Places implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.lib_devmobility.location.Places";

    private String mainText;
    private String secondaryText;
    private String placeId;
    private int mapsApiId;
    /**
     * Latitude and longitude both at 0 mean "no coordinates" for getLatLng, which is also the
     * value when a constructor does not set them.
     */
    private double latitude;
    private double longitude;
    private Geocode geocode;

    public Places(String mainText, String secondaryText, String placeId, int mapsApiId) {
        this.mainText = mainText;
        this.secondaryText = secondaryText;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
    }

    public Places(String mainText, String secondaryText, String placeId, int mapsApiId, double latitude, double longitude) {
        this.mainText = mainText;
        this.secondaryText = secondaryText;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * When a Geocode is given, the suggestion's coordinates are copied from it.
     */
    public Places(String mainText, String secondaryText, String placeId, int mapsApiId, Geocode geocode) {
        this.mainText = mainText;
        this.secondaryText = secondaryText;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
        this.geocode = geocode;
        if(this.geocode != null) {
            this.latitude = geocode.getLatitude();
            this.longitude = geocode.getLongitude();
        }
    }

    /**
     * The secondary text is empty, so getCompleteText returns only the geocode's address
     * description.
     */
    public Places(Geocode geocode) {
        this(geocode.getAddressDescription(), "", geocode.getPlaceId(), geocode.getMapsApiId(), geocode);
    }

    public String getMainText() {
        return mainText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public int getMapsApiId() {
        return mapsApiId;
    }

    public Geocode getGeocode() {
        return geocode;
    }

    public void setGeocode(Geocode geocode) {
        this.geocode = geocode;
    }

    public String getCompleteText() {
        // Example: "Av. Paulista" with "São Paulo" gives "Av. Paulista - São Paulo". A null or
        // empty secondary text gives the main text alone.
        return !TextUtils.isEmpty(secondaryText) ? mainText + " - " + secondaryText : mainText;
    }

    public LatLng getLatLng() {
        // A point at exactly 0,0 cannot be told apart from "unset" and yields null.
        if(this.latitude != 0 || this.longitude != 0) {
            return new LatLng(this.latitude, this.longitude);
        }
        return null;
    }

    /**
     * Google predictions carry no coordinates. A missing secondary_text becomes "" through
     * optString, while a missing main_text or place_id throws.
     */
    public static List<Places> fromGoogle(JSONObject response) throws Exception {
        List<Places> list = new ArrayList<>();

        JSONArray results = response.getJSONArray("predictions");
        for(int index=0; index<results.length(); index++) {
            JSONObject result = results.getJSONObject(index);
            JSONObject resultFormatted = result.getJSONObject("structured_formatting");

            list.add(new Places(resultFormatted.getString("main_text"), resultFormatted.optString("secondary_text"),
                    result.getString("place_id"), 1));
        }

        return list;
    }

    public static List<Places> fromMapbox(JSONObject response, boolean withGeocode) throws Exception {
        List<Places> list = new ArrayList<>();

        JSONArray results = response.getJSONArray("features");
        for(int index=0; index<results.length(); index++) {
            JSONObject result = results.getJSONObject(index);

            // With withGeocode set, a full Geocode is built from the feature. Otherwise only the
            // center is kept, and Mapbox gives it as [longitude, latitude], hence index 1 for
            // latitude.
            if(withGeocode) {
                list.add(new Places(result.getString("place_name"), null, null, 2,
                        Geocode.fromMapbox(result, result.getString("place_name"))));
            } else {
                JSONArray arrayCenter = result.getJSONArray("center");
                list.add(new Places(result.getString("place_name"), null, null, 2,
                        arrayCenter.getDouble(1), arrayCenter.getDouble(0)
                ));
            }

        }

        return list;
    }

    public static List<Places> fromHere(JSONObject response) throws Exception {
        List<Places> list = new ArrayList<>();

        JSONArray results = response.getJSONArray("results");
        // Keeps at most the first five results. Here positions are [latitude, longitude], and line
        // breaks in vicinity become " - ".
        for(int index=0; index<results.length() && index<5; index++) {
            JSONObject result = results.getJSONObject(index);

            JSONArray arrayCenter = result.getJSONArray("position");
            list.add(new Places(result.getString("title"),
                    result.optString("vicinity", "").replace("\n", " - "), null, 3,
                    arrayCenter.getDouble(0), arrayCenter.getDouble(1)
            ));
        }

        return list;
    }

    /**
     * A positive MapsApiID means Objeto holds a raw provider response for the matching parser.
     * Zero or below means Objeto is an array of stored places. A positive id other than 1, 2 or 3
     * returns null.
     */
    public static List<Places> fromDevBase(JSONObject response) throws Exception {
        int mapsApiID = response.getJSONObject("Places").getInt("MapsApiID");
        if(mapsApiID > 0) {
            // 1 = Google, 2 = Mapbox, 3 = Here
            JSONObject placesObj = response.getJSONObject("Places").getJSONObject("Objeto");
            if(mapsApiID == 1) {
                return Places.fromGoogle(placesObj);
            } else if(mapsApiID == 2) {
                return Places.fromMapbox(placesObj,true);
            } else if(mapsApiID == 3) {
                return Places.fromHere(placesObj);
            }
        } else {
            List<Places> list = new ArrayList<>();

            JSONArray results = response.getJSONObject("Places").optJSONArray("Objeto");

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<PlacesDevBase>>(){}.getType();

            // A null Objeto reads as "null", which Gson turns into a null list.
            List<PlacesDevBase> listPlaces = gson.fromJson(String.valueOf(results), type);
            if(listPlaces != null) {
                for(PlacesDevBase place : listPlaces) {
                    // Each stored place becomes a Places with a full Geocode when its coordinates
                    // parse, and a lighter fallback otherwise.
                    list.add(place.createPlaces());
                }
            }

            return list;
        }

        return null;
    }

}
