/*
 * Stand-in for the Google Maps SDK (see README, "Stand-ins"): no tiles are drawn. The map keeps
 * its camera, markers and polylines in memory; a move made by code ends in camera-idle, a move to
 * bounds takes their centre and the largest zoom that fits them, and a drag on the map's view
 * moves the camera, reporting REASON_GESTURE, then idle when the finger lifts.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Stub-only: what the map shows, for tests and tries to read. */
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    View view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private float lastX, lastY;
    private boolean dragging;

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            target = update.target;
            zoom = update.zoom;
        } else {
            int width = update.width > 0 ? update.width : view.getWidth();
            int height = update.height > 0 ? update.height : view.getHeight();
            if (width == 0 || height == 0) {
                throw new IllegalStateException("Map size can't be 0");
            }
            float density = view.getResources().getDisplayMetrics().density;
            double lngSpan = Math.max(update.bounds.northeast.longitude - update.bounds.southwest.longitude, 1e-6);
            double latSpan = Math.max(update.bounds.northeast.latitude - update.bounds.southwest.latitude, 1e-6);
            target = update.bounds.getCenter();
            zoom = (float) Math.min(21, Math.min(
                    log2((width - 2 * update.padding) / density * 360 / (256 * lngSpan)),
                    log2((height - 2 * update.padding) / density * 360 / (256 * latSpan / Math.cos(Math.toRadians(target.latitude))))));
        }
        // The idle callback is posted to the main looper, so it runs after moveCamera returns. A
        // code move never calls the move-started listener here, unlike the SDK, which reports
        // REASON_DEVELOPER_ANIMATION.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /**
     * Jumps at once, unlike the SDK, which animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * Ignores the style and returns nothing, unlike the SDK, whose setMapStyle returns whether the
     * style parsed.
     */
    public void setMapStyle(MapStyleOptions style) {
    }

    /**
     * Ignores the listener, so marker taps never reach it, unlike the SDK.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /**
     * Only stores the flag, unlike the SDK, which throws SecurityException without location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** A drag moves the centre by the pixels travelled, at 256 dp per world width at zoom 0. */
    boolean onTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (!dragging) {
                dragging = true;
                if (cameraMoveStartedListener != null) {
                    cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                }
            }
            double degreesPerPixel = 360 / (256 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density);
            target = new LatLng(target.latitude + (event.getY() - lastY) * degreesPerPixel * Math.cos(Math.toRadians(target.latitude)),
                    target.longitude - (event.getX() - lastX) * degreesPerPixel);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && dragging) {
            dragging = false;
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
