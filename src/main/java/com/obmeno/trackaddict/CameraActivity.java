/*
 * Shows a camera preview screen with a level indicator. On resume it checks camera permission,
 * then starts the preview on the SurfaceView's holder when a video camera is selected, or shows a
 * logo otherwise. SurfaceHolder callbacks keep the current holder in surfaceHolder, pass it to the
 * application, and fit the preview container to 16:9 once it has been measured. In landscape with
 * a camera selected, updateInfoText starts a 100 ms timer. Each tick goes through
 * scheduleLevelDraw to drawLevelIndicator, which renders a bitmap from the application's last
 * accelerometer readings on a new thread and posts it back to the UI thread. The timer is
 * cancelled on pause and before any new one is created, so at most one runs.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class CameraActivity extends Activity implements SurfaceHolder.Callback
{
  private TextView infoText;
  private NavBarController navBar;
  private ImageView logoImage;
  private RelativeLayout previewLayout;
  private RelativeLayout cameraPreviewLayout;
  private ImageView levelImage;
  private SurfaceView cameraSurface;
  /**
   * Holder of the preview surface while it exists; it is null before surfaceCreated and after
   * surfaceDestroyed, so a preview started in onResume can receive null until the surface
   * callbacks supply the holder.
   */
  private SurfaceHolder surfaceHolder = null;

  /**
   * Set once the camera permission request has been made, and kept in the saved instance state so
   * a recreated activity does not ask again.
   */
  private boolean permissionsRequested = false;
  /**
   * Makes fitPreviewToAspect apply the 16:9 fit only once per resume; onResume clears it.
   */
  private boolean layoutDone = false;
  private Timer refreshTimer = null;
  /**
   * Smoothed roll and pitch in degrees, carried from one draw to the next and reset to zero on
   * resume.
   */
  private float smoothedRoll = 0.0f;
  private float smoothedPitch = 0.0f;

  // Fetches the application context as OurApp; the reference is not kept
  private void cacheAppContext()
  {
    OurApp oa = (OurApp) getApplicationContext();
  }

  // Fit the RelativeLayout that displays the video inside its container at a
  // 16:9 aspect ratio, once the container has been measured
  private void fitPreviewToAspect()
  {
    if(layoutDone)
      return;

    int boxWidth = previewLayout.getWidth();
    int boxHeight = previewLayout.getHeight();
    // Returns while the container still has zero size, leaving layoutDone false so a later surface
    // callback can retry.
    if((boxWidth == 0) || (boxHeight == 0))
      return;

    layoutDone = true;
    float aspect = (16.0f / 9.0f);
    AppUtils.fitToAspect(cameraPreviewLayout, aspect, boxWidth, boxHeight);
  }

  // Update the camera preview state based on the selected camera and video rate
  public void updateCameraVisibility()
  {
    OurApp oa = ((OurApp) getApplicationContext());

    // Make sure the current selections are valid
    oa.validateNbpConfig();

    updateInfoText();

    // Stops any running preview before deciding whether to restart it with the new selection.
    oa.stopCameraPreview2();
    int ocIndex = oa.videoCameraIndex;
    // A negative index means no video camera is selected, so the logo replaces the surface.
    if(ocIndex >= 0)
    {
      oa.updateVideoRates();
      cameraSurface.setVisibility(View.VISIBLE);
      oa.startCameraPreview(surfaceHolder);
      logoImage.setVisibility(View.INVISIBLE);
    }
    else
    {
      logoImage.setVisibility(View.VISIBLE);
      cameraSurface.setVisibility(View.INVISIBLE);
    }
  }

  // Update the info text message based on the current selections
  public void updateInfoText()
  {
    OurApp oa = ((OurApp) getApplicationContext());

    // Cancels any existing timer first so recomputing the text never leaves two timers firing.
    if(refreshTimer != null)
    {
      refreshTimer.cancel();
      refreshTimer = null;
    }

    String msg = null;
    int msgColor = getResources().getColor(R.color.hpt_blue);

    int ocIndex = oa.videoCameraIndex;
    if(ocIndex < 0)
    {
      levelImage.setVisibility(View.INVISIBLE);
    }
    else
    {
      // With a camera selected, the level only runs in landscape; in portrait a red rotate prompt
      // is shown instead.
      int orient = getResources().getConfiguration().orientation;
      if(orient != Configuration.ORIENTATION_LANDSCAPE)
      {
        msg = "ROTATE TO HORIZONTAL ORIENTATION";
        msgColor = Color.RED;
        levelImage.setVisibility(View.INVISIBLE);
      }
      else
      {
        // First fires after 100 ms, then every 100 ms on the timer's own thread, which is why
        // scheduleLevelDraw hands the work to the UI thread.
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask()
        {
          @Override
          public void run()
          {
            scheduleLevelDraw();
          }
        }, 100, 100);
      }
    }
    // msg stays null in landscape and when no camera is selected, which hides the text entirely.
    if(msg != null)
    {
      infoText.setText(msg);
      infoText.setTextColor(msgColor);
      infoText.setVisibility(View.VISIBLE);
    }
    else
      infoText.setVisibility(View.GONE);
  }

  // Indicate that the level image should be redrawn. The refresh timer calls
  // this once every 100ms
  public void scheduleLevelDraw()
  {
    // Reads the view size on the UI thread, then starts a fresh thread per tick for the drawing,
    // so the UI thread only measures the view and later sets the drawable.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        final int levelWidth = levelImage.getWidth();
        final int levelHeight = levelImage.getHeight();
        // Skips the tick until the level view has been laid out.
        if((levelWidth == 0) || (levelHeight == 0))
          return;

        // Draw on a background thread
        new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            drawLevelIndicator(levelWidth, levelHeight);
          }
        }).start();
      }
    });
  }

  // Update the level image - this is throttled to 10 FPS
  public void drawLevelIndicator(int lWidth, int lHeight)
  {
    OurApp oa = ((OurApp) getApplicationContext());

    if((lWidth == 0) || (lHeight == 0))
      return;

    int ocIndex = oa.videoCameraIndex;
    if(ocIndex < 0)
      return;

    // Constrain the drawable area to 2:1
    int divider = 2;
    // Crops the area to at most 2:1 width to height: a 900x300 view becomes 600x300, and a 600x400
    // view becomes 600x300.
    if(lWidth > (lHeight * divider))
      lWidth = lHeight * divider;
    else if(lHeight > (lWidth / divider))
      lHeight = lWidth / divider;

    Bitmap levelBitmap = Bitmap.createBitmap(lWidth, lHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(levelBitmap);
    canvas.drawColor(0); // Clear background
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);

    float centerX = ((float) lWidth / 2);
    float centerY = ((float) lHeight / 2);
    // Length of the roll lines beyond the 42-pixel tick length, stopping 33 pixels short of the
    // half width; for a 600-pixel-wide bitmap this is 300 - 75 = 225.
    float dropHeight = centerX - 42 - 33;

    final float TRI_SIZE = 59.40594f;

    // Tilt
    float y = oa.lastAccelY;
    // Negates the reading when the display is rotated 180 or 270 degrees so the roll direction
    // follows the screen.
    int dispRot = (this.getWindowManager().getDefaultDisplay().getRotation());
    if((dispRot == Surface.ROTATION_180) || (dispRot == Surface.ROTATION_270))
      y = -y;
    // Clamps to [-1, 1] so atan gives at most 45 degrees either way; for example, y = 0.1 gives
    // about 5.7 degrees.
    if(y < -1.0f)
      y = -1.0f;
    else if(y > 1.0f)
      y = 1.0f;
    float roll = (float) Math.toDegrees(Math.atan(y));

    // Throttle the movement to eliminate some of the noise
    float constrainedRoll = (roll * 0.25f) + (smoothedRoll * 0.75f);
    smoothedRoll = constrainedRoll;

    // Setup the level square color and width based on our angle
    float absSmoothed = Math.abs(constrainedRoll);
    int levelColor;
    float levelLineWidth;
    // Below 2.5 degrees the square is green and thicker, below 5 degrees it is yellow, and
    // otherwise it is red.
    if(absSmoothed < 2.5f)
    {
      levelColor = Color.GREEN;
      levelLineWidth = 7;
    }
    else if(absSmoothed < 5.0f)
    {
      levelColor = Color.YELLOW;
      levelLineWidth = 5;
    }
    else
    {
      levelColor = Color.RED;
      levelLineWidth = 5;
    }

    // Pitch
    float x = oa.lastAccelZ;
    if(x < -1.0f)
      x = -1.0f;
    else if(x > 1.0f)
      x = 1.0f;
    float pitch = (float) Math.toDegrees(Math.atan(x));

    // Throttle the movement to eliminate some of the noise
    float constrainedPitch = (pitch * 0.25f) + (smoothedPitch * 0.75f);
    smoothedPitch = constrainedPitch;

    // Draw center alignment area
    final int HAIR_LINE_WIDTH = 26;
    final int RETICLE_LINE_WIDTH = HAIR_LINE_WIDTH / 2;
    float outerRadius = centerX - 4;
    float innerRadius = outerRadius - HAIR_LINE_WIDTH;
    // Color.TRANSPARENT is zero, so this gives black at alpha 0x60, a translucent ring.
    paint.setColor(Color.TRANSPARENT + 0x60000000);
    paint.setStrokeWidth(HAIR_LINE_WIDTH);
    // A stroke is centred on its radius, so a 26-wide stroke at innerRadius + 13 fills exactly the
    // band between innerRadius and outerRadius.
    canvas.drawCircle(centerX, centerY, innerRadius + RETICLE_LINE_WIDTH, paint);

    // Draw reticle
    paint.setColor(Color.BLACK);
    paint.setStrokeWidth(8);
    float leftStart = centerX - innerRadius;
    float leftEnd = centerX - outerRadius;
    canvas.drawLine(leftStart, centerY, leftEnd, centerY, paint);
    float rightStart = centerX + innerRadius;
    float rightEnd = centerX + outerRadius;
    canvas.drawLine(rightStart, centerY, rightEnd, centerY, paint);
    paint.setColor(Color.WHITE);
    paint.setStrokeWidth(Math.round(RETICLE_LINE_WIDTH / 6.5f));
    canvas.drawLine(leftStart, centerY, leftEnd, centerY, paint);
    canvas.drawLine(rightStart, centerY, rightEnd, centerY, paint);

    // Draw pitch line
    double pitchRad = Math.toRadians(constrainedPitch);
    // Places the right segment along the ray at the pitch angle from the centre and the left one
    // as its mirror, both spanning the inner-to-outer band; positive pitch moves both ends
    // downward on screen.
    float y1 = centerY + ((float) Math.sin(pitchRad) * innerRadius);
    float y2 = centerY + ((float) Math.sin(pitchRad) * outerRadius);
    float x1 = innerRadius * (float) Math.cos(pitchRad);
    float x2 = outerRadius * (float) Math.cos(pitchRad);
    paint.setColor(Color.BLACK);
    paint.setStrokeWidth(8);
    canvas.drawLine(centerX - x1, y1, centerX - x2, y2, paint);
    canvas.drawLine(centerX + x1, y1, centerX + x2, y2, paint);
    paint.setColor(0xff00d0ff);
    paint.setStrokeWidth(4);
    canvas.drawLine(centerX - x1, y1, centerX - x2, y2, paint);
    canvas.drawLine(centerX + x1, y1, centerX + x2, y2, paint);

    // Draw roll indicator
    paint.setColor(Color.WHITE);
    paint.setStrokeWidth(3);
    final int TICK_LINE_LENGTH = 42;
    // The two roll lines lie on opposite rays, at roll - 180 and at roll degrees, running from 42
    // pixels out to 42 + dropHeight, so together they form a line through the centre with a gap
    // that turns with the smoothed roll.
    double rollRad = Math.toRadians(constrainedRoll - 180);
    float lx1 = centerX + ((float) Math.cos(rollRad) * TICK_LINE_LENGTH);
    float ly1 = centerY + ((float) Math.sin(rollRad) * TICK_LINE_LENGTH);
    float lx2 = centerX + ((float) Math.cos(rollRad) * (TICK_LINE_LENGTH + dropHeight));
    float ly2 = centerY + ((float) Math.sin(rollRad) * (TICK_LINE_LENGTH + dropHeight));
    canvas.drawLine(lx1, ly1, lx2, ly2, paint);
    rollRad = Math.toRadians(constrainedRoll);
    lx1 = centerX + ((float) Math.cos(rollRad) * TICK_LINE_LENGTH);
    ly1 = centerY + ((float) Math.sin(rollRad) * TICK_LINE_LENGTH);
    lx2 = centerX + ((float) Math.cos(rollRad) * (TICK_LINE_LENGTH + dropHeight));
    ly2 = centerY + ((float) Math.sin(rollRad) * (TICK_LINE_LENGTH + dropHeight));
    canvas.drawLine(lx1, ly1, lx2, ly2, paint);

    // Draw tick points
    final int TICK_POINT_COUNT = 4;
    float[] tickX = new float[TICK_POINT_COUNT];
    float[] tickY = new float[TICK_POINT_COUNT];
    // Corners of a square at 45, 135, 225 and 315 degrees plus the roll, each TRI_SIZE from the
    // centre, so the square rotates with the roll.
    for(int i=0;i<TICK_POINT_COUNT;i++)
    {
      tickX[i] = centerX + ((float) Math.cos(Math.toRadians((i * 90) + 45 + constrainedRoll)) * TRI_SIZE);
      tickY[i] = centerY + ((float) Math.sin(Math.toRadians((i * 90) + 45 + constrainedRoll)) * TRI_SIZE);
    }

    // Connect the tick points into a square colored by the current angle
    paint.setColor(levelColor);
    paint.setStrokeWidth(levelLineWidth);
    // Starting from the last corner closes the square, because the first line joins corner 3 to
    // corner 0.
    float prevX = tickX[TICK_POINT_COUNT - 1];
    float prevY = tickY[TICK_POINT_COUNT - 1];
    for(int i=0;i<TICK_POINT_COUNT;i++)
    {
      canvas.drawLine(tickX[i], tickY[i], prevX, prevY, paint);
      prevX = tickX[i];
      prevY = tickY[i];
    }

    final Bitmap finalBitmap = levelBitmap;
    // The finished bitmap is set on the UI thread, and this also makes the level visible again
    // after onResume hid it.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        levelImage.setImageDrawable(new BitmapDrawable(getResources(), finalBitmap));
        levelImage.setVisibility(View.VISIBLE);
      }
    });
  }

  // Return to the settings activity
  @Override
  public void onBackPressed()
  {
    navBar.selectTab(SettingsActivity.class);
  }

  // Things to do when the activity is created
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_camera);

    // Restores the permission flag so recreating the activity does not prompt again.
    if(savedInstanceState != null)
    {
      permissionsRequested = savedInstanceState.getBoolean("PermissionsRequested");
    }

    navBar = new NavBarController(this, (LinearLayout) findViewById(R.id.layout_navbar));
    infoText = (TextView) findViewById(R.id.text_info);
    levelImage = (ImageView) findViewById(R.id.image_level);
    previewLayout = (RelativeLayout) findViewById(R.id.layout_preview);
    logoImage = (ImageView) findViewById(R.id.image_logo);
    cameraPreviewLayout = (RelativeLayout) findViewById(R.id.layout_camera_preview);
    cameraSurface = (SurfaceView) findViewById(R.id.surface_camera_preview);
    surfaceHolder = null;
    // Registers for surface callbacks; surfaceHolder stays null until surfaceCreated runs.
    cameraSurface.getHolder().addCallback(this);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    cacheAppContext();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  // Things to do when the activity is paused
  @Override
  protected void onPause()
  {
    // Shut down the camera preview
    ((OurApp) getApplicationContext()).stopCameraPreview2();

    navBar.pauseRefresh();

    // The timer is cancelled here as well, since updateInfoText creates a new one on resume.
    if(refreshTimer != null)
    {
      refreshTimer.cancel();
      refreshTimer = null;
    }

    super.onPause();
  }

  // Things to do when the activity is resumed
  @Override
  protected void onResume()
  {
    super.onResume();

    OurApp oa = (OurApp) getApplicationContext();
    oa.attachContext(this);

    oa.applyServiceFlags(253);
    // Hides the level and resets smoothing so the first drawing after a pause does not start from
    // old angles.
    levelImage.setVisibility(View.INVISIBLE);
    smoothedRoll = 0.0f;
    smoothedPitch = 0.0f;

    // Resume navbar refresh
    navBar.resumeRefresh();

    oa.startRecordingWithVideo(false);

    // Without camera permission, clear the selected video camera and request the permission once
    if(!OurApp.hasCameraPermissions(this, true))
    {
      oa.videoCameraIndex = -1;
      if(!permissionsRequested)
      {
        permissionsRequested = true;
        OurApp.requestPermissions(this, false, true, false);
      }
    }

    oa.updateVideoRates();

    // Update the info text
    updateInfoText();

    // Update the camera preview
    layoutDone = false;
    if(oa.videoCameraIndex >= 0)
    {
      cameraSurface.setVisibility(View.VISIBLE);
      oa.startCameraPreview(surfaceHolder);
      logoImage.setVisibility(View.INVISIBLE);
    }
    else
    {
      logoImage.setVisibility(View.VISIBLE);
      cameraSurface.setVisibility(View.INVISIBLE);
    }
  }

  // Things to do when the instance is saved
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // Saved so the one-time permission request survives recreation of the activity.
    savedInstanceState.putBoolean("PermissionsRequested", permissionsRequested);
    super.onSaveInstanceState(savedInstanceState);
  }

  // Handle SurfaceView callbacks
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    // Stores the new holder and gives it to the application only when a camera is selected, then
    // tries the 16:9 fit now that the layout may have sizes.
    surfaceHolder = holder;
    OurApp oa = ((OurApp) getApplicationContext());
    if(oa.videoCameraIndex >= 0)
      oa.setCameraPreview2(surfaceHolder);
    fitPreviewToAspect();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
    surfaceHolder = holder;
    OurApp oa = ((OurApp) getApplicationContext());
    if(oa.videoCameraIndex >= 0)
      oa.setCameraPreview2(surfaceHolder);
    fitPreviewToAspect();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // Clears the holder both here and in the application, whatever the camera selection.
    surfaceHolder = null;
    ((OurApp) getApplicationContext()).setCameraPreview2(null);
  }
}
