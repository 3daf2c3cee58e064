// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which is not served:
// the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(target, zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * The largest zoom that shows the bounds inside the view less padding on each side. Like the
     * map, it throws IllegalStateException before the view has a size.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current, int width, int height) {
                if (width <= 2 * padding || height <= 2 * padding)
                    throw new IllegalStateException("Map size can't be 0");
                LatLng sw = bounds.southwest, ne = bounds.northeast;
                LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
                double spanX = Math.max(ne.longitude - sw.longitude, 1e-9);
                double spanY = Math.max((ne.latitude - sw.latitude) / Math.cos(Math.toRadians(center.latitude)), 1e-9);
                double zoom = Math.min(Projection.zoomFor(width - 2 * padding, spanX), Projection.zoomFor(height - 2 * padding, spanY));
                return new CameraPosition(center, (float) zoom, 0, 0);
            }
        };
    }
}
