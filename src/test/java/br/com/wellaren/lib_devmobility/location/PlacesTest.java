/*
 * Checks how Places.fromDevBase turns the server's envelope into a list of suggestions, and how
 * PlacesDevBase builds Places and matches Geocodes. The envelope is an object under "Places" that
 * holds a MapsApiID and its raw "Objeto". The helper fromDevBase builds that envelope around the
 * given id and payload, so each case supplies only the provider-specific JSON.
 */
package br.com.wellaren.lib_devmobility.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    private static List<Places> fromDevBase(int mapsApiID, String objeto) throws Exception {
        // Objeto is spliced in as raw JSON, so callers pass object, array or null literals, not
        // quoted strings.
        return Places.fromDevBase(new JSONObject("{\"Places\": {\"MapsApiID\": " + mapsApiID + ", \"Objeto\": " + objeto + "}}"));
    }

    @Test
    public void readsEachProvidersSuggestionsThroughTheServerEnvelope() throws Exception {
        List<Places> google = fromDevBase(1, "{\"predictions\": [{\"place_id\": \"g1\", \"structured_formatting\": "
                + "{\"main_text\": \"Rua Augusta\", \"secondary_text\": \"Consolação\"}}, {\"place_id\": \"g2\", "
                + "\"structured_formatting\": {\"main_text\": \"Rua B\"}}]}");
        // Main and secondary text are joined with " - ". Without secondary text only the main text
        // remains, as the second prediction shows.
        assertEquals("Rua Augusta - Consolação", google.get(0).getCompleteText());
        assertEquals("g1", google.get(0).getPlaceId());
        assertEquals("Rua B", google.get(1).getCompleteText());
        // These suggestions carry a place id but no coordinates.
        assertNull(google.get(0).getLatLng());

        List<Places> mapbox = fromDevBase(2, "{\"features\": [{\"place_name\": \"Rua A, São Paulo\", \"text\": \"Rua A\", "
                + "\"center\": [-46.6, -23.5], \"context\": [{\"id\": \"place.1\", \"text\": \"São Paulo\"}, "
                + "{\"id\": \"region.2\", \"text\": \"São Paulo\", \"short_code\": \"BR-SP\"}]}]}");
        Geocode geocode = mapbox.get(0).getGeocode();
        // center is read as [longitude, latitude], so -46.6 becomes the longitude.
        assertEquals(-23.5, geocode.getLatitude(), 0);
        assertEquals(-46.6, geocode.getLongitude(), 0);
        // The region context's short_code "BR-SP" yields the state "SP", and the place context
        // gives the city.
        assertEquals("SP", geocode.getState());
        assertEquals("São Paulo", geocode.getCity());
        assertEquals(-23.5, mapbox.get(0).getLatLng().latitude, 0);

        StringBuilder results = new StringBuilder();
        // Seven results are built so that the size check below shows the list is capped at five.
        for (int i = 0; i < 7; i++) {
            results.append(i > 0 ? "," : "").append("{\"title\": \"T").append(i)
                    .append("\", \"vicinity\": \"Rua A\\nCentro\", \"position\": [-23.5, -46.6]}");
        }
        List<Places> here = fromDevBase(3, "{\"results\": [" + results + "]}");
        assertEquals(5, here.size());
        // The title and the vicinity are joined with " - ", and the vicinity's newline also
        // becomes " - ".
        assertEquals("T0 - Rua A - Centro", here.get(0).getCompleteText());
        // Here position is [latitude, longitude], the reverse of the center order above.
        assertEquals(-46.6, here.get(0).getLatLng().longitude, 0);

        // With id 0 the payload is an array of stored rows. Their PlacesDevBaseID and Endereco
        // carry over, and Lat/Lon arrive as strings.
        List<Places> stored = fromDevBase(0, "[{\"Endereco\": \"Rua C, 1\", \"PlaceID\": \"c1\", \"MapsApiID\": 1, "
                + "\"CEP\": \"01000-000\", \"Lat\": \"-23.5\", \"Lon\": \"-46.6\", \"CidadeNome\": \"São Paulo\", "
                + "\"EstadoNome\": \"SP\", \"PlacesDevBaseID\": 42}]");
        assertEquals(42, stored.get(0).getGeocode().getPlacesDevBaseID());
        assertEquals("Rua C, 1", stored.get(0).getMainText());
        // A null payload under id 0 gives an empty list, not null.
        assertEquals(0, fromDevBase(0, "null").size());

        // An id with no matching format gives null instead of a list.
        assertNull(fromDevBase(9, "{}"));
    }

    @Test
    public void storedPlaceFallsBackStepByStepAndMatchesGeocodesByExactText() {
        // Lat is null here, so the built Places has neither a Geocode nor a LatLng but still keeps
        // its main text.
        PlacesDevBase noLat = new PlacesDevBase("Rua D", "d1", 1, "", null, "-46.6", "", "", 5);
        assertNull(noLat.createPlaces().getGeocode());
        assertNull(noLat.createPlaces().getLatLng());
        assertEquals("Rua D", noLat.createPlaces().getMainText());

        Geocode geocode = new Geocode("", "", "", "", "", "", "", -23.5, -46.6, "Rua E", "Rua E", "e1", 1, 0);
        assertSame(geocode, PlacesDevBase.fromGeocode(geocode).findGeocodeInList(Arrays.asList(geocode)));
        // Coordinates are compared as text, so "-23.50" misses the -23.5 Geocode despite the same
        // value and place id. With a null place id and "-23.5" the next line matches.
        assertNull(new PlacesDevBase("Rua E", "e1", 1, "", "-23.50", "-46.6", "", "", 0).findGeocodeInList(Arrays.asList(geocode)));
        assertSame(geocode, new PlacesDevBase("Rua E", null, 1, "", "-23.5", "-46.6", "", "", 0).findGeocodeInList(Arrays.asList(geocode)));
    }
}
