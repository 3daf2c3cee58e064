// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which is not served:
// the map object. It keeps the markers, polylines, circles, map type and camera the app sets,
// and turns touches on its fragment's plain view into the app's listeners: a long press on a
// draggable marker drags it (start, drag, end), a long press elsewhere is a long click at the
// map position under the finger.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Pixels from a marker within which a long press picks it up. */
    private static final int MARKER_HIT_PX = 48;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    final List<PolylineOptions> polylines = new ArrayList<>();
    final List<CircleOptions> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private final UiSettings uiSettings = new UiSettings();
    private OnMapLongClickListener longClickListener;
    private OnMarkerDragListener markerDragListener;
    private View view;
    private Marker dragged;

    void attach(View view) {
        this.view = view;
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPress(new Point((int) e.getX(), (int) e.getY()));
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (dragged != null) {
                    if (e.getActionMasked() == MotionEvent.ACTION_MOVE || e.getActionMasked() == MotionEvent.ACTION_UP) {
                        dragged.setPosition(getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                        if (markerDragListener != null) markerDragListener.onMarkerDrag(dragged);
                    }
                    if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        Marker marker = dragged;
                        dragged = null;
                        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(marker);
                    }
                    return true;
                }
                return detector.onTouchEvent(e);
            }
        });
    }

    private void longPress(Point point) {
        Projection projection = getProjection();
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            if (marker.isDraggable() && marker.isVisible() && Math.hypot(p.x - point.x, p.y - point.y) <= MARKER_HIT_PX) {
                dragged = marker;
                if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
                return;
            }
        }
        if (longClickListener != null) longClickListener.onMapLongClick(projection.fromScreenLocation(point));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Returns nothing in this stub, where the real map returns the Polyline it draws.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    /**
     * Likewise returns no Circle, unlike the real map.
     */
    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        // Reads the view size, so here a call before the fragment has made its view throws
        // NullPointerException, which the real map does not do.
        camera = update.apply(camera, view.getWidth(), view.getHeight());
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    // The plain view has no such layers.
    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    /**
     * Does nothing here; the real map shows the my-location layer and throws SecurityException
     * without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }
}
