package com.obmeno.trackaddict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import extcamera.ActionCamera;

// The phone's cameras (Robolectric's camera shadow) on the Camera tab and in a recording, and the action camera tile
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    // A back and a front camera, and the permissions the Camera tab asks for
    static void cameras(boolean granted) {
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = (i == 0) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, info);
        }
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    static Activity tab(Activity from, int button) throws Exception {
        from.findViewById(button).performClick();
        return AppStartTest.open(shadowOf(from).getNextStartedActivity());
    }

    // The items of the dialog on screen
    static List<String> items(AlertDialog dialog) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) out.add(adapter.getItem(i).toString());
        return out;
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void cameraTabPicksACameraAndItsResolutionAndShowsItsPreview() throws Exception {
        cameras(true);
        Activity camera = tab(AppStartTest.start(), R.id.image_camera_button);
        OurApp app = (OurApp) camera.getApplicationContext();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.image_logo).getVisibility());
        // 1 GB free on the storage that recordings go to
        ShadowStatFs.registerStats(app.getActiveDocsDir(), 250000, 250000, 250000);

        camera.findViewById(R.id.layout_video_quality).performClick();
        AlertDialog pick = dialog();
        assertEquals(List.of("- OFF -", "Back Camera", "Front Camera"), items(pick));
        shadowOf(pick.getListView()).performItemClick(1);
        AlertDialog resolution = dialog();
        assertNotSame(pick, resolution);
        // The camera shadow's sizes reach 480 lines
        assertEquals(List.of("480p SD", "~360p SD"), items(resolution));
        shadowOf(resolution.getListView()).performItemClick(0);
        assertEquals(0, app.videoCameraIndex);
        assertEquals(1, app.videoQuality);
        assertEquals("BACK CAMERA", text(camera, R.id.text_video_camera));
        // (1 GB - 50 MB kept for the data) at 2.5 Mbit/s, estimated: no 480p video was measured yet
        assertEquals("51 min* \n54 total", text(camera, R.id.text_video_quality_space));

        SurfaceView surface = camera.findViewById(R.id.surface_camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertTrue(shadowOf(app.videoCamera.camera).isPreviewing());
        assertSame(holder, shadowOf(app.videoCamera.camera).getPreviewDisplay());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Leaving the tab frees the camera
        Camera held = app.videoCamera.camera;
        tab(camera, R.id.image_settings_button);
        assertTrue(shadowOf(held).isReleased());
        assertNull(app.videoCamera.camera);
    }

    @Test
    public void optionsScreenSettingsReachTheCameraAnd4kIsFilmedOnlyWhileAllowed() throws Exception {
        cameras(true);
        // The back camera films 2160 lines, stabilises and focuses at infinity (the shadow keeps its parameters)
        Camera back = Camera.open(0);
        Camera.Parameters p = back.getParameters();
        p.set("video-size-values", "1280x720,1920x1080,3840x2160");
        p.set("video-stabilization-supported", "true");
        p.set("focus-mode-values", "auto,infinity");
        back.release();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_2160P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_2160P, 2, 2, 40000000, 30, 3840, 2160, 3, 128000, 48000, 2));

        Activity setup = AppStartTest.start();
        Activity options = tab(setup, R.id.button_options);
        for (int b : new int[] { R.id.button_stabilize_on, R.id.button_samsung_ois_on, R.id.button_infinityfocus_on, R.id.button_4k_on })
            options.findViewById(b).performClick();
        Activity camera = tab(setup, R.id.image_camera_button);
        OurApp app = (OurApp) camera.getApplicationContext();
        camera.findViewById(R.id.layout_video_quality).performClick();
        shadowOf(dialog().getListView()).performItemClick(1);
        AlertDialog resolution = dialog();
        assertEquals(List.of("2160p 4K", "1080p HD", "720p HD", "480p SD", "~360p SD"), items(resolution));
        shadowOf(resolution.getListView()).performItemClick(0);
        assertEquals("2160p", text(camera, R.id.text_video_quality_b));

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surface_camera_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        Camera.Parameters used = app.videoCamera.camera.getParameters();
        assertTrue(used.getVideoStabilization());
        assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, used.getFocusMode());
        assertEquals("ois", used.get("image-stabilizer"));

        // 4K turned off on the Options screen: the camera films 1080p from then on
        Activity setup2 = tab(camera, R.id.image_settings_button);
        tab(setup2, R.id.button_options).findViewById(R.id.button_4k_off).performClick();
        camera = tab(setup2, R.id.image_camera_button);
        assertEquals(3, app.videoQuality);
        assertEquals("1080p", text(camera, R.id.text_video_quality_b));
    }

    @Test
    public void withoutThePermissionThereAreNoCamerasAndNoVideo() throws Exception {
        cameras(false);
        Activity camera = tab(AppStartTest.start(), R.id.image_camera_button);
        OurApp app = (OurApp) camera.getApplicationContext();
        assertNull(app.cameraInfos);
        assertEquals(-1, app.videoCameraIndex);
        assertEquals("OFF", text(camera, R.id.text_video_quality_a));
        camera.findViewById(R.id.layout_video_quality).performClick();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("This device either does not have any video cameras"));
    }

    // Taps the action camera's tile until its message starts with want (a worker thread asks the camera)
    static String tile(Activity screen, String want) throws Exception {
        String shown = null;
        for (int i = 0; i < 60 && (shown == null || !shown.startsWith(want)); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            View v = screen.findViewById(R.id.text_iostatus_extcam);
            if (v.getVisibility() == View.VISIBLE) {
                v.performClick();
                shown = shadowOf(dialog()).getMessage().toString();
            }
        }
        return shown;
    }

    @Test
    public void actionCameraTileShowsNotConnectedThenConnectedWhenTheCameraAnswers() throws Exception {
        Activity setup = AppStartTest.start();
        Activity ext = tab(tab(setup, R.id.button_options), R.id.button_extcamera);
        System.clearProperty("extcamera.address");
        ext.findViewById(R.id.button_enable_gopro).performClick();
        assertEquals("External Camera: Not Connected\n\nJoin the camera's WiFi network with this device, and turn the camera's WiFi on.",
                tile(setup, "External Camera: Not Connected"));

        // A camera answers; the other camera type makes the app reach it anew
        ActionCamera camera = new ActionCamera();
        System.setProperty("extcamera.address", camera.address());
        try {
            ext.findViewById(R.id.button_enable_garmin).performClick();
            assertEquals("External Camera: Ready\nBattery: 85%\nFree: 95 min", tile(setup, "External Camera: Ready"));
            View v = setup.findViewById(R.id.text_iostatus_extcam);
            assertEquals(setup.getColor(R.color.iostatus_green), ((ColorDrawable) v.getBackground()).getColor());
        } finally {
            System.clearProperty("extcamera.address");
            camera.close();
        }
    }
}
