package app.hpt;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// Class to help work with high resolution video camera

public class VideoCamera
{
  // Are debugging messages enabled?
  private static boolean debug;

  // Information about a device's camera
  public static class CameraInfo
  {
    // Brief information about the camera
    public int index = -1;
    public String name = "";
    public boolean front = false;
    public int orientation = 0;

    // Supported resolutions
    public boolean has480p = false;
    public boolean has720p = false;
    public boolean has1080p = false;
    public boolean has4k = false;

    // True if video stabilization is supported, false if not
    public boolean stabilizationSupported = false;

    // Constructor
    CameraInfo()
    {
    }
  }

  // Cache variables
  public Camera camera = null;
  /**
   * -1 when no camera is held.
   */
  public int cameraId = -1;

  // Recorder instance and state
  public MediaRecorder recorder = null;
  public boolean recording = false;

  // Get the list of all cameras on the device, starting with the back camera (if any), then the front camera (if any)
  public static CameraInfo[] listCameras(boolean needDetails)
  {
    // Lists of camera objects (front and back)
    List<CameraInfo> frontCams = new ArrayList<CameraInfo>();
    List<CameraInfo> backCams = new ArrayList<CameraInfo>();

    // Iterate through all cameras on device
    try
    {
      // Counters are kept per facing, so back and front cameras are numbered separately.
      int backCount = 0;
      int frontCount = 0;
      int cameraCount = Camera.getNumberOfCameras();
      for(int i = 0; i < cameraCount; i++)
      {
        // Get camera info
        CameraInfo cameraInfo = getDeviceInfo2(i, needDetails);
        if(cameraInfo.front)
        {
          frontCount++;
          // The first camera of each facing keeps its plain name, and later ones get a count, e.g.
          // a second front camera becomes "Front Camera 2".
          if(frontCount > 1) cameraInfo.name += String.format(" %d", frontCount);
          frontCams.add(cameraInfo);
        }
        else
        {
          backCount++;
          if(backCount > 1) cameraInfo.name += String.format(" %d", backCount);
          backCams.add(cameraInfo);
        }

        if(debug) Log.d("HptVideoCamera", String.format("Camera %d, Front: %b, Orientation: %d, Name: ", i, cameraInfo.front, cameraInfo.orientation) + cameraInfo.name);
      }
    }
    catch(Exception ex)
    {
      // An exception ends the scan early, but the cameras already gathered are still returned.
      Log.e("HptVideoCamera", "Exception when searching cameras: " + ex.toString());
      ex.printStackTrace();
    }

    // Concatenate both lists (back first, then front)
    List<CameraInfo> cameraInfos = new ArrayList<CameraInfo>();
    // Back cameras come first, so index 0 of the result is a back camera whenever one exists.
    cameraInfos.addAll(backCams);
    cameraInfos.addAll(frontCams);

    // Return array
    CameraInfo[] backArray = new CameraInfo[cameraInfos.size()];
    cameraInfos.toArray(backArray);
    return(backArray);
  }

  // Get capabilities of a camera from the device
  public static CameraInfo getDeviceInfo2(int camIndex, boolean details)
  {
    if(debug) Log.d("HptVideoCamera", String.format("getDeviceInfo(%d, %b)", camIndex, details));

    // Get camera basic info
    CameraInfo cameraInfo = new CameraInfo();
    cameraInfo.index = camIndex;
    try
    {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(camIndex, info);
      cameraInfo.front = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
      cameraInfo.name = (cameraInfo.front ? "Front Camera" : "Back Camera");
      cameraInfo.orientation = info.orientation;
      if(debug) Log.d("HptVideoCamera", String.format("Got basic info for camera # %d", camIndex));
    }
    catch(Exception ex)
    {
      Log.e("HptVideoCamera", "Exception when getting camera's basic details: " + ex.toString());
      ex.printStackTrace();
      // On failure the record keeps front = false and an empty name, so listCameras counts it as a
      // back camera, possibly named just " 2".
      return(cameraInfo);
    }

    // If only basic info is requested...
    if(!details) return(cameraInfo);

    // Get camera's video details, if accessible
    Camera camera = null;
    // Reading details opens the camera, which fails if another client holds it; the flags then
    // stay false.
    try
    {
      // Open the camera
      camera = Camera.open(cameraInfo.index);
      if(camera != null)
      {
        if(debug) Log.d("HptVideoCamera", String.format("Opened camera # %d", camIndex));

        // Prevent changes while reading the parameters
        camera.lock();

        // Get the camera's parameters
        Camera.Parameters params = camera.getParameters();
        if(params != null)
        {
          if(debug) Log.d("HptVideoCamera", String.format("Got params for camera # %d", camIndex));

          // Get the list of camera's supported video resolutions
          List<Camera.Size> resolutions = params.getSupportedVideoSizes();
          // Fall back to preview sizes when the video size list is null.
          if(resolutions == null)
          {
            // But if not supported, then the camera may not have a video mode. Use non-video resolutions instead.
            resolutions = params.getSupportedPreviewSizes();
          }

          if(resolutions != null)
          {
            if(debug) Log.d("HptVideoCamera", String.format("Got sizes for camera # %d", camIndex));

            // Check the resolutions
            int count = resolutions.size();
            // Flags test only the height, so one size can set several, e.g. 1920x1080 sets 1080p,
            // 720p and 480p. 4K also needs API 21 or higher and a 2160p camcorder profile for this
            // camera.
            for(int i = 0; i < count; i++)
            {
              // Get this resolutions's info
              Camera.Size res = resolutions.get(i);

              if(debug) Log.d("HptVideoCamera", String.format("Camera %d, Size %d: %d x %d", camIndex, i, res.width, res.height));

              // 4K: 2160 lines
              if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (res.height >= 2160) && CamcorderProfile.hasProfile(camIndex, CamcorderProfile.QUALITY_2160P)) cameraInfo.has4k = true;

              // 1080p: 1920x1080
              if(res.height >= 1080) cameraInfo.has1080p = true;

              // 720p: 1280x720
              if(res.height >= 720) cameraInfo.has720p = true;

              // 480p: 640x480
              if(res.height >= 480) cameraInfo.has480p = true;
            }
          }

          // Check if camera supports special focus modes, e.g. locked at infinity
          List<String> focusModes = params.getSupportedFocusModes();
          if(focusModes != null)
          {
            if(debug) Log.d("HptVideoCamera", String.format("Got focus modes for camera # %d", camIndex));

            boolean hasInf = focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY);
            boolean hasFix = focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED);

            if(debug)
            {
              for(String mode : focusModes)
              {
                Log.d("HptVideoCamera", String.format("Camera %d, Focus Mode: ", camIndex) + mode);
              }
            }
          }

          // Check if camera supports video stabilization
          cameraInfo.stabilizationSupported = params.isVideoStabilizationSupported();

          if(debug) Log.d("HptVideoCamera", String.format("Camera %d, Stabilization: %b", camIndex, cameraInfo.stabilizationSupported));
        }

        // Release the camera so it can be used by other apps
        camera.release();

        if(debug) Log.d("HptVideoCamera", String.format("Got full info for camera # %d", camIndex));
      }
    }
    catch(Exception ex)
    {
      Log.e("HptVideoCamera", "Exception when getting camera's full details: " + ex.toString());
      ex.printStackTrace();

      // Release the camera so it can be used by other apps
      if(camera != null)
      {
        try
        {
          camera.release();
        }
        catch(Exception releaseEx)
        {
          Log.e("HptVideoCamera", "Exception when releasing camera: " + releaseEx.toString());
        }
      }
    }

    return(cameraInfo);
  }

  // Release the camera
  public void releaseCamera()
  {
    // Cleared first, so -1 always means no camera is held, even if release throws.
    cameraId = -1;

    if(camera != null)
    {
      try
      {
        // Relock to take the camera back from MediaRecorder before release, since openCamera
        // leaves it unlocked.
        camera.lock();
        camera.release();
      }
      catch(Exception ex)
      {
        Log.e("HptVideoCamera", "Exception when stopping Camera instance: " + ex.toString());
        ex.printStackTrace();
      }
      camera = null;
    }
  }

  // Open the camera for video recording
  public boolean openCamera(int preferredCameraId)
  {
    // If we still have a camera, stop it first
    releaseCamera();

    try
    {
      // Set before opening so the id matches the camera that was asked for.
      cameraId = preferredCameraId;

      // Open the preferred camera if specified
      if(preferredCameraId >= 0)
      {
        // Open desired camera
        camera = Camera.open(preferredCameraId);
      }
      else
      {
        camera = null;
      }

      // If we do not have a camera...
      if(camera == null)
      {
        // Open the default camera
        Log.w("HptVideoCamera", "Desired camera not found; using default");
        // Camera.open() with no id opens the first back-facing camera, or returns null if there is
        // none. The id is then taken to be the index of the first back-facing camera.
        camera = Camera.open();
        cameraId = 0;
        for(int i = Camera.getNumberOfCameras() - 1; i >= 0; i--)
        {
          Camera.CameraInfo info = new Camera.CameraInfo();
          Camera.getCameraInfo(i, info);
          if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) cameraId = i;
        }
        if(camera == null)
        {
          Log.w("HptVideoCamera", "Default camera not found!");
          cameraId = -1;
        }
      }

      // Allow access to the camera so MediaRecorder can use it
      if(camera != null) camera.unlock();
    }
    catch(Exception ex)
    {
      Log.e("HptVideoCamera", "Exception when setting up Camera instance: " + ex.toString());
      ex.printStackTrace();
      // Leaves camera null and cameraId -1 after a failure.
      releaseCamera();
      return(false);
    }

    // True even when no camera could be opened, so callers must also check that camera is not
    // null.
    return(true);
  }

  // On object destruction...
  @Override
  protected void finalize() throws Throwable
  {
    // Runs only when the object is collected, so it is a late release and not a substitute for
    // calling releaseCamera.
    releaseCamera();
    super.finalize();
  }
}
