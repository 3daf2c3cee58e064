package com.obmeno.trackaddict;

import static com.obmeno.trackaddict.AppStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import extcamera.ActionCamera;

// The phone's cameras (Robolectric's shadow) on the Camera tab and in a recording; the action camera's tile
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @After
    public void closeScreens() {
        closeAll();
    }

    // A back and a front camera, and the permissions the Camera tab asks for
    static void cameras(boolean granted) {
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;    // back, front
            ShadowCamera.addCameraInfo(i, info);
        }
        if (granted)
            shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    static List<String> items(AlertDialog dialog) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) out.add(dialog.getListView().getItemAtPosition(i).toString());
        return out;
    }

    // Taps the video panel, then the given item of each dialog that follows
    static AlertDialog pick(Activity a, int... items) {
        a.findViewById(R.id.layout_video_quality).performClick();
        for (int item : items) shadowOf(dialog().getListView()).performItemClick(item);
        return dialog();
    }

    // The preview's surface is created
    static SurfaceHolder surface(Activity a) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) a.findViewById(R.id.surface_camera_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
        return holder;
    }

    @Test
    public void cameraTabPicksACameraAndItsResolutionAndShowsItsPreview() throws Exception {
        cameras(true);
        Activity camera = tap(start(), R.id.image_camera_button);
        OurApp app = (OurApp) camera.getApplicationContext();
        // 1 GB free where recordings go
        ShadowStatFs.registerStats(app.getActiveDocsDir(), 250000, 250000, 250000);

        assertEquals(List.of("- OFF -", "Back Camera", "Front Camera"), items(pick(camera)));
        // The camera shadow's sizes reach 480 lines
        assertEquals(List.of("480p SD", "~360p SD"), items(pick(camera, 1)));
        shadowOf(dialog().getListView()).performItemClick(0);
        assertEquals("BACK CAMERA", text(camera, R.id.text_video_camera));
        // (1 GB - 50 MB kept for the data) at 2.5 Mbit/s, estimated: no 480p video was measured yet
        assertEquals("51 min* \n54 total", text(camera, R.id.text_video_quality_space));

        SurfaceHolder holder = surface(camera);
        Camera held = app.videoCamera.camera;
        assertTrue(shadowOf(held).isPreviewing());
        assertSame(holder, shadowOf(held).getPreviewDisplay());
        // Leaving the tab frees the camera
        tap(camera, R.id.image_settings_button);
        assertTrue(shadowOf(held).isReleased());
    }

    @Test
    public void optionsScreenSettingsReachTheCameraAnd4kIsFilmedOnlyWhileAllowed() throws Exception {
        cameras(true);
        // The back camera films 2160 lines, stabilises, focuses at infinity (the shadow keeps them)
        Camera back = Camera.open(0);
        Camera.Parameters p = back.getParameters();
        p.set("video-size-values", "1280x720,1920x1080,3840x2160");
        p.set("video-stabilization-supported", "true");
        p.set("focus-mode-values", "auto,infinity");
        back.release();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_2160P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_2160P, 2, 2, 40000000, 30, 3840, 2160, 3, 128000, 48000, 2));

        Activity setup = start();
        Activity options = tap(setup, R.id.button_options);
        for (int b : new int[] { R.id.button_stabilize_on, R.id.button_samsung_ois_on, R.id.button_infinityfocus_on, R.id.button_4k_on })
            options.findViewById(b).performClick();
        assertTrue(message().startsWith("4K video recording will now be offered on the Setup screen"));
        Activity camera = tap(setup, R.id.image_camera_button);
        OurApp app = (OurApp) camera.getApplicationContext();
        assertEquals(List.of("2160p 4K", "1080p HD", "720p HD", "480p SD", "~360p SD"), items(pick(camera, 1)));
        shadowOf(dialog().getListView()).performItemClick(0);
        assertEquals("2160p", text(camera, R.id.text_video_quality_b));

        surface(camera);
        Camera.Parameters used = app.videoCamera.camera.getParameters();
        assertTrue(used.getVideoStabilization());
        assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, used.getFocusMode());
        assertEquals("ois", used.get("image-stabilizer"));

        // 4K turned off on the Options screen: the camera films 1080p from then on
        Activity setup2 = tap(camera, R.id.image_settings_button);
        tap(setup2, R.id.button_options).findViewById(R.id.button_4k_off).performClick();
        camera = tap(setup2, R.id.image_camera_button);
        assertEquals("1080p", text(camera, R.id.text_video_quality_b));
    }

    @Test
    public void withoutThePermissionThereAreNoCamerasAndNoVideo() throws Exception {
        cameras(false);
        Activity camera = tap(start(), R.id.image_camera_button);
        assertTrue(shadowOf(pick(camera)).getMessage().toString().startsWith("This device either does not have any video cameras"));
    }

    @Test
    public void actionCameraTileShowsNotConnectedThenConnectedWhenTheCameraAnswers() throws Exception {
        Activity setup = start();
        Activity ext = tap(tap(setup, R.id.button_options), R.id.button_extcamera);
        ext.findViewById(R.id.button_enable_gopro).performClick();
        assertTrue(tile(setup, R.id.text_iostatus_extcam, "External Camera: Not Connected").contains("\n\nJoin the camera's WiFi network"));

        // A camera answers; the other camera type makes the app reach it anew
        ActionCamera camera = new ActionCamera();
        System.setProperty("extcamera.address", camera.address());
        try {
            ext.findViewById(R.id.button_enable_garmin).performClick();
            assertEquals("External Camera: Ready\nBattery: 85%\nFree: 95 min", tile(setup, R.id.text_iostatus_extcam, "External Camera: Ready"));
            ColorDrawable shown = (ColorDrawable) setup.findViewById(R.id.text_iostatus_extcam).getBackground();
            assertEquals(setup.getColor(R.color.iostatus_green), shown.getColor());
        } finally {
            System.clearProperty("extcamera.address");
            camera.close();
        }
    }

    @Test
    public void recordingWithVideoLeavesItsVideoBesideTheSessionAndTheActionCameraRecordsAlong() throws Exception {
        cameras(true);
        ActionCamera ext = new ActionCamera();
        System.setProperty("extcamera.address", ext.address());
        try {
            Activity setup = start();
            OurApp app = (OurApp) setup.getApplicationContext();
            app.extCameraMode = 1;
            ShadowStatFs.registerStats(app.getActiveDocsDir(), 250000, 250000, 250000);
            tap(setup, R.id.button_options).findViewById(R.id.button_audiosource_aux).performClick();
            setup.findViewById(R.id.image_record_button).performClick();
            ActivityController<RecordActivity> screen = next(setup);
            Activity record = screen.get();
            pick(record, 1, 0);
            surface(record);
            // No GPS in the Circuit mode: a tap records now (once the screen's refresh offers it)
            waitUntil(() -> {
                if (!app.recording) record.findViewById(R.id.layout_status).performClick();
                return app.recording;
            });
            File[] videos = new File(app.getActiveDocsDir()).listFiles((d, name) -> name.endsWith(".mp4"));
            assertEquals(1, videos.length);
            String base = videos[0].getPath().replaceAll("\\.mp4$", "");
            assertTrue(new File(base).getName().matches("Log-\\d{8}-\\d{6} Circuit"));
            // The encoder fills the file; the action camera records
            try (FileOutputStream out = new FileOutputStream(videos[0], true)) {
                out.write(new byte[10000]);
            }
            waitUntil(() -> ext.recording);
            // stopped by itself, it is started again by the camera tile's next poll
            ext.recording = false;
            waitUntil(() -> ext.recording);
            ShadowMediaRecorder recorder = shadowOf(app.videoCamera.recorder);
            assertEquals(480, recorder.getVideoHeight());
            assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());

            // The app goes to the background: the video ends and frees the camera; the session and action camera go on
            Camera held = app.videoCamera.camera;
            screen.pause();
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
            assertTrue(shadowOf(held).isReleased());
            assertTrue(app.recording);
            assertTrue(ext.recording);

            record.findViewById(R.id.layout_status).performClick();
            assertFalse(app.recording);
            waitUntil(() -> !ext.recording);
            assertTrue(new String(Files.readAllBytes(new File(base + ".csv").toPath())).contains("\n#Video,"));

            // The video measured the bitrate of 480p: the free time is no longer an estimate
            Activity camera = tap(next(record).get(), R.id.image_camera_button);
            assertTrue(text(camera, R.id.text_video_quality_space).matches("[\\d+]+ min\n"));
        } finally {
            System.clearProperty("extcamera.address");
            ext.close();
        }
    }
}
