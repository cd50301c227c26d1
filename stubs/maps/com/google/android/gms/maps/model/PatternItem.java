/* Stand-in for the Google Maps SDK (see README, "Stand-ins"). */
package com.google.android.gms.maps.model;

/** A dash, dot or gap of a polyline's stroke pattern. */
public class PatternItem {
}
