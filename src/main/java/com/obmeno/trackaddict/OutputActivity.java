/*
 * Lets the user preview one video frame with a data overlay, choose which overlay elements appear,
 * and then either open playback or render an MP4 file. Each overlay option setter writes to the
 * shared RRDV.LayoutOptions, saves the choice in the "Prefs" SharedPreferences file and recolours
 * its label white (on) or gray (off); dialogs and tap toggles call these setters and then
 * refreshPreview. onResume starts the native frame threads, a video-frame thread and a
 * PreviewRenderer thread. onPause interrupts every worker thread, cancels any export, waits for
 * them against one three-second deadline, and ends the native threads. The preview size is fixed
 * once by a global layout listener, and both preview threads poll for it before they draw.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import app.hpt.BitmapUtils;
import app.hpt.StorageUtils;

import core.Core;
import core.RRDV;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The package-visible fields (previewTime, previewRunning, videoThread, previewWidth,
 * previewHeight, frameLock, layoutOptions, overlayPreview, workingProgress) are read directly by
 * the nested PreviewRenderer and PreviewPoster, which run on other threads.
 */
public class OutputActivity extends Activity
{
    /**
     * Its label shows the current data layout name; setLayoutStyle rewrites it each time the style
     * is applied.
     */
    private Button layoutButton;
    /**
     * Both flags are set in onCreate from the maximum heap size: lowMemory below 350 MiB and
     * veryLowMemory below 100 MiB. setLayoutStyle and onCreate use them to limit the layout styles
     * allowed.
     */
    private boolean lowMemory = false;
    private boolean veryLowMemory = false;
    /**
     * Index 0 to 3 into Low, Medium, Normal and Max. It is stored as "PlayQuality" and passed to
     * PlayerActivity; it does not affect the overlay preview.
     */
    private int quality = 2;

    /**
     * Read from the intent or saved state. It decides whether the play button renders a video here
     * or launches PlayerActivity.
     */
    private boolean exportMode = false;
    private String filePath = null;
    private String videoFilePath = null;
    /**
     * Text shown in rangeText; when it is null, rangeText stays invisible.
     */
    private String lapRange = null;
    /**
     * startTime and endTime are passed unchanged to PlayerActivity and VideoDataExporter; this
     * class never changes them after onCreate.
     */
    private double startTime = 0;
    private double endTime = 0;
    /**
     * Seconds into the video: startVideoPreview multiplies it by 1E06 to get the frame, and
     * PreviewRenderer passes it to RRDV.overlayGetBitmap.
     */
    double previewTime = 0;
    /**
     * Only restored in onCreate and saved in onSaveInstanceState; nothing else in this class reads
     * it.
     */
    private double freezeOverlayTime = 0;
    /**
     * Created in onCreate. It stays null until then, so every setter and dialog depends on
     * onCreate having run.
     */
    RRDV.LayoutOptions layoutOptions = null;
    /**
     * Not stored in Prefs, unlike the overlay options; it comes only from the intent or saved
     * state and is forwarded to PlayerActivity.
     */
    private boolean flipVideo = false;
    /**
     * refreshPreview starts a new PreviewRenderer only when this thread is null or has finished;
     * onPause interrupts it, waits for it and then nulls it.
     */
    private Thread previewThread = null;
    /**
     * Set true by refreshPreview and false by onPause. Both preview threads and PreviewPoster poll
     * it so that work started before a pause is dropped.
     */
    boolean previewRunning = false;
    /**
     * Holds only the most recent frame thread. PreviewRenderer waits on it before building the
     * overlay, and onPause interrupts and joins it.
     */
    Thread videoThread = null;
    /**
     * Zero until the first global layout pass. After that they hold the 16:9 box computed there,
     * and both preview threads wait for them to become positive.
     */
    int previewWidth = 0;
    int previewHeight = 0;
    /**
     * The global layout listener fires on every layout pass; this flag limits the size calculation
     * to the first pass, even when that pass measured zero.
     */
    private boolean layoutDone = false;
    /**
     * Fair lock, so waiting threads get it in arrival order. Each PreviewRenderer.run holds it
     * while it renders, and each PreviewPoster holds it while it swaps the overlay image, so two
     * renders never overlap.
     */
    ReentrantLock frameLock = new ReentrantLock(true);

    private TextView rangeText;
    private TextView resolutionText;

    private RelativeLayout exportLayout;
    private RelativeLayout lapLayout;
    private TextView lapText;
    private RelativeLayout mapLayout;
    private TextView mapText;
    private RelativeLayout speedLayout;
    private TextView speedText;
    private RelativeLayout rollPitchLayout;
    private TextView rollPitchText;
    private RelativeLayout boostLayout;
    private TextView boostText;
    private RelativeLayout logoLayout;
    private TextView logoText;
    private RelativeLayout flipVideoLayout;
    private TextView flipVideoText;
    private RelativeLayout coordLayout;
    private TextView coordText;
    private RelativeLayout gForceLayout;
    private TextView gForceText;
    private RelativeLayout rpmLayout;
    private TextView rpmText;
    private RelativeLayout throttleLayout;
    private TextView throttleText;
    private RelativeLayout gearLayout;
    private TextView gearText;

    private Button playButton;
    private Button qualityButton;
    private Button settingsButton;
    ProgressBar workingProgress;
    private ProgressBar renderProgress;
    private TextView renderText;
    private ImageView videoPreview;
    ImageView overlayPreview;

    private RelativeLayout renderingControls;
    private LinearLayout topControlsExpanded;

    /**
     * Non-null while an export is set up or running. The play button uses it to choose between
     * start and cancel, the progress thread stops when it becomes null, and the worker thread and
     * onPause clear it.
     */
    private VideoDataExporter exportTask = null;
    private Thread exportWorkerThread = null;
    private Thread exportProgressThread = null;

    /**
     * Recolours the logo label from layoutOptions.logo after storing it as "LogoMode"; onCreate
     * keeps this label invisible, so its tap handler never acts.
     */
    private void setLogoMode(boolean showLogo)
    {
        layoutOptions.logo = true;

        // commit() writes synchronously, so the value is already in "Prefs" when onCreate next
        // reads it. Every setter below saves its value the same way.
        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putBoolean("LogoMode", layoutOptions.logo);
            editor.commit();
        }

        logoText.setTextColor(getResources().getColor(layoutOptions.logo ? R.color.white : R.color.gray));
    }

    /**
     * Mode indices follow showMapDialog: 0 no map, 1 map, 2 map with rotation.
     */
    private void setMapMode(int mode)
    {
        layoutOptions.mapMode = mode;

        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putInt("MapMode", layoutOptions.mapMode);
            editor.commit();
        }

        // Only mode 2, "Show Map & Rotate", adds the "(R)" marker. Any mode above 0 turns the
        // label white.
        if (layoutOptions.mapMode == 2)
            mapText.setText("MAP (R)");
        else
            mapText.setText("MAP");
        mapText.setTextColor(getResources().getColor(layoutOptions.mapMode > 0 ? R.color.white : R.color.gray));
    }

    /**
     * Rebuilds the quality button text from quality, for example 1 gives "QUALITY: MEDIUM".
     */
    private void updateQualityLabel()
    {
        String s = "";

        // Cases match the item order in showQualityDialog. An index outside 0 to 3 leaves just
        // "QUALITY: ".
        switch (quality)
        {
            case 0:
                s = "Low";
                break;
            case 1:
                s = "Medium";
                break;
            case 2:
                s = "Normal";
                break;
            case 3:
                s = "Max";
                break;
            default:
                s = "";
                break;
        }

        s = "QUALITY: " + s.toUpperCase(Locale.US);
        qualityButton.setText(s);
    }

    /**
     * One control drives both roll and pitch, so they are always saved together. The label colour
     * follows roll alone.
     */
    private void setRollPitchMode(boolean showRollPitch)
    {
        layoutOptions.roll = showRollPitch;
        layoutOptions.pitch = showRollPitch;

        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putBoolean("RollMode", layoutOptions.roll);
            editor.putBoolean("PitchMode", layoutOptions.pitch);
            editor.commit();
        }

        rollPitchText.setTextColor(getResources().getColor(layoutOptions.roll ? R.color.white : R.color.gray));
    }

    /**
     * Mode indices follow showRpmDialog: 0 shows no tach, and 1 to 6 pick a redline from 6000 to
     * 8500 in 500 RPM steps.
     */
    private void setRpmMode(int mode)
    {
        layoutOptions.rpmMode = mode;

        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putInt("RpmMode", layoutOptions.rpmMode);
            editor.commit();
        }

        if (layoutOptions.rpmMode > 0)
        {
            String s = "";

            // Turns the mode into the redline number in the label; for example mode 4 gives "RPM
            // 7500". The default label shares case 2, so an unlisted positive mode such as 9 shows
            // "RPM 6500".
            switch (layoutOptions.rpmMode)
            {
                case 1:
                    s = "6000";
                    break;
                default:
                case 2:
                    s = "6500";
                    break;
                case 3:
                    s = "7000";
                    break;
                case 4:
                    s = "7500";
                    break;
                case 5:
                    s = "8000";
                    break;
                case 6:
                    s = "8500";
                    break;
            }

            rpmText.setText("RPM " + s);
        }
        else
            rpmText.setText("RPM");

        rpmText.setTextColor(getResources().getColor(layoutOptions.rpmMode > 0 ? R.color.white : R.color.gray));
    }

    private void setSpeedMode(int mode)
    {
        layoutOptions.speedMode = mode;

        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putInt("SpeedMode", layoutOptions.speedMode);
            editor.commit();
        }

        // Mode 2 is "OBD Speed" in showSpeedDialog and gets a marker; mode 1, GPS speed, shows the
        // plain label.
        if (layoutOptions.speedMode == 2)
            speedText.setText("SPEED (OBD)");
        else
            speedText.setText("SPEED");
        speedText.setTextColor(getResources().getColor(layoutOptions.speedMode > 0 ? R.color.white : R.color.gray));
    }

    private void setThrottleMode(int mode)
    {
        layoutOptions.throttleMode = mode;

        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putInt("ThrottleMode", layoutOptions.throttleMode);
            editor.commit();
        }

        // In landscape the label uses the shorter "THROT" text. The label is chosen when the
        // setter runs, so onCreate picks it again for each orientation.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            if (layoutOptions.throttleMode == 2)
                throttleText.setText("THROT (AUTO)");
            else
                throttleText.setText("THROT");
        }
        else
        {
            if (layoutOptions.throttleMode == 2)
                throttleText.setText("THROTTLE (AUTO)");
            else
                throttleText.setText("THROTTLE");
        }
        throttleText.setTextColor(getResources().getColor(layoutOptions.throttleMode > 0 ? R.color.white : R.color.gray));
    }

    /**
     * Both choices close the dialog first. The WiFi choice hands both the data file path and the
     * video path to FileActivity; the USB choice only shows sharing information.
     */
    private void showExportDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle("Export Video & Data");
        // Passing -1 as the checked item leaves both entries unselected, so every pick is a fresh
        // action rather than a saved setting.
        builder.setSingleChoiceItems(new CharSequence[] { "Send to RaceRender (WiFi)", "Send to RaceRender (USB)" }, -1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                dialog.cancel();

                switch (item)
                {
                case 0:
                    FileActivity.startWifiTransfer(OutputActivity.this, filePath, videoFilePath);
                    break;
                case 1:
                    FileActivity.showUsbSharingInfo(OutputActivity.this, false);
                    break;
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showGForceDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select G-Force Display");

        // The current gMode is preselected, so the list order must stay in step with the label
        // cases in setGForceMode. A pick saves the mode, redraws the overlay and closes the
        // dialog.
        builder.setSingleChoiceItems(new CharSequence[] { "No G-Force", "2.0 G Standard", "2.0 G Reverse", "1.75 G Standard", "1.75 G Reverse", "1.5 G Standard", "1.5 G Reverse", "1.25 G Standard", "1.25 G Reverse" }, layoutOptions.gMode, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                setGForceMode(item);
                refreshPreview();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showGearDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select Gear Display");

        // Item index is the stored gearMode. The labels here and the suffixes in setGearMode use
        // the same order, for example index 5 is "Gear -1".
        builder.setSingleChoiceItems(new CharSequence[] { "No Gear", "Gear", "Gear +1", "Gear +2", "Gear +3", "Gear -1", "Gear -2" }, layoutOptions.gearMode, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                setGearMode(item);
                refreshPreview();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showLayoutDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select Data Layout");

        // The list is built at run time, so only developer devices are offered the five legacy
        // layouts. Each item's index is the style value, so other devices can pick only 0 or 1.
        ArrayList<String> tmp = new ArrayList<String>();
        tmp.add("No Data");
        tmp.add("Standard");
        if (OurApp.isDeveloperDevice())
        {
            tmp.add("Legacy 1");
            tmp.add("Legacy 2");
            tmp.add("Legacy 3");
            tmp.add("Legacy 4");
            tmp.add("Legacy 5");
        }

        builder.setSingleChoiceItems((CharSequence[]) tmp.toArray(new String[0]), layoutOptions.style, new DialogInterface.OnClickListener()
        {
            @SuppressWarnings("deprecation")
            public void onClick(DialogInterface dialog, int item)
            {
                // The overlay is redrawn only when setLayoutStyle reports a different stored
                // style. The dialog closes either way.
                if (setLayoutStyle(item))
                    refreshPreview();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showMapDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select Map Display");

        // Index 0 to 2 becomes mapMode directly and must match the "(R)" check in setMapMode.
        builder.setSingleChoiceItems(new CharSequence[] { "No Map", "Show Map", "Show Map & Rotate" }, layoutOptions.mapMode, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                setMapMode(item);
                refreshPreview();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showQualityDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select Quality");

        // Picking a quality saves it and updates the button label only. The overlay preview is not
        // redrawn, because quality is read just when PlayerActivity is launched.
        builder.setSingleChoiceItems(new CharSequence[] { "Low Quality", "Medium Quality", "Normal Quality", "Maximum Quality" }, quality, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                quality = item;

                SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
                if (editor != null)
                {
                    editor.putInt("PlayQuality", quality);
                    editor.commit();
                }

                updateQualityLabel();

                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showRpmDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select Tach Display");

        // The seven entries map to rpmMode 0 to 6, the same order as the redline cases in
        // setRpmMode.
        builder.setSingleChoiceItems(new CharSequence[] { "No RPM Display", "6000 RPM Redline", "6500 RPM Redline", "7000 RPM Redline", "7500 RPM Redline", "8000 RPM Redline", "8500 RPM Redline" }, layoutOptions.rpmMode, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                setRpmMode(item);
                refreshPreview();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showSpeedDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select Speed Display");

        // Index 0 to 2 becomes speedMode, where 2 is the OBD source that setSpeedMode labels.
        builder.setSingleChoiceItems(new CharSequence[] { "No Speed", "GPS Speed", "OBD Speed" }, layoutOptions.speedMode, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                setSpeedMode(item);
                refreshPreview();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    private void showThrottleDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Select Throttle Display");

        // Index 2 is the auto-range choice that setThrottleMode marks with "(AUTO)".
        builder.setSingleChoiceItems(new CharSequence[] { "No Throttle", "Throttle", "Throttle (auto range)" }, layoutOptions.throttleMode, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                setThrottleMode(item);
                refreshPreview();
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * A request made while a PreviewRenderer is still alive starts nothing new, so that render
     * finishes with the options it had already read.
     */
    private void refreshPreview()
    {
        if ((previewThread == null) || !previewThread.isAlive())
        {
            // The spinner stays visible until a PreviewPoster hides it on the UI thread.
            workingProgress.setVisibility(View.VISIBLE);
            // onPause clears this flag, so it must be set again before the new renderer checks it.
            previewRunning = true;

            previewThread = new Thread (new PreviewRenderer(this));
            previewThread.start();
        }
    }

    /**
     * Fetches one video frame at previewTime on a new thread, labels its resolution, scales it to
     * the preview box and posts it to videoPreview. Each call replaces videoThread with the new
     * thread.
     */
    private void startVideoPreview()
    {
        // The resolution text is hidden until the height of the newly fetched frame is known.
        resolutionText.setVisibility(View.INVISIBLE);

        videoThread = new Thread(new Runnable()
        {
            public void run()
            {
                Thread thisThread = Thread.currentThread();

                if (thisThread.isInterrupted())
                    return;

                try
                {
                    // A retriever is opened for each fetch and released in finally, so its
                    // resources are freed even when setDataSource or getFrameAtTime throws.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    final Bitmap bmFrame;
                    try
                    {
                        retriever.setDataSource(new File(videoFilePath).toString());
                        bmFrame = retriever.getFrameAtTime((long)(previewTime * 1E06)); // Microseconds!
                    } finally
                    {
                        retriever.release();
                    }

                    if (thisThread.isInterrupted())
                        return;

                    // Labels the frame by height, checking the largest class first. For example
                    // 2160 gives "4K (2160p)", 1520 gives "2.7K (1520p)", and 1080 falls through
                    // to "1080p".
                    final int h = bmFrame.getHeight();
                    String s = "";
                    if (h >= 4320)
                        s = String.format(Locale.US, "8K (%dp)", h);
                    else if (h >= 3072)
                        s = String.format(Locale.US, "6K (%dp)", h);
                    else if (h >= 2160)
                        s = String.format(Locale.US, "4K (%dp)", h);
                    else if (h >= 1620)
                        s = String.format(Locale.US, "3K (%dp)", h);
                    else if (h >= 1520)
                        s = String.format(Locale.US, "2.7K (%dp)", h);
                    else if (h >= 1440)
                        s = String.format(Locale.US, "2.5K (%dp)", h);
                    else
                        s = String.format(Locale.US, "%dp", h);

                    final String resolution = s;

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            resolutionText.setText(resolution);
                            resolutionText.setVisibility(View.VISIBLE);
                        }
                    });

                    // Waits up to three seconds in 100 ms steps for the layout listener to set the
                    // preview size, and stops early when paused or interrupted.
                    double waitTimeout = Core.timeGetSeconds() + 3;

                    while ((((previewWidth <= 0) || (previewHeight <= 0)) && (Core.timeGetSeconds() < waitTimeout)) && previewRunning && !thisThread.isInterrupted())
                    {
                        try { Thread.sleep(100); } catch (Exception ignored) {}
                    }

                    Bitmap bmScaledFrame = bmFrame;

                    // Scales down only when the frame is larger than the preview in both
                    // dimensions and the preview size is known. For example a 1920x1080 frame
                    // becomes 1280x720 for that preview box; a 640x480 frame is kept as is and
                    // stretched by FIT_XY.
                    if ((previewWidth < bmFrame.getWidth()) && (previewHeight < bmFrame.getHeight()) && (previewWidth > 0) && (previewHeight > 0))
                        bmScaledFrame = Bitmap.createScaledBitmap(bmFrame, previewWidth, previewHeight, false);

                    if (thisThread.isInterrupted())
                        return;

                    if (bmScaledFrame != null)
                    {
                        final Bitmap frame = bmScaledFrame;

                        // The view and bitmap are captured in fields when the runnable is created.
                        // flipVideo is read only when the UI thread runs it, so it uses the flip
                        // setting current at that moment.
                        final Runnable runnable = new Runnable() {
                            private ImageView iv = videoPreview;
                            private Bitmap bitmap = frame;

                            @Override
                            public void run() {
                                // Skips touching the view when the activity is finishing, because
                                // the frame may arrive after the user has left.
                                if (!OutputActivity.this.isFinishing()) {
                                    if ((iv != null) && (bitmap != null)) {
                                        iv.setRotation(flipVideo ? 180 : 0);
                                        iv.setImageBitmap(bitmap);
                                        iv.setScaleType(ImageView.ScaleType.FIT_XY); // same as "fitXY" attribute in XML
                                    }
                                }
                            }
                        };

                        runOnUiThread(runnable);
                    }
                } catch (Exception e)
                {
                    // Any failure while fetching, measuring or scaling is only logged, and the
                    // previous preview image stays in place.
                    Log.e("TrackAddict", "Exception when creating video preview: " + e.getMessage());
                }
            }
        });

        videoThread.start();
    }

    /**
     * Runs only when the app's videoOverlayEnabled flag is set. It creates the exporter, shows the
     * rendering controls, keeps the screen on, and then starts a progress-polling thread and a
     * worker thread that both read exportTask.
     */
    private void startExport()
    {
        OurApp app = (OurApp)getApplicationContext();

        if (!app.videoOverlayEnabled)
            return;

        // The task is assigned before either thread starts, so both find it non-null on their
        // first read.
        exportTask = new VideoDataExporter(this, videoFilePath, "Output.mp4", 7, startTime, endTime);

        renderProgress.setProgress(0);

        // Switches the play button to CANCEL and shows the progress controls before any work
        // begins.
        setRenderingState(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep screen on (don't dim) during rendering

        exportProgressThread = new Thread(new Runnable()
        {
            public void run()
            {
                // Posts the exporter's progress to the bar every 200 ms. It ends when interrupted,
                // when the activity is finishing, or when exportTask has been cleared by the
                // worker or by onPause.
                for (;;)
                {
                    if (Thread.interrupted() || isFinishing())
                        break;

                    final VideoDataExporter task = exportTask;

                    if (task != null)
                    {
                        final int p = task.progress.get();

                        runOnUiThread(new Runnable() { public void run() { renderProgress.setProgress(p); } });

                        try { Thread.sleep(200); } catch (Exception ignored) {}
                    }
                    else
                        break;
                }
            }
        });

        exportProgressThread.start();

        exportWorkerThread = new Thread(new Runnable()
        {
            public void run()
            {
                // Works on a local copy, so onPause nulling the field mid-run does not change
                // which task this thread finishes.
                final VideoDataExporter e = exportTask;
                if (e == null) return;

                // Uses the same storage folder code and file name that were passed to the
                // exporter, so this names the file the exporter writes.
                File tempFile = new File(StorageUtils.getStoragePath(OutputActivity.this, 7), "Output.mp4");

                // Runs the whole render on this thread and returns after completion, failure or
                // cancellation; the cancelled flag tells those cases apart.
                final boolean success = e.exportVideo();

                // A cancelled run shows no message; its partial file is deleted further down.
                if (!e.cancelled.get())
                {
                    if (success)
                    {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String videoTime = formatter.format(System.currentTimeMillis());
                        File videoDir = OurApp.getVideoDirectory();
                        File destFile;
                        boolean savedToGallery = false;

                        try
                        {
                            // createTempFile gives a unique name that starts with the timestamp
                            // and ends in .mp4 inside the gallery video folder. If that fails or
                            // the file cannot be written, the catch block falls back to the app
                            // storage path, or to "/" when that path is null.
                            destFile = File.createTempFile(videoTime, ".mp4", videoDir);
                            if ((destFile == null) || !destFile.canWrite())
                                throw new Exception("NULL or non-writable gallery file");
                            savedToGallery = true;
                        } catch (Exception ignored)
                        {
                            String path = StorageUtils.getStoragePath(OutputActivity.this, 2);
                            if (path == null)
                                path = "/";

                            destFile = new File(path, "Output-" + Core.timeGetDateTime() + ".mp4");
                        }

                        // A rename is tried first. If it fails, for example because the two
                        // folders are on different storage volumes, the file is copied and the
                        // temporary file deleted.
                        if (!tempFile.renameTo(destFile))
                        {
                            Log.i("TrackAddict", "Couldn't simply move video file, will have to copy it instead...");

                            // Didn't work, so let's at least copy it and delete the original...
                            StorageUtils.copyFile(tempFile, destFile);
                            tempFile.delete();
                        }

                        // The final file is passed to StorageUtils.scanMedia after the move or
                        // copy has finished.
                        StorageUtils.scanMedia(OutputActivity.this, destFile);

                        Log.i("TrackAddict", "Saved video to: " + destFile.toString());

                        String message = "Success! The video has been rendered";

                        // The message depends on savedToGallery, which is set only when the
                        // gallery file was created and is writable.
                        if (savedToGallery)
                            message += " and should now appear in your gallery.";
                        else
                            message += ", but it could not be saved to your gallery. You can find it in this app's files folder instead.";

                        AppUtils.showMessage(OutputActivity.this, message);

                        // Since we've completed successfully, flag that we shouldn't try to
                        // delete tempFile anymore since we've already renamed it...
                        tempFile = null;
                    } else
                        AppUtils.showMessage(OutputActivity.this, "Video rendering failed! Is your device out of onboard storage space?");
                }

                // If we're still aborting and tempFile wasn't otherwise used for a file
                // we just copied successfully, we need to get rid of it...
                if ((tempFile != null) && tempFile.exists())
                    tempFile.delete();

                // Runs on every path (success, failure or cancel), so the controls and the
                // screen-on flag always return to normal once the worker finishes.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        setRenderingState(false);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Restore default app behavior
                    }
                });

                // Cleared last: this stops the progress thread and makes the next play-button
                // press start a new export.
                exportTask = null;
            }
        });

        exportWorkerThread.start();
    }

    /**
     * Toggle for the boost channel, saved as "BoostMode".
     */
    private void setBoostMode(boolean boostMode)
    {
        layoutOptions.boost = boostMode;

        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putBoolean("BoostMode", layoutOptions.boost);
            editor.commit();
        }

        boostText.setTextColor(getResources().getColor(layoutOptions.boost ? R.color.white : R.color.gray));
    }

    /**
     * Each data label is shown only when the style is above 0 and the app's dataFeatures reports
     * that channel. When dataFeatures is null, haveData is false, which also keeps the f.has…
     * reads from running. INVISIBLE keeps each label's space in the layout.
     */
    private void updateVisibility()
    {
        RRDV.DataFeatures f = ((OurApp)getApplicationContext()).dataFeatures;

        // The tap handlers return early for labels that are not VISIBLE, so hidden labels also
        // ignore taps.
        boolean haveData = ((layoutOptions.style > 0) && (f != null));

        lapText.setVisibility((haveData && f.hasLaps) ? View.VISIBLE : View.INVISIBLE);
        mapText.setVisibility((haveData && f.hasGps) ? View.VISIBLE : View.INVISIBLE);
        speedText.setVisibility((haveData && f.hasGps) ? View.VISIBLE : View.INVISIBLE);
        rollPitchText.setVisibility((haveData && f.hasRoll) ? View.VISIBLE : View.INVISIBLE);
        boostText.setVisibility((haveData && f.hasBoost) ? View.VISIBLE : View.INVISIBLE);
        coordText.setVisibility((haveData && f.hasGps) ? View.VISIBLE : View.INVISIBLE);
        gForceText.setVisibility((haveData && f.hasGForce) ? View.VISIBLE : View.INVISIBLE);
        rpmText.setVisibility((haveData && f.hasRpm) ? View.VISIBLE : View.INVISIBLE);
        throttleText.setVisibility((haveData && f.hasThrottle) ? View.VISIBLE : View.INVISIBLE);
        gearText.setVisibility((haveData && f.hasGear) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Toggle for showing coordinates, saved as "CoordsMode". onCreate forces it off on low-memory
     * devices before calling this.
     */
    private void setCoordsMode(boolean coordsMode)
    {
        layoutOptions.coords = coordsMode;

        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putBoolean("CoordsMode", layoutOptions.coords);
            editor.commit();
        }

        coordText.setTextColor(getResources().getColor(layoutOptions.coords ? R.color.white : R.color.gray));
    }

    /**
     * In export mode the button shows CANCEL in red while rendering and RENDER VIDEO in green
     * otherwise. Outside export mode it always shows PLAY VIDEO.
     */
    private void updateRenderButton(boolean renderMode)
    {
        if (exportMode)
        {
            if (renderMode)
            {
                playButton.setText("CANCEL");
                playButton.setBackground(getResources().getDrawable(R.drawable.button_red));
            }
            else
            {
                playButton.setText("RENDER VIDEO");
                playButton.setBackground(getResources().getDrawable(R.drawable.button_green));
            }
        }
        else
        {
            playButton.setText("PLAY VIDEO");
            playButton.setBackground(getResources().getDrawable(R.drawable.button_green));
        }
    }

    /**
     * GONE removes the rendering controls from layout entirely, unlike the INVISIBLE data labels.
     * Entering rendering mode also asks AppUtils to free memory before the export starts.
     */
    private void setRenderingState(boolean renderMode)
    {
        renderingControls.setVisibility(renderMode ? View.VISIBLE : View.GONE);
        renderProgress.setVisibility(renderMode ? View.VISIBLE : View.GONE);
        renderText.setVisibility(renderMode ? View.VISIBLE : View.GONE);

        updateRenderButton(renderMode);

        if (renderMode)
            AppUtils.freeMemory(this);
    }

    /**
     * Updates only the field and the label colour. Callers refetch the frame through
     * startVideoPreview to apply the rotation.
     */
    private void setFlipVideo(boolean flipVideo)
    {
        this.flipVideo = flipVideo;

        flipVideoText.setTextColor(getResources().getColor(this.flipVideo ? R.color.white : R.color.gray));
    }

    private void setGForceMode(int gMode)
    {
        layoutOptions.gMode = gMode;

        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putInt("GForceMode", layoutOptions.gMode);
            editor.commit();
        }

        String s = "";

        // Labels follow the item order of showGForceDialog, for example 4 gives "1.75 G (REV)".
        // Odd indices are the standard scales and even indices above 0 are the reversed ones. The
        // default label shares case 0, so an unlisted value shows "G FORCE".
        switch (layoutOptions.gMode)
        {
            default:
            case 0:
                s = "G FORCE";
                break;
            case 1:
                s = "2.0 G";
                break;
            case 2:
                s = "2.0 G (REV)";
                break;
            case 3:
                s = "1.75 G";
                break;
            case 4:
                s = "1.75 G (REV)";
                break;
            case 5:
                s = "1.5 G";
                break;
            case 6:
                s = "1.5 G (REV)";
                break;
            case 7:
                s = "1.25 G";
                break;
            case 8:
                s = "1.25 G (REV)";
                break;
        }

        gForceText.setText(s);

        // Unlike the other setters, this tests gMode != 0 rather than > 0 for the white colour.
        gForceText.setTextColor(getResources().getColor(layoutOptions.gMode != 0 ? R.color.white : R.color.gray));
    }

    private void setGearMode(int gearMode)
    {
        layoutOptions.gearMode = gearMode;

        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putInt("GearMode", layoutOptions.gearMode);
            editor.commit();
        }

        if (layoutOptions.gearMode > 0)
        {
            String s = "";

            // Adds the offset suffix that matches showGearDialog; for example mode 3 gives "GEAR
            // +2". The default label shares case 1, so an unlisted positive mode shows plain
            // "GEAR".
            switch (layoutOptions.gearMode)
            {
                default:
                case 1:
                    s = "";
                    break;
                case 2:
                    s = " +1";
                    break;
                case 3:
                    s = " +2";
                    break;
                case 4:
                    s = " +3";
                    break;
                case 5:
                    s = " -1";
                    break;
                case 6:
                    s = " -2";
                    break;
            }

            gearText.setText("GEAR" + s);
        }
        else
            gearText.setText("GEAR");

        gearText.setTextColor(getResources().getColor(layoutOptions.gearMode > 0 ? R.color.white : R.color.gray));
    }

    /**
     * The lap tap handler only ever passes 0 or 1, but any positive value is saved as given and
     * shown as on.
     */
    private void setLapMode(int num)
    {
        layoutOptions.lapMode = num;

        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putInt("LapMode", layoutOptions.lapMode);
            editor.commit();
        }

        lapText.setTextColor(getResources().getColor(layoutOptions.lapMode > 0 ? R.color.white : R.color.gray));
    }

    /**
     *
     * @param style Layout style to apply
     * @return TRUE if the layout changed, FALSE if unchanged.
     */
    private boolean setLayoutStyle(int style)
    {
        // Applies a layout style with memory limits, saves it, relabels the button and updates
        // which data labels are visible. It returns whether the stored style differs from the
        // requested value.
        OurApp app = (OurApp) getApplicationContext();

        app.notifier.signal();

        // A negative request, for example from a bad stored value, is treated as the Standard
        // layout (1).
        if (style < 0)
            style = 1;

        // changed compares the old style with the requested style, before any memory override. For
        // example, on a low-memory device with style 1, requesting 3 returns true even though the
        // style is set back to 1.
        boolean changed = (layoutOptions.style != style);
        layoutOptions.style = style;

        // Very low memory allows only style 0 and warns on any other request. Low memory allows 0
        // or 1 and turns any other positive request into 1.
        if (veryLowMemory)
        {
            if (style > 0)
            {
                layoutOptions.style = 0; // Force-off!
                AppUtils.showMessage(this, "Sorry, data overlays require more memory than your device has made available to this app.");
            }
        }
        else if (lowMemory)
        {
            if (style > 0 && style != 1)
            {
                layoutOptions.style = 1; // Force-on!
                AppUtils.showMessage(this, "Sorry, that selection requires more memory than your device has made available to this app.");
            }
        }

        // The style is saved after the memory override, so "Prefs" never holds a style this device
        // refused.
        SharedPreferences.Editor editor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
        if (editor != null)
        {
            editor.putInt("LayoutStyle", layoutOptions.style);
            editor.commit();
        }

        String s = "";

        // Names follow the layout dialog's list. Styles past 6 show their number, for example 8
        // gives "DATA LAYOUT: 8".
        switch (layoutOptions.style)
        {
        case 0:
            s = "No Data";
            break;
        case 1:
            s = "Standard";
            break;
        case 2:
            s = "Legacy 1";
            break;
        case 3:
            s = "Legacy 2";
            break;
        case 4:
            s = "Legacy 3";
            break;
        case 5:
            s = "Legacy 4";
            break;
        case 6:
            s = "Legacy 5";
            break;
        default:
            s = String.format(Locale.US, "%d", layoutOptions.style);
            break;
        }

        s = "DATA LAYOUT: " + s.toUpperCase(Locale.US);
        layoutButton.setText(s);

        // Visibility is updated last because style 0 hides every data label.
        updateVisibility();

        return changed;
    }

    @SuppressWarnings("deprecation")
    void updateSettingsButton()
    {
        // The settings button shows the blue icon while the expanded control panel is visible.
        boolean isExpanded = (topControlsExpanded.getVisibility() == View.VISIBLE);

        settingsButton.setBackground(getResources().getDrawable(isExpanded ? R.drawable.button_info_blue : R.drawable.button_info));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_output);

        // The saved state is used in preference to the intent extras, so a recreated activity
        // keeps its own values. Each read falls back to the field's current default when its key
        // is missing.
        Bundle bundle = savedInstanceState;

        if (bundle == null)
            bundle = getIntent().getExtras();

        if (bundle != null)
        {
            exportMode = bundle.getBoolean("ExportMode", exportMode);
            filePath = bundle.getString("FilePath", filePath);
            videoFilePath = bundle.getString("VideoFilePath", videoFilePath);
            lapRange = bundle.getString("SelectLapRange", lapRange);
            startTime = bundle.getDouble("StartTime", startTime);
            endTime = bundle.getDouble("EndTime", endTime);
            previewTime = bundle.getDouble("PreviewTime", previewTime);
            freezeOverlayTime = bundle.getDouble("FreezeOverlayTime", freezeOverlayTime);
            flipVideo = bundle.getBoolean("FlipVideo", flipVideo);
        }

        topControlsExpanded = (LinearLayout)findViewById(R.id.layout_top_controls_expanded);

        layoutButton = (Button)findViewById(R.id.button_layout);
        // Opens the layout dialog, which lets only developer devices choose the legacy layouts.
        layoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showLayoutDialog();
            }
        });

        qualityButton = (Button)findViewById(R.id.button_quality);
        qualityButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showQualityDialog();
            }
        });

        renderingControls = (RelativeLayout)findViewById(R.id.layout_top_controls_rendering);
        renderProgress = (ProgressBar)findViewById(R.id.progress_render);
        renderText = (TextView)findViewById(R.id.text_render);
        rangeText = (TextView)findViewById(R.id.text_range);
        resolutionText = (TextView)findViewById(R.id.text_resolution);

        playButton = (Button)findViewById(R.id.button_playvideo);
        // In export mode the press starts or cancels a render; otherwise it pushes the overlay
        // options to RRDV and opens PlayerActivity.
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OurApp app = (OurApp)getApplicationContext();

                app.helpClient.onActivityCreate(OutputActivity.this, false);

                if (exportMode)
                {
                    // The first press starts an export. Later presses only set the cancelled flag,
                    // which exportVideo reads; exportTask stays non-null until the worker thread
                    // ends.
                    VideoDataExporter task = exportTask;

                    if (task == null)
                        startExport();
                    else
                        task.cancelled.set(true);
                }
                else
                {
                    // The options are pushed to RRDV before launching, because the player intent
                    // carries only the video path, times, flip flag and quality.
                    RRDV.layoutSetOptions(layoutOptions, app.dataFeatures);

                    Intent myIntent = new Intent(OutputActivity.this, PlayerActivity.class);

                    myIntent.putExtra("VideoFilePath", videoFilePath);
                    myIntent.putExtra("StartTime", startTime);
                    myIntent.putExtra("EndTime", endTime);
                    myIntent.putExtra("FlipVideo", flipVideo);
                    myIntent.putExtra("Quality", quality);

                    startActivity(myIntent);
                }
            }
        });

        settingsButton = (Button)findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the expanded settings panel between VISIBLE and GONE and then refreshes
                // the settings button icon.
                topControlsExpanded.setVisibility((topControlsExpanded.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);

                updateSettingsButton();
            }
        });

        videoPreview = (ImageView)findViewById(R.id.image_preview_video);
        overlayPreview = (ImageView)findViewById(R.id.image_preview_overlay);
        ViewTreeObserver vto = overlayPreview.getViewTreeObserver();

        // Computes the largest 16:9 box inside the first measured overlay size. For 1000x900, ow =
        // 1600 is wider than 1000, so oh = 1000*900/1600 = 562 and the box is 1000x562. For
        // 2000x900, ow = 1600 fits, so the box is 1600x900.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings("deprecation")
            public void onGlobalLayout()
            {
                if (!layoutDone)
                {
                    previewWidth = overlayPreview.getWidth();
                    previewHeight = overlayPreview.getHeight();
                    layoutDone = true;

                    if ((previewWidth > 0) && (previewHeight > 0))
                    {
                        int w = previewWidth;
                        int h = previewHeight;
                        // Integer arithmetic truncates, so the box can be up to one pixel short of
                        // an exact 16:9 ratio.
                        int ow = h * 1600 / 900; // 16:9 width for the available height...
                        if (ow > w)
                        {
                            // Too wide for the available width, derive a 16:9 height from the width instead...
                            int oh = w * 900 / 1600;

                            // Keep the original height if the derived one would exceed it...
                            if (oh <= h)
                                h = oh;
                        }
                        else
                            w = ow;

                        previewWidth = w;
                        previewHeight = h;

                        // Both image views get the same size, so the overlay bitmap and the video
                        // frame line up exactly on top of each other.
                        if (overlayPreview != null)
                        {
                            ViewGroup.LayoutParams params = overlayPreview.getLayoutParams();

                            params.width = previewWidth;
                            params.height = previewHeight;

                            overlayPreview.setLayoutParams(params);
                        }

                        if (videoPreview != null)
                        {
                            ViewGroup.LayoutParams params = videoPreview.getLayoutParams();

                            params.width = previewWidth;
                            params.height = previewHeight;

                            videoPreview.setLayoutParams(params);
                        }
                    }
                }
            }
        });

        workingProgress = (ProgressBar)findViewById(R.id.progress_working);

        lapLayout = (RelativeLayout)findViewById(R.id.layout_lapinfo_mode);
        // Taps are ignored while the label is hidden by updateVisibility. Otherwise lapMode
        // switches between 0 and 1 and the overlay is redrawn.
        lapLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (lapText.getVisibility() != View.VISIBLE)
                    return;

                setLapMode(layoutOptions.lapMode > 0 ? 0 : 1);
                refreshPreview();
            }
        });
        // lapText is assigned after the listener is attached. This works because the listener
        // reads it only on a tap, which cannot happen before onCreate returns; the same order is
        // used for each label below.
        lapText = (TextView)findViewById(R.id.text_lapinfo_mode);

        mapLayout = (RelativeLayout)findViewById(R.id.layout_map_mode);
        mapLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mapText.getVisibility() != View.VISIBLE)
                    return;

                showMapDialog();
            }
        });
        mapText = (TextView)findViewById(R.id.text_map_mode);

        speedLayout = (RelativeLayout)findViewById(R.id.layout_speed_mode);
        speedLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (speedText.getVisibility() != View.VISIBLE)
                    return;

                showSpeedDialog();
            }
        });
        speedText = (TextView)findViewById(R.id.text_speed_mode);

        rollPitchLayout = (RelativeLayout)findViewById(R.id.layout_rollpitch_mode);
        rollPitchLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (rollPitchText.getVisibility() != View.VISIBLE)
                    return;

                // Flips roll and pitch together, based on the current roll value.
                setRollPitchMode(!layoutOptions.roll);
                refreshPreview();
            }
        });
        rollPitchText = (TextView)findViewById(R.id.text_rollpitch_mode);

        boostLayout = (RelativeLayout)findViewById(R.id.layout_boost_mode);
        boostLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (boostText.getVisibility() != View.VISIBLE)
                    return;

                setBoostMode(!layoutOptions.boost);
                refreshPreview();
            }
        });
        boostText = (TextView)findViewById(R.id.text_boost_mode);

        logoLayout = (RelativeLayout)findViewById(R.id.layout_logo_mode);
        logoLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (logoText.getVisibility() != View.VISIBLE)
                    return;

                setLogoMode(!layoutOptions.logo);
                refreshPreview();
            }
        });
        logoText = (TextView)findViewById(R.id.text_logo_mode);

        flipVideoLayout = (RelativeLayout)findViewById(R.id.layout_flipvideo_mode);
        flipVideoLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (flipVideoText.getVisibility() != View.VISIBLE)
                    return;

                // Only the video frame is refetched to apply the 180 degree rotation; the overlay
                // is not redrawn.
                setFlipVideo(!flipVideo);
                startVideoPreview();
            }
        });
        flipVideoText = (TextView)findViewById(R.id.text_flipvideo_mode);

        coordLayout = (RelativeLayout)findViewById(R.id.layout_coord_mode);
        coordLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (coordText.getVisibility() != View.VISIBLE)
                    return;

                setCoordsMode(!layoutOptions.coords);
                refreshPreview();
            }
        });
        coordText = (TextView)findViewById(R.id.text_coord_mode);

        gForceLayout = (RelativeLayout)findViewById(R.id.layout_gforce_mode);
        gForceLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (gForceText.getVisibility() != View.VISIBLE)
                    return;

                showGForceDialog();
            }
        });
        gForceText = (TextView)findViewById(R.id.text_gforce_mode);

        rpmLayout = (RelativeLayout)findViewById(R.id.layout_rpm_mode);
        rpmLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (rpmText.getVisibility() != View.VISIBLE)
                    return;

                showRpmDialog();
            }
        });
        rpmText = (TextView)findViewById(R.id.text_rpm_mode);

        throttleLayout = (RelativeLayout)findViewById(R.id.layout_throttle_mode);
        throttleLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (throttleText.getVisibility() != View.VISIBLE)
                    return;

                showThrottleDialog();
            }
        });
        throttleText = (TextView)findViewById(R.id.text_throttle_mode);

        gearLayout = (RelativeLayout)findViewById(R.id.layout_gear_mode);
        gearLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (gearText.getVisibility() != View.VISIBLE)
                    return;

                showGearDialog();
            }
        });
        gearText = (TextView)findViewById(R.id.text_gear_mode);

        exportLayout = (RelativeLayout)findViewById(R.id.layout_export);
        // The export area has no visibility check, unlike the data labels, and always opens its
        // dialog.
        exportLayout.setOnClickListener(new RelativeLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showExportDialog();
            }
        });

        OurApp app = (OurApp)getApplicationContext();

        // Maximum heap in MiB (1048576 bytes each). For example 256 sets lowMemory but not
        // veryLowMemory.
        int maxHeapSize = (int)(Runtime.getRuntime().maxMemory() / 1048576);

        lowMemory = (maxHeapSize < 350);
        veryLowMemory =  (maxHeapSize < 100);

        // Hides the rendering controls and sets the button text for the current mode before
        // anything else is shown.
        setRenderingState(false);

        if (lapRange == null)
            rangeText.setVisibility(View.INVISIBLE);
        else
        {
            rangeText.setText(lapRange);
            rangeText.setVisibility(View.VISIBLE);
        }


        layoutOptions = new RRDV.LayoutOptions();
        // An app units value of 0 selects imperial units for the overlay.
        layoutOptions.imperial = (app.units == 0);

        // Each read falls back to the LayoutOptions default when the key has never been saved.
        SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
        if (settings != null)
        {
            quality = settings.getInt("PlayQuality", quality);
            layoutOptions.style = settings.getInt("LayoutStyle", layoutOptions.style);
            layoutOptions.mapMode = settings.getInt("MapMode", layoutOptions.mapMode);
            layoutOptions.lapMode = settings.getInt("LapMode", layoutOptions.lapMode);
            layoutOptions.speedMode = settings.getInt("SpeedMode", layoutOptions.speedMode);
            layoutOptions.gMode = settings.getInt("GForceMode", layoutOptions.gMode);
            layoutOptions.coords = settings.getBoolean("CoordsMode", layoutOptions.coords);
            layoutOptions.rpmMode = settings.getInt("RpmMode", layoutOptions.rpmMode);
            layoutOptions.throttleMode = settings.getInt("ThrottleMode", layoutOptions.throttleMode);
            layoutOptions.gearMode = settings.getInt("GearMode", layoutOptions.gearMode);
            layoutOptions.roll = settings.getBoolean("RollMode", layoutOptions.roll);
            layoutOptions.pitch = settings.getBoolean("PitchMode", layoutOptions.pitch);
            layoutOptions.boost = settings.getBoolean("BoostMode", layoutOptions.boost);
            layoutOptions.logo = settings.getBoolean("LogoMode", layoutOptions.logo);
        }

        // Force reduced overlay options, if low memory
        if (veryLowMemory)
        {
            layoutOptions.style = 0;
        }
        else if (lowMemory)
        {
            if (layoutOptions.style > 0)
                layoutOptions.style = 1;

            layoutOptions.coords = false;
            layoutOptions.gearMode = 0;
        }

        // Applies the memory limits again, saves the style and sets the button label. The return
        // value is not needed here.
        setLayoutStyle(layoutOptions.style);

        updateQualityLabel();

        // The logo label is never shown and the logo option is forced on before setLogoMode saves
        // it.
        logoText.setVisibility(View.INVISIBLE); // Always keep off
        layoutOptions.logo = true;

        // Each setter is called with the value just loaded, so every label's text and colour match
        // the options and the values are written back to "Prefs".
        setLapMode(layoutOptions.lapMode);
        setMapMode(layoutOptions.mapMode);
        setSpeedMode(layoutOptions.speedMode);
        setRollPitchMode(layoutOptions.roll);
        setBoostMode(layoutOptions.boost);
        setLogoMode(layoutOptions.logo);
        setFlipVideo(flipVideo);
        setCoordsMode(layoutOptions.coords);
        setGForceMode(layoutOptions.gMode);
        setRpmMode(layoutOptions.rpmMode);
        setThrottleMode(layoutOptions.throttleMode);
        setGearMode(layoutOptions.gearMode);

        // The overlay stays hidden until the first PreviewPoster sets a bitmap and makes it
        // visible.
        overlayPreview.setVisibility(View.INVISIBLE);

        // Runs again after all the setters, in case any of them changed what the data labels
        // should show.
        updateVisibility();

        initState();
    }

    /**
     * Runs on previewThread while holding frameLock. It waits for the preview size and for the
     * video thread, builds the RRDV layout at preview size, turns the ARGB array for previewTime
     * into a Bitmap, releases the lock and posts a PreviewPoster to the UI thread.
     */
    private class PreviewRenderer implements Runnable
    {
        final OutputActivity owner;

        ReentrantLock lock;

        PreviewRenderer(OutputActivity owner)
        {
            this.owner = owner;
            // Uses the activity's frameLock, so renderers and posters from every refresh share one
            // lock.
            lock = owner.frameLock;
        }

        private void renderPreviewBitmap()
        {
            Thread thisThread = Thread.currentThread();

            if (!owner.previewRunning || thisThread.isInterrupted())
                return;

            OurApp appLocal = (OurApp)owner.getApplicationContext();

            // The options are pushed again on every render, so toggles made since the last render
            // take effect.
            RRDV.layoutSetOptions(owner.layoutOptions, appLocal.dataFeatures);

            double waitTimeout = Core.timeGetSeconds();

            waitTimeout += 3;

            while ((((owner.previewWidth <= 0) || (owner.previewHeight <= 0)) && (Core.timeGetSeconds() < waitTimeout)) && owner.previewRunning && !thisThread.isInterrupted())
            {
                try { Thread.sleep(100); } catch (Exception ignored) {}
            }

            // Shares the same deadline as the size wait above
            if (owner.videoThread != null)
            {
                // Waits for the frame thread to end before the native layout is built, but only
                // until the same three-second deadline used for the size wait.
                while (owner.videoThread.isAlive() && (Core.timeGetSeconds() < waitTimeout) && owner.previewRunning && !thisThread.isInterrupted())
                {
                    try { Thread.sleep(100); } catch (Exception ignored) {}
                }
            }

            // The flag and interrupt checks are repeated between the costly steps, so a pause in
            // onPause stops this work at the next step.
            if (!owner.previewRunning || thisThread.isInterrupted())
                return;

            RRDV.layoutCreate(owner.previewWidth, owner.previewHeight);

            if (!owner.previewRunning || thisThread.isInterrupted())
                return;

            int[] bitmapArray = RRDV.overlayGetBitmap(owner.previewTime, false);
            if (bitmapArray == null)
                Log.i("TrackAddict", "OutputActivity bitmapArray is null!");

            // A null array is only logged here; the resulting bitmap is checked for null before
            // posting.
            Bitmap bitmap = BitmapUtils.createBitmapFromArgb(bitmapArray);

            if (!owner.previewRunning || thisThread.isInterrupted())
                return;

            // The lock is released before posting, so the PreviewPoster on the UI thread can take
            // it. The early returns above leave the lock held for run() to release.
            lock.unlock();

            if (bitmap != null)
                owner.runOnUiThread(new PreviewPoster(this, bitmap));
            else
                Log.i("TrackAddict", "OutputActivity bitmap is null!");
        }

        @Override
        public void run()
        {
            lock.lock();

            renderPreviewBitmap();

            // isHeldByCurrentThread tells an early return, where the lock is still held, apart
            // from the normal path, where it was already released. A second unlock would throw
            // IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread())
                lock.unlock();
        }

        /**
         * Runs on the UI thread and holds frameLock while it swaps the overlay image. It hides the
         * spinner whenever the activity is not finishing, even if no bitmap is shown.
         */
        private class PreviewPoster implements Runnable
        {
            final PreviewRenderer renderer;
            private ImageView iv;
            private Bitmap bitmap;

            PreviewPoster(PreviewRenderer renderer, final Bitmap frame)
            {
                this.renderer = renderer;

                // Captures the overlay view when the poster is created, not when it runs.
                iv = owner.overlayPreview;
                bitmap = frame;
            }

            @Override
            public void run()
            {
                renderer.lock.lock();

                if (!renderer.owner.isFinishing())
                {
                    // The previewRunning check keeps a frame that finishes after onPause from
                    // being shown.
                    if ((iv != null) && (bitmap != null) && renderer.owner.previewRunning)
                    {
                        iv.setImageBitmap(bitmap);
                        iv.setVisibility(View.VISIBLE);
                    }

                    if (renderer.owner.workingProgress != null)
                        renderer.owner.workingProgress.setVisibility(View.INVISIBLE);
                }

                renderer.lock.unlock();
            }
        }
    }

    @Override
    protected void onPause()
    {
        double deadline;

        // Clearing the flag first makes polling loops in the preview threads exit without waiting
        // for an interrupt.
        previewRunning = false;

        if ((previewThread != null) && previewThread.isAlive())
            previewThread.interrupt();

        if ((videoThread != null) && videoThread.isAlive())
            videoThread.interrupt();

        if ((exportProgressThread != null) && exportProgressThread.isAlive())
            exportProgressThread.interrupt();

        if ((exportWorkerThread != null) && exportWorkerThread.isAlive())
            exportWorkerThread.interrupt();

        // The cancelled flag lets exportVideo stop. Clearing the field then ends the progress
        // thread and lets the next press start a new export.
        if (exportTask != null)
            exportTask.cancelled.set(true);

        exportTask = null;

        // The native render threads are ended before the wait, with the worker threads already
        // interrupted.
        RRDV.renderFrameEndThreads();

        // One deadline is shared by all four waits, so onPause blocks for about three seconds at
        // most in total. Threads still alive after it are logged and their fields nulled anyway.
        deadline = Core.timeGetSeconds();
        deadline += 3;

        if (previewThread != null)
        {
            while (previewThread.isAlive() && (Core.timeGetSeconds() < deadline))
                try { Thread.sleep(100); } catch (Exception ignored) {}

            if (previewThread.isAlive())
                Log.w("TrackAddict", "OutputActivity preview thread shutdown timeout");

            previewThread = null;
        }

        if (videoThread != null)
        {
            while (videoThread.isAlive() && (Core.timeGetSeconds() < deadline))
                try { Thread.sleep(100); } catch (Exception ignored) {}

            if (videoThread.isAlive())
                Log.w("TrackAddict", "OutputActivity video thread shutdown timeout");

            videoThread = null;
        }

        if (exportProgressThread != null)
        {
            while (exportProgressThread.isAlive() && (Core.timeGetSeconds() < deadline))
                try { Thread.sleep(100); } catch (Exception ignored) {}

            if (exportProgressThread.isAlive())
                Log.w("TrackAddict", "OutputActivity export progress thread shutdown timeout");

            exportProgressThread = null;
        }

        if (exportWorkerThread != null)
        {
            while (exportWorkerThread.isAlive() && (Core.timeGetSeconds() < deadline))
                try { Thread.sleep(100); } catch (Exception ignored) {}

            if (exportWorkerThread.isAlive())
                Log.w("TrackAddict", "OutputActivity export worker thread shutdown timeout");

            exportWorkerThread = null;
        }

        // Restores the non-rendering controls and the button label, because the export was
        // cancelled above.
        setRenderingState(false);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When input 0 reports a length under 0.0001, there is nothing to preview, so
        // SessionsActivity is opened and no threads are started.
        if (RRDV.inputHandlerGetLength(0) < 0.0001)
        {
            startActivity(new Intent(this, SessionsActivity.class));
            return;
        }

        OurApp app = (OurApp)getApplicationContext();
        app.attachContext(this);
        app.applyServiceFlags(0);

        // The settings panel starts collapsed on every resume, and the button icon is refreshed to
        // match.
        topControlsExpanded.setVisibility(View.GONE);
        updateSettingsButton();

        // The native frame threads are started here and ended in onPause, so each resume and pause
        // form a pair.
        RRDV.renderFrameStartThreads();

        // The frame fetch starts first, because PreviewRenderer waits for videoThread before it
        // builds the overlay.
        startVideoPreview();

        refreshPreview();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the same keys onCreate reads from its bundle. Overlay options are left out because
        // "Prefs" already holds them.
        outState.putBoolean("ExportMode", exportMode);
        outState.putString("FilePath", filePath);
        outState.putString("VideoFilePath", videoFilePath);
        outState.putString("SelectLapRange", lapRange);
        outState.putDouble("StartTime", startTime);
        outState.putDouble("EndTime", endTime);
        outState.putDouble("PreviewTime", previewTime);
        outState.putDouble("FreezeOverlayTime", freezeOverlayTime);
        outState.putBoolean("FlipVideo", flipVideo);

        super.onSaveInstanceState(outState);
    }

    public void initState()
    {
        OurApp app = (OurApp)getApplicationContext();
    }
}
