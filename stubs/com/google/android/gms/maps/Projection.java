// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which is not served:
// screen pixels and map positions around the camera target, Mercator-scaled as the map tiles
// are: at zoom z, 256 * 2^z pixels span 360 degrees of longitude, and a degree of latitude is
// 1 / cos(latitude) times as many pixels.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double zoomFor(int pixels, double degrees) {
        return Math.log(pixels * 360.0 / (256.0 * degrees)) / Math.log(2);
    }

    private double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, camera.zoom));
    }

    LatLng fromScreenLocation(Point point) {
        double d = degreesPerPixel();
        return new LatLng(camera.target.latitude - (point.y - height / 2.0) * d * Math.cos(Math.toRadians(camera.target.latitude)),
                camera.target.longitude + (point.x - width / 2.0) * d);
    }

    Point toScreenLocation(LatLng position) {
        double d = degreesPerPixel();
        return new Point((int) Math.round(width / 2.0 + (position.longitude - camera.target.longitude) / d),
                (int) Math.round(height / 2.0 - (position.latitude - camera.target.latitude) / (d * Math.cos(Math.toRadians(camera.target.latitude)))));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }
}
