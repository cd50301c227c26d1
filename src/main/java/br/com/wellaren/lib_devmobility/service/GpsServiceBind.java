/*
 * While the service lives, it receives GPS fixes through one LocationListener, stores the latest
 * fix and passes it to every registered GpsServiceBindListener. Clients get the service through
 * GpsServiceBinder.getService() after binding, and then add or remove listeners. Updates are
 * requested in onCreate only when permission is granted and are removed in onDestroy.
 */
package br.com.wellaren.lib_devmobility.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import br.com.wellaren.lib_devmobility.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the device's GPS while bound, when location permission is granted, and tells its
 * listeners of each new fix. getLocation is null until there is one.
 */
public class GpsServiceBind extends Service {

    public interface GpsServiceBindListener {
        void onUpdateLocation(Location location);
    }

    public class GpsServiceBinder extends Binder {
        public GpsServiceBind getService() {
            return GpsServiceBind.this;
        }
    }

    private final IBinder binder = new GpsServiceBinder();
    private final List<GpsServiceBindListener> listeners = new ArrayList<>();
    private LocationManager locationManager;
    private Location location;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            location = newLocation;
            // The loop runs over a copy, so a listener can remove itself during its callback
            // without breaking the iteration.
            for (GpsServiceBindListener listener : new ArrayList<>(listeners)) {
                listener.onUpdateLocation(location);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without permission no updates are requested, so location stays null and listeners hear
        // only the null from addListener.
        if (PermissionUtil.checkLocationPermission(this)) {
            // This can be null when the GPS provider has no earlier fix.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The minimum interval is 1000 ms and the minimum distance is 0 m. No Looper is given,
            // so fixes arrive on the looper of the thread running onCreate, the main thread for a
            // Service.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        }
    }

    @Override
    public void onDestroy() {
        // Updates are removed here whether or not they were requested in onCreate.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * The listener hears the current location at once, null when there is no fix yet.
     */
    public void addListener(GpsServiceBindListener listener) {
        listeners.add(listener);
        // Adding the same listener twice stores it twice, and every later fix then reaches it
        // twice.
        listener.onUpdateLocation(location);
    }

    public void removeListener(GpsServiceBindListener listener) {
        // Removes only the first occurrence of a listener that was added more than once.
        listeners.remove(listener);
    }
}
