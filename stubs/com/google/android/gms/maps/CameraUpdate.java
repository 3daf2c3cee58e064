// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which is not served:
// a camera move, worked out against the current camera and the view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
