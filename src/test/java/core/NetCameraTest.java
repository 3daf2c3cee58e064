package core;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import extcamera.ActionCamera;

@RunWith(RobolectricTestRunner.class)
public class NetCameraTest {
    @Test
    public void cameraConnectedOnlyWhileItAnswers() throws Exception {
        ActionCamera device = new ActionCamera();
        ExtCamera camera = new ExtCamera(ExtCamera.Camera_GoPro, device.address());
        ExtCamera.Status status = camera.getStatus();
        assertEquals(1, status.code);
        assertTrue(status.isDetected && status.isReady && !status.isRecording);
        assertEquals(0.85, status.batteryLevel, 1e-9);

        assertTrue(camera.startCapture() >= 0);
        assertTrue(camera.getStatus().isRecording);
        device.recording = false;       // the camera stopped by itself
        camera.enforceStatus();
        assertTrue(device.recording);
        camera.stopCapture();
        assertFalse(device.recording);

        device.close();
        status = camera.getStatus();
        assertEquals(-1, status.code);
        assertFalse(status.isDetected);
        assertTrue(camera.startCapture() < 0);
        camera.release();
        camera.release();

        assertEquals(0, new ExtCamera(ExtCamera.Camera_Off, device.address()).getStatus().code);
        assertEquals(-1, new ExtCamera(ExtCamera.Camera_GoPro, "").getStatus().code);
    }
}
