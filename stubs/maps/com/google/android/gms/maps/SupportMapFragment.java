/*
 * Stand-in for the Google Maps SDK (see README, "Stand-ins"): a plain view in the map's place,
 * whose touches drag the map's camera.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return map.onTouch(event);
            }
        });
        map.view = view;
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Calls back on the next main-loop turn even before the view exists, unlike the SDK, which
        // waits for a ready map.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
