/*
 * Base for the Robolectric tests. Setup runs in order: the server's URL is written into
 * AppConfig.Defaults before anything sends a request, and USUARIO_ID is saved before screens read
 * it. GpsServiceBind is registered so that binding to it in the code under test returns the test's
 * instance. Subclasses drive the device through gps, create requests with novaViagem, read the
 * server's stored copy with viagem, and count hits per route with count.
 */
package br.com.wellaren.lib_devmobility;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import br.com.wellaren.lib_devmobility.classe.SolicitacaoCliente;
import br.com.wellaren.lib_devmobility.service.GpsServiceBind;
import br.com.wellaren.lib_devmobility.util.PermissionUtil;
import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import devmobility.DevMobilityServer;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server stand-in on a free port, points the library at it and signs client 7 in, as
 * the host app's login would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * Matches the ID written to USUARIO_ID, so the screens' requests and novaViagem's ClienteID
     * agree.
     */
    protected static final long CLIENTE_ID = 7;

    protected DevMobilityServer server;
    protected Context context;
    private GpsServiceBind gpsService;

    @Before
    public void startServer() throws Exception {
        // With 0, the server picks the port, and getUrl then reports the actual address.
        server = new DevMobilityServer(0);
        AppConfig.Defaults.SERVER_URL_WEBSERVICES = server.getUrl();
        context = RuntimeEnvironment.getApplication();
        // commit writes at once, before the test goes on.
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().putLong("USUARIO_ID", CLIENTE_ID).commit();
        ligarGps();
    }

    /** GpsServiceBind as the device binds it: it follows the GPS only with the permission granted. */
    private void ligarGps() {
        // setupService creates the service and runs its onCreate. Registering its binder makes any
        // bindService to GpsServiceBind return this instance, and calling it again replaces the
        // earlier one.
        gpsService = Robolectric.setupService(GpsServiceBind.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, GpsServiceBind.class), gpsService.onBind(null));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The device's GPS fix moves to that point, a second after the last; the first call grants the
     * location permission.
     */
    protected void gps(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        // On the first call the permission is granted and a new service is registered, so it
        // starts with permission. Later calls instead advance the main looper by one second.
        if (!PermissionUtil.checkLocationPermission(app)) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            ligarGps();
        } else {
            // Advancing the looper also advances SystemClock, so each fix is stamped one second
            // after the one before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the callbacks posted to the main looper, so the listener has the fix by the time
        // gps returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Map<String, String> map(String... keysAndValues) {
        // Takes pairs of key and value. A later duplicate key overwrites an earlier one. An odd
        // count has no value for the last key and throws ArrayIndexOutOfBoundsException.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A request of client 7 stored as Solicitacao/CriarSolicitacao stores it, from Rua Augusta to
     * Avenida Paulista unless the params say otherwise; returns its ID.
     */
    protected long novaViagem(String... params) throws Exception {
        Map<String, String> p = map(params);
        // ClienteID is set after the params are read, so it is always CLIENTE_ID even if a caller
        // passes another one.
        p.put("ClienteID", String.valueOf(CLIENTE_ID));
        // putIfAbsent keeps a caller's values. For example, novaViagem("OrigemEndereco", "X")
        // keeps "X" and still gets the default destination.
        p.putIfAbsent("OrigemEndereco", "Rua Augusta, 1500");
        p.putIfAbsent("lstDestino", "[{\"DestinoEndereco\": \"Avenida Paulista, 1578\"}]");
        // The ID is read from objSolicitacao in the server's answer.
        return server.criarSolicitacao(p).getJSONObject("objSolicitacao").getLong("SolicitacaoID");
    }

    /** The request as the server holds it now, read as the app reads it. */
    protected SolicitacaoCliente viagem(long id) {
        // An ID the server never stored gives null from get, and toString then fails.
        return SolicitacaoCliente.decodeJson(server.solicitacoes.get(id).toString());
    }

    protected int count(String route) {
        // Counts exact matches of the route among all requests this test's server has recorded.
        return Collections.frequency(server.requests, route);
    }
}
