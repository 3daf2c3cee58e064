package com.google.android.gms.maps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTapStandInTest {
    private static void press(View view, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void longPressSetsAPointAroundTheCameraAndDragsMarkers() {
        // TrackMapActivity sets a track point by a long press on the map, or by dragging its marker.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapFragment fragment = new MapFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        final GoogleMap[] ready = new GoogleMap[1];
        fragment.getMapAsync(map -> ready[0] = map);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ready[0];
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        assertTrue(cx > 0 && cy > 0);
        LatLng target = new LatLng(47.25, -122.5);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, 17, 0, 0)));

        List<LatLng> clicks = new ArrayList<>();
        map.setOnMapLongClickListener(clicks::add);
        press(view, cx + 100, cy - 100, cx + 100, cy - 100);
        assertEquals(1, clicks.size());
        LatLng p = clicks.get(0);
        // Right of and above the centre: east and north of the target, within the visible region.
        assertTrue(p.longitude > target.longitude && p.latitude > target.latitude);
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(p));
        assertFalse(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(47.3, -122.5)));

        Marker marker = map.addMarker(new MarkerOptions().position(target).draggable(true));
        List<String> drag = new ArrayList<>();
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            public void onMarkerDragStart(Marker m) { drag.add("start"); }
            public void onMarkerDrag(Marker m) { drag.add("drag"); }
            public void onMarkerDragEnd(Marker m) { drag.add("end"); }
        });
        press(view, cx, cy, cx - 100, cy + 100);
        assertEquals("start", drag.get(0));
        assertEquals("end", drag.get(drag.size() - 1));
        assertEquals(1, clicks.size());
        assertTrue(marker.getPosition().longitude < target.longitude && marker.getPosition().latitude < target.latitude);
    }
}
