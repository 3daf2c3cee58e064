// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which is not served:
// told when the map object is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
