/*
 * Stand-in for the Google Maps SDK (see README, "Stand-ins"): no tiles are drawn. The map keeps
 * its camera in memory; a move made by code ends in camera-idle, and a drag on the map's view
 * moves the camera, reporting REASON_GESTURE, then idle when the finger lifts.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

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
        target = update.target;
        zoom = update.zoom;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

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
