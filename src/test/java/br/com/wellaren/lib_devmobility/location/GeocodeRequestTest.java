/*
 * Exercises GeocodeRequest against the server object inherited from ServerTest and a Geocoder
 * shadow whose answer each test sets through a static field. Each call gets the shared callback,
 * which stores its outcome in result: a Geocode, the string "notFound", or the exception. The test
 * then polls with await until result is set and checks the outcome and the requests the server
 * recorded. A test that makes a second call must reset result to null first, or await would return
 * at once with the old outcome.
 */
package br.com.wellaren.lib_devmobility.location;

import static br.com.wellaren.lib_devmobility.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import br.com.wellaren.lib_devmobility.ServerTest;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Registering the shadow makes every Geocoder in these tests answer from PhoneGeocoder.answer, not
 * from a platform service.
 */
@Config(shadows = GeocodeRequestTest.PhoneGeocoder.class)
public class GeocodeRequestTest extends ServerTest {

    /** The phone's Geocoder, answering what the test sets. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Static, because Robolectric creates shadow instances itself and the test can't reach
         * them. Null means the phone finds nothing, and both lookups then return an empty list.
         */
        static Address answer;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return answer == null ? Collections.<Address>emptyList() : Collections.singletonList(answer);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Name lookups ignore the name and reuse the coordinate lookup, so both paths return
            // the same single address or none.
            return getFromLocation(0, 0, max);
        }
    }

    private Activity activity;
    private Object result;
    /**
     * Set only in onSuccess, so the first test can assert that the success callback runs on the
     * main looper.
     */
    private boolean onMainThread;

    private final GeocodeRequest.GeocodeCallback callback = new GeocodeRequest.GeocodeCallback() {
        public void onSuccess(Geocode geocode, Map<String, Object> callbackParams) {
            result = geocode;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
        public void notFound(Map<String, Object> callbackParams) {
            result = "notFound";
        }
        public void onError(Exception ex, Map<String, Object> callbackParams) {
            result = ex;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reset before every test because the field is static and would otherwise carry one test's
        // address into the next.
        PhoneGeocoder.answer = null;
    }

    private static Address address(String street, double lat, double lon) {
        Address address = new Address(new Locale("pt", "BR"));
        address.setThoroughfare(street);
        address.setLocality("São Paulo");
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    @Test
    public void textAddressIsGeocodedByTheServer() {
        GeocodeRequest.getGeocode(activity, "T", "rua augusta 1500", callback, null, false);
        await(() -> result != null);

        Geocode geocode = (Geocode) result;
        assertTrue(onMainThread);
        assertEquals("São Paulo", geocode.getCity());
        assertEquals("SP", geocode.getState());
        assertEquals(-23.557302, geocode.getLatitude(), 1e-9);
        assertEquals(-46.660410, geocode.getLongitude(), 1e-9);
        assertEquals("rua augusta 1500", geocode.getAddressDescription());
        // Exactly one recorded request shows that a text search goes to the geocode endpoint and
        // sends nothing else.
        assertEquals(Arrays.asList("POST ConfigMapsApi/Geocode"), server.requests);
    }

    @Test
    public void phoneGeocoderComesFirstAndTheServerOnlyBacksItUp() {
        // The phone returns a street, so the result comes from it with maps api id 4 and the
        // server records no request.
        PhoneGeocoder.answer = address("Rua do Telefone", -23.5614, -46.6558);
        GeocodeRequest.getGeocode(activity, "T", -23.5614, -46.6558, callback, null, true, true);
        await(() -> result != null);
        assertEquals("Rua do Telefone", ((Geocode) result).getStreet());
        assertEquals(4, ((Geocode) result).getMapsApiId());
        assertTrue(server.requests.isEmpty());

        // Without a street the server's answer replaces the phone's
        result = null;
        PhoneGeocoder.answer = address(null, -23.5614, -46.6558);
        GeocodeRequest.getGeocode(activity, "T", -23.5614, -46.6558, callback, null, true, true);
        await(() -> result != null);
        assertEquals("Avenida Paulista", ((Geocode) result).getStreet());
        // The second result carries the server's street and id 1, unlike the 4 of the phone result
        // above.
        assertEquals(1, ((Geocode) result).getMapsApiId());
    }

    @Test
    public void historyEntryReplacesThePhoneResultMatchingFiveDecimalsBeforeFour() {
        PhoneGeocoder.answer = address("Rua do Telefone", -23.561414, -46.655881);
        // Rounded to four decimals, -23.56143/-46.65591 and the phone's -23.561414/-46.655881 both
        // give -23.5614/-46.6559, so this entry matches only at four decimals.
        Geocode fourDecimals = new Geocode("", "", "", "", "", "", "", -23.56143, -46.65591, "A", "A", null, 0, 7);
        // Matches the phone point exactly but has stored id 0; the final assertSame shows it is
        // passed over.
        Geocode notStored = new Geocode("", "", "", "", "", "", "", -23.561414, -46.655881, "B", "B", null, 0, 0);
        // At five decimals both this entry and the phone point round to -23.56141/-46.65588, so it
        // wins even though it comes last in the history.
        Geocode fiveDecimals = new Geocode("", "", "", "", "", "", "", -23.561411, -46.655879, "C", "C", null, 0, 8);
        List<Places> history = Arrays.asList(new Places(fourDecimals), new Places(notStored), new Places(fiveDecimals));

        GeocodeRequest.getGeocode(activity, "T", GeocodeSearch.withLatLng(new LatLng(-23.5614, -46.6558), 4, history),
                callback, null, true);
        await(() -> result != null);
        // assertSame shows that the history object itself is returned, not a Geocode rebuilt from
        // it.
        assertSame(fiveDecimals, result);
    }

    @Test
    public void listStopsAtTheFirstMiss() {
        // A one-element array lets the anonymous callback store its outcome, since a captured
        // local must be effectively final.
        final Object[] list = new Object[1];
        GeocodeRequest.getGeocode(activity, "T",
                Arrays.asList(GeocodeSearch.withLocation("rua que nao existe"), GeocodeSearch.withLocation("avenida paulista")),
                new GeocodeRequest.GeocodeListCallback() {
                    public void onSuccess(List<Geocode> listGeoCode, Map<String, Object> callbackParams) {
                        list[0] = listGeoCode;
                    }
                    public void notFound(Map<String, Object> callbackParams) {
                        list[0] = "notFound";
                    }
                    public void onError(Exception ex, Map<String, Object> callbackParams) {
                        list[0] = ex;
                    }
                }, null, false);
        await(() -> list[0] != null);
        assertEquals("notFound", list[0]);
        // One recorded request shows that the second search is never sent once the first comes
        // back not found.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void searchWithNothingToSendReturnsItsPresetGeocodeWithoutARequest() {
        // withGeocode carries a ready Geocode, so the same object comes back and the server
        // records nothing.
        Geocode preset = new Geocode("", "", "", "", "", "", "", 1, 2, "X", "X", null, 0, 0);
        GeocodeRequest.getGeocode(activity, "T", GeocodeSearch.withGeocode(preset), callback, null, false);
        await(() -> result != null);
        assertSame(preset, result);
        assertTrue(server.requests.isEmpty());
    }
}
