/* Stand-in for the Google Maps SDK (see README, "Stand-ins"). */
package com.google.android.gms.maps.model;

/** Rounded ends of a polyline. */
public final class RoundCap {
}
