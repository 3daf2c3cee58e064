// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model), which is not served:
// a marker image. The plain view draws no markers, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
