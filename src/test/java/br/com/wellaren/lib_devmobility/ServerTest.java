package br.com.wellaren.lib_devmobility;

import android.content.Context;

import br.com.wellaren.lib_devmobility.util.SharedPreferencesUtil;

import devmobility.DevMobilityServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server stand-in on a free port, points the library at it and signs client 7 in, as
 * the host app's login would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected static final long CLIENTE_ID = 7;

    protected DevMobilityServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = new DevMobilityServer(0);
        AppConfig.Defaults.SERVER_URL_WEBSERVICES = server.getUrl();
        context = RuntimeEnvironment.getApplication();
        SharedPreferencesUtil.getAppSharedPreferences(context).edit().putLong("USUARIO_ID", CLIENTE_ID).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    protected int count(String route) {
        return Collections.frequency(server.requests, route);
    }
}
