/* Stand-in for the Google Maps SDK (see README, "Stand-ins"). */
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
}
