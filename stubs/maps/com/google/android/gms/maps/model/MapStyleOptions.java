/* Stand-in for the Google Maps SDK (see README, "Stand-ins"): a map style; none is drawn. */
package com.google.android.gms.maps.model;

public final class MapStyleOptions {
}
