/*
 * Runs the live session-recording screen: a Timer fires every 100 ms, and each tick posts work to
 * the UI thread, which calls updateDisplay through refreshStatus to redraw the status bar, lap
 * timer, predict bar and start prompts from the application's DataHub and GPS state. Before
 * recording starts, updateDisplay decides for each session mode whether to start recording itself
 * or to offer a tap to start. While recording, it reacts to lap changes with alerts, shows either
 * the previous lap or the predicted time, and launches a background thread that renders the track
 * map through RRDV. onResume sets up the renderer threads, lap announcer, camera preview and
 * timer, and onPause tears them down. The SurfaceHolder callbacks track whether the camera preview
 * surface exists, which decides when an automatic start may go ahead.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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
import app.hpt.BitmapUtils;

import core.Core;
import core.DataHub;
import core.RRDV;
import core.TrackRecord;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class RecordActivity extends Activity implements SurfaceHolder.Callback
{
	private NavBarController navBar;
	private RelativeLayout statusLayout;
	private TextView statusTitle;
	private TextView statusSubtitle;
	private RelativeLayout timerLayout;
	private RelativeLayout lapNumLayout;
	private TextView lapNumText;
	private TextView predictText;
	private TextView lapTimeText;
	private TextView bestLapText;
	private ImageView predictImage;
	private RelativeLayout previewLayout;
	private ImageView logoImage;
	private RelativeLayout cameraPreviewLayout;
	private SurfaceView cameraSurface;
	private SurfaceHolder surfaceHolder;
	private Surface surface;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed. When a camera is selected, an
	 * automatic start waits until this is true.
	 */
	private boolean surfaceReady = false;
	private ImageView mapImage;
	private TextView mapText;

	/**
	 * Created in onResume and shut down and nulled in onPause. Lap announcements are skipped while
	 * it is null.
	 */
	private AlertPlayer.LapAnnouncer audioFeedback = null;

	/**
	 * Makes sizePreview fit the preview only once per resume, after the layout has a nonzero size.
	 * onResume clears it.
	 */
	private boolean previewBound = false;

	/**
	 * Null means the timer is stopped. Ticks read it under timerLock, so once
	 * setTimerRunning(false) nulls it, no further refresh runs.
	 */
	private Timer refreshTimer = null;

	/**
	 * Fair lock shared by the timer thread, the UI-thread tick body and setTimerRunning(false).
	 * Ticks only tryLock, so they skip a round rather than wait.
	 */
	private ReentrantLock timerLock =  new ReentrantLock(true);

	/**
	 * Counts 100 ms ticks. blinkState flips every 5 ticks, which gives a half-second on/off blink
	 * for a held lap time.
	 */
	private int blinkCounter = 0;
	private boolean blinkState = false;

	/**
	 * Serializes updateDisplay between timer ticks, tap handlers and onResume.
	 */
	private ReentrantLock updateLock =  new ReentrantLock(true);
	/**
	 * True while one map render is in progress, so a second render thread returns at once. Every
	 * exit path of updateMapImage clears it, except the one taken when the map is disabled and the
	 * one taken when a render is already running.
	 */
	private AtomicBoolean mapUpdating =  new AtomicBoolean(false);
	/**
	 * Cleared in onPause and onResume, so the next render rebuilds the map and its input from
	 * scratch.
	 */
	private boolean mapCreated = false;
	private double lastMapTime = 0.0;
	/**
	 * Passed to rrdvCreateInput. It stays true only while that call returns 200, and onResume sets
	 * it back to true.
	 */
	private boolean firstFrame = true;

	/**
	 * Recomputed on every pre-recording refresh. The status-bar tap handler reads it to decide
	 * whether to set pendingStart.
	 */
	private boolean canRecord = false;
	private boolean startTapEnabled = false;
	/**
	 * Set in onCreate from the saved track file, and set by a manual start-line tap in race-track
	 * mode. It chooses which start-line prompt is shown before timing begins.
	 */
	private boolean finishPointSet = false;
	private boolean startPointSet = false;

	/**
	 * Set by a status-bar tap when canRecord allows it. It pushes updateDisplay onto the starting
	 * path even without movement or a stop, and stays set until recording actually starts.
	 */
	private boolean pendingStart = false;
	/**
	 * Holds the theApp.lastGpsTime value seen when the last map refresh was triggered. It also
	 * serves as the base for the lapWindowSeconds gate against Core.timeGetSeconds.
	 */
	private double lastSessionId = 0.0;

	private double lapWindowSeconds = 1.0;

	/**
	 * Last lap number seen from DataHub. A change in it is what triggers lap alerts and the
	 * previous-lap hold.
	 */
	private int lastLapNum = 0;
	/**
	 * Lap whose time is currently shown. It lags lastLapNum while the finished lap is held on
	 * screen, then catches up.
	 */
	private int displayedLap = 0;
	/**
	 * Sentinel that no real predicted time equals, so the next valid prediction always redraws its
	 * text and bar.
	 */
	private double lastPredictTime = -9999.0;

	/**
	 * force is true only from onResume. It stops updateDisplay from starting a recording on that
	 * pass, and the timer ticks that follow may then start it.
	 */
	private void refreshStatus(final boolean force)
	{
	    updateLock.lock();
	    updateDisplay(force);
	    updateLock.unlock();
	}

	/**
	 * Reads lap info, GPS fix and speed from the application and rewrites all status views. When
	 * not recording, it may call prepareStart and startRecording and then return early. When
	 * recording, it handles lap changes, chooses what time to show and may spawn a map render
	 * thread.
	 */
	private void updateDisplay(final boolean force)
	{
	    // Skips all view updates while the activity is being torn down or recreated.
	    if (this.isFinishing() || isChangingConfigurations())
	    {
	        return;
        }

        final OurApp theApp = (OurApp)this.getApplicationContext();

        final double currentTime = Core.timeGetSeconds();
        DataHub.LapInfo lapInfo = theApp.dataHub.getLapInfo();

        // Time-gate map refreshes; a new lap always triggers one while recording
        boolean newLap = false;
        if (theApp.lastGpsTime != lastSessionId)
        {
            // -1 when there is no lap info, so it never matches lastLapNum, which starts at 0. A
            // recording session without lap info therefore counts as a lap change here.
            int newLapNum = lapInfo != null ? lapInfo.lapNum : -1;
            // Example: with lapWindowSeconds 0.5 and lastSessionId 100.0, a currentTime of 100.495
            // gives 100.505 >= 100.5 and passes. The 0.01 s slack lets a check that arrives
            // slightly early still count.
            if (currentTime + 0.01 >= (lastSessionId + lapWindowSeconds) ||
                (theApp.recording && newLapNum != lastLapNum))
            {
                lastSessionId = theApp.lastGpsTime;
                newLap = true;
            }
        }

        // Check GPS status
		float speed = 0;
        final Location lastLoc = theApp.getLastLocation();
        if (lastLoc != null)
        {
            speed = lastLoc.getSpeed(); // m/s
        }
        // Any fix quality of 1 or more counts as having GPS.
        final boolean haveGps = (theApp.getGpsStatus(false).fixQuality >= 1) ? true : false;

        // Cleared on every pass so a tap permission from an earlier state never carries over.
        canRecord = false;
        startTapEnabled = false;

		statusLayout.setBackgroundColor(getResources().getColor(theApp.recording ? R.color.record_green : R.color.record_grey));

        if (!theApp.recording)
        {
            lapNumText.setText("");
            lapNumLayout.setVisibility(View.INVISIBLE);
            lapTimeText.setText("");
            bestLapText.setText("WAITING...");
            predictText.setVisibility(View.INVISIBLE);
            predictImage.setVisibility(View.INVISIBLE);

            String notRecordingTitle = "WAITING FOR GPS...";
            boolean tapToRecord;
            final int sessionMode = theApp.sessionMode;
			if (sessionMode == 0)
			{
				// Race track: GPS fix & movement (10 mph) required
				if (pendingStart || (haveGps && speed >= 4.4704))
				{
					// Starts only on a non-forced pass and only if the preview surface exists or
					// no camera is selected. Otherwise the screen shows STARTING and a later tick
					// retries, with pendingStart still set.
					if (!force && (surfaceReady || theApp.videoCameraIndex < 0))
					{
						pendingStart = false;
						prepareStart();
						theApp.startRecording(true, false, surface);
					}
					notRecordingTitle = "STARTING...";
					tapToRecord = false;
				}
				else
				{
					notRecordingTitle = (!haveGps ? "WAITING FOR GPS..." : "WAITING FOR MOVEMENT...");
					tapToRecord = true;
				}
			}
			else if (!haveGps && !pendingStart)
			{
				// Without GPS the title stays WAITING FOR GPS. Mode 2 is the only mode that never
				// offers a tap here.
				tapToRecord = sessionMode != 2;
			}
			else if (pendingStart || speed < 1.5f)
			{
				// Other modes start from a stop
				if (!force && (surfaceReady || theApp.videoCameraIndex < 0))
				{
					pendingStart = false;
					prepareStart();
					theApp.startRecording(true, false, surface);
				}
				notRecordingTitle = "STARTING...";
				tapToRecord = false;
			}
			else
			{
				notRecordingTitle = "COME TO A STOP...";
				tapToRecord = sessionMode != 2;
			}

			statusTitle.setText(notRecordingTitle);
            statusSubtitle.setText(tapToRecord ? "TAP TO RECORD NOW" : "");
            canRecord = tapToRecord;
            return;
        }

        // recording - must have valid lapInfo
        if (lapInfo == null)
        {
            return;
        }

        navBar.resumeRefresh();

		// If the session has stopped on its own, go to the stop screen
		if (!theApp.dataHub.sessionIsRunning())
		{
		    openStopScreen();
			return;
		}

		statusTitle.setText("RECORDING");
		statusSubtitle.setText("TAP HERE TO STOP");

		double lapTime = currentTime - lapInfo.lapStartTime;

        // Determine if a new lap has occurred and if so, call attention to it
        boolean newBest = false;
        if (lapInfo.lapNum != lastLapNum)
        {
            // newBest means the lap that just finished is the best lap. Example: lastLapNum 3, the
            // new lapNum 4 and bestLapNum 3 give newBest. bestLap also needs bestLapNum > 1, so
            // lap 1 never announces as best.
            newBest = (lastLapNum == lapInfo.bestLapNum);
            lastLapNum = lapInfo.lapNum;

            final boolean bestLap = newBest && (lapInfo.bestLapNum > 1);

            int alertLapMode = theApp.alertLapMode;
            // First lap is incomplete: race track uses a tone instead of speech, other modes use mode 1
            if (lapInfo.prevLapNum == 0)
            {
                if (theApp.sessionMode == 0)
                {
                    if (alertLapMode == 256)
                    {
                        alertLapMode = 2;
                    }
                }
                else
                {
                    alertLapMode = 1;
                }
            }

            // Mode 2 plays a tone and mode 256 speaks the previous lap time. Any other value plays
            // nothing.
            if (alertLapMode == 2)
            {
                AlertPlayer.play(this, bestLap ? AlertPlayer.AlertType.LapBest : AlertPlayer.AlertType.Lap);
            }
			else if (alertLapMode == 256)
			{
				if (audioFeedback != null)
				{
					audioFeedback.announceAsync(lapInfo.prevLapTime, bestLap);
				}
			}

            // Lap has completed, get rid of predict text momentarily
            predictText.setVisibility(View.INVISIBLE);
            predictImage.setVisibility(View.INVISIBLE);
		}

		// Show the previous lap time for the first 15 seconds of a new lap (always for non race track modes)
		int lapTimeColor;
		boolean showPrevLap;
		// Example in race mode: displayedLap 3, lastLapNum 4 and a lapTime of 8 s show lap 3's
		// time blinking. Once lapTime reaches 15 s, the else branch sets displayedLap to 4.
		// Because displayedLap starts at 0, the first lap change is never held.
		if ((lastLapNum > displayedLap) && (displayedLap > 0) &&
			((lapTime < 15.0) || (theApp.sessionMode != 0)))
		{
			lapTime = lapInfo.prevLapTime;

			// A held best lap blinks green and black. Any other held lap blinks white and black.
			if (displayedLap == lapInfo.bestLapNum && displayedLap > 1)
			{
				lapTimeColor = (blinkState ? R.color.black : R.color.green2);
			}
			else
			{
				lapTimeColor = (blinkState ? R.color.black : R.color.white);
			}
			showPrevLap = true;
		}
		else
		{
			displayedLap = lastLapNum;
			lapTimeColor = R.color.white;
			showPrevLap = false;
		}

		// If lap num enabled, keep it updated
		if (theApp.sessionMode == 0)
		{
			lapNumText.setText(String.format(Locale.US, "%d", lastLapNum));
			lapNumLayout.setVisibility(View.VISIBLE);
		}

		double shownTime;
		boolean showPredict;
		if (showPrevLap)
		{
			predictText.setText(theApp.sessionMode == 0 ? String.format(Locale.US, "LAP %d", displayedLap) : "FINISH");
			predictText.setTextColor(getResources().getColor(R.color.white));

			predictText.setVisibility(View.VISIBLE);
            // Resets the sentinel so the predict view redraws as soon as prediction resumes after
            // the hold.
            lastPredictTime = -9999.0;

			predictImage.setVisibility(View.INVISIBLE);
			shownTime = lapTime;
			showPredict = false;
		}
		else if ((theApp.dashTimerMode >= 2) && (theApp.sessionMode == 0) && (lapInfo.predictLapTime > 0.0))
		{
			shownTime = lapInfo.predictLapTime;
		    // A positive delta means ahead of the best lap. Example: best 90.0 and predict 89.2
		    // give delta 0.8, so the colour is green and the text reads PREDICT -0.8.
		    double delta = lapInfo.bestLapTime - shownTime;
			lapTimeColor = (delta < 0) ? R.color.white : R.color.green2;

            // Only re-set when valid data is new
            if (shownTime != lastPredictTime)
            {
                lastPredictTime = shownTime;

                String predictMarker = String.format(Locale.US, "PREDICT  %+.01f", -delta);
                predictText.setText(predictMarker);
                predictText.setTextColor(getResources().getColor(lapTimeColor));

                Bitmap predictBar = createPredictBar(delta, getResources().getColor(lapTimeColor), predictImage.getWidth(), predictImage.getHeight());
                predictImage.setImageBitmap(predictBar);

                predictText.setVisibility(View.VISIBLE);
                predictImage.setVisibility(View.VISIBLE);
            }
            showPredict = true;
		}
		else
		{
            lastPredictTime = -9999.0;
			predictText.setVisibility(View.INVISIBLE);
			predictImage.setVisibility(View.INVISIBLE);
			shownTime = lapTime;
			showPredict = false;
		}

		// Lap timer (or don't show it)
		final int sessionMode = theApp.sessionMode;
		String lapTimeStr = "DRIVE!";
		String bestLapStr;
		// Session mode -1 shows no lap timing at all, only a recording notice.
		if (sessionMode == -1)
		{
			lapTimeStr = "GO!";
			bestLapStr = "RECORDING";
			lapTimeColor = R.color.white;
		}
		else if (lastLapNum < 1) // timing not started yet
		{
			boolean tapToStart;
			if (haveGps)
			{
				if (sessionMode == 0 && !finishPointSet)
				{
					bestLapStr = "TAP HERE WHEN YOU CROSS THE START LINE";
					tapToStart = true;
				}
				else
				{
					if (sessionMode != 0 && !startPointSet)
					{
						bestLapStr = "WAITING FOR MOVEMENT...";
					}
					else
					{
						bestLapStr = "WAITING FOR START LINE...";
					}
					tapToStart = false;
				}

				// Modes 1 and 3 always allow a manual timer start once GPS is present, whatever
				// start point is stored.
				if (sessionMode == 1 || sessionMode == 3)
				{
					bestLapStr = bestLapStr + " \nTAP TO START TIMER NOW";
					tapToStart = true;
				}
				lapTimeStr = "DRIVE!";
			}
			else
			{
				bestLapStr = "WAITING FOR GPS...";
				lapTimeStr = "";
				tapToStart = false;
			}

			// Read by the timer-area tap handler. It is true only while timing has not begun.
			startTapEnabled = tapToStart;
			lapTimeColor = R.color.white;
		}
		else if (theApp.dashTimerMode >= 1)
		{
            if (showPredict || showPrevLap)
            {
                lapTimeStr = Core.timeSecondsToString(shownTime, 2, 2);
            }
            else
            {
                lapTimeStr = Core.timeSecondsToString(shownTime, 1, 2);
            }
			if (theApp.sessionMode == 0 && lapInfo.bestLapNum > 0)
			{
				bestLapStr = String.format(Locale.US, "BEST  %s  /  LAP %d", Core.timeSecondsToString(lapInfo.bestLapTime, 2, 2), lapInfo.bestLapNum);
				if (lapInfo.theoreticalBestLapTime > 0.0)
				{
					bestLapStr += "\n" + String.format(Locale.US, "TARGET  %s", Core.timeSecondsToString(lapInfo.theoreticalBestLapTime, 2, 2));
				}
			}
			else
			{
				bestLapStr = "";
			}
		}
		else
		{
			bestLapStr  = "TIMER DISPLAY DISABLED";
			lapTimeColor = R.color.white;
		}

        lapTimeText.setText(lapTimeStr);
        lapTimeText.setTextColor(getResources().getColor(lapTimeColor));

        // Show dash timer string
        bestLapText.setText(bestLapStr);

		// A new best lap also forces a full map rebuild through repaintMap. A time-gated or
		// lap-change refresh only moves the live objects on the existing map.
		if (newLap || newBest)
		{
			final boolean repaintMap = newBest;
			// Update map in a separate thread so don't affect refresh latency
			new Thread(new Runnable() { public void run() { updateMapImage(repaintMap); } }).start();
		}
    }

    /**
     * Runs on a background thread started by updateDisplay. All view changes go through
     * runOnUiThread. It builds the RRDV map when needed, then updates positions and telemetry and
     * posts the overlay bitmap.
     */
    private void updateMapImage(final boolean repaintMap)
    {
        // App is going away
        if (this.isFinishing())
        {
            return;
        }

        final OurApp theApp = (OurApp) getApplicationContext();

        // Exit immediately if we don't have Dash (map)
        if (!theApp.dashMapEnabled)
        {
            // Shows the track label instead of a map. This path returns before mapUpdating is
            // touched.
            runOnUiThread(new Runnable() {
                public void run() {
                    showMapStatus();
                }
            });
            return;
        }

        // Read map target view size
        int mapWidth = 0;
        int mapHeight = 0;
        boolean mapTargetValid = true;

        // Width and height are 0 until the view has been laid out, and then no render is
        // attempted.
        if (mapImage != null)
        {
            mapWidth = mapImage.getWidth();
            mapHeight = mapImage.getHeight();
            mapTargetValid = (mapWidth > 0) && (mapHeight > 0);
        }
        else
		{
			mapTargetValid = false;
		}

        // Multiple threads
        if (mapUpdating.get())
        {
            return;
        }
        mapUpdating.set(true);

        DataHub.LapInfo lapInfo = theApp.dataHub.getLapInfo();
        // With no lap timing yet, the map is skipped after the first frame. Mode 2 never draws a
        // map. mapUpdating is cleared on the UI thread after the status text is shown.
        if (!theApp.recording || lapInfo == null ||
            (lapInfo.lapNum < 1 && !firstFrame) ||
            !mapTargetValid ||
            theApp.sessionMode == 2)
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    showMapStatus();
                    mapUpdating.set(false);
                }
            });
            return;
        }

        // OK, ready to update map
        RRDV.projectSetUnits(theApp.units == 1 ? 1 : 0);

        boolean smoothEvolution = theApp.deviceLevel >= 2013 ? true : false;

        // First lap build of map
        if (repaintMap || (lapInfo.lapNum < 2 && !firstFrame) || !mapCreated)
		{
			if (lapInfo.lapNum < 2 && !firstFrame)
			{
				smoothEvolution = theApp.deviceLevel >= 2014;

				double currentTime = Core.timeGetSeconds();
				// Throttle map updates on slower devices
				double mapPeriod = 4.0;
				// Each threshold overrides the one before it. Example: deviceLevel 2015 gives 0.50
				// s and deviceLevel 2011 keeps 4.0 s.
				mapPeriod = theApp.deviceLevel >= 2012 ? 2.00 : mapPeriod;
				mapPeriod = theApp.deviceLevel >= 2013 ? 1.00 : mapPeriod;
				mapPeriod = theApp.deviceLevel >= 2014 ? 0.50 : mapPeriod;
				mapPeriod = theApp.deviceLevel >= 2016 ? 0.33 : mapPeriod;
				mapPeriod = theApp.deviceLevel >= 2018 ? 0.25 : mapPeriod;
				if (currentTime + 0.01 < (lastMapTime + mapPeriod))
				{
					// Release high level lock
					mapUpdating.set(false);
					return;
				}
				lastMapTime = currentTime;
			}

			final boolean addLap = theApp.sessionMode == 0;
			RRDV.mapCreate(mapWidth, mapHeight, smoothEvolution, addLap);
			RRDV.inputHandlerClose(0);

			// A negative result shows the track status and abandons the render.
			int rv = theApp.dataHub.rrdvCreateInput(firstFrame);
			if (rv < 0)
			{
				runOnUiThread(new Runnable() {
					public void run() {
						showMapStatus();
					}
				});

				// Release high level lock
				mapUpdating.set(false);
				return;
			}

			// Special handling of first lap
			firstFrame = rv == 200;

			RRDV.dispObjUpdateInput(0);

			// The bitmap returned here is discarded. The one shown is fetched again below, after
			// positions and telemetry have been updated.
			RRDV.overlayGetBitmap(0.0, smoothEvolution);
			mapCreated = true;
		}

		// Update current moving objects positions
		theApp.dataHub.rrdvUpdateInput();

		theApp.dataHub.rrdvUpdateMapTelemetry(RRDV.mapGetDispObj());

		// Move new bitmap to image
		final ImageView targetView = mapImage;
		final Bitmap mapBitmap = BitmapUtils.createBitmapFromArgb(RRDV.overlayGetBitmap(0.0, smoothEvolution));

		// Must post updates to UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					if (targetView != null && mapBitmap != null) {
						mapText.setVisibility(View.INVISIBLE);
						targetView.setImageBitmap(mapBitmap);
						targetView.setVisibility(View.VISIBLE);
					}
				}

				// Release high level lock
				mapUpdating.set(false);
			}
		});
    }

	/**
	 * Called on the Timer thread every 100 ms. It hands the real work to the UI thread.
	 */
	private void onTimerTick()
	{
	    // Try but if can't get lock to serialize ticks, give up for this time around
	    if (!timerLock.tryLock())
	        return;

	    boolean atEnd = (refreshTimer == null);
	    timerLock.unlock();

	    // If we've terminated the timer, don't do another update
	    if (atEnd)
	        return;

		// Update on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing())
					return;

				// Checked again on the UI thread because the timer may have been stopped between
				// posting and running.
				if (!timerLock.tryLock())
				    return;

				if (refreshTimer != null)
				{
					// 1/2 second text blink cycle
					blinkCounter += 1;
					if (blinkCounter >= 5)
					{
						blinkCounter = 0;
						blinkState = !blinkState;
					}

					refreshStatus(false);
				}

				timerLock.unlock();
			}
		});
	}

	/**
	 * Draws a horizontal bar from the centre that covers ±2 s across the bitmap width. Example:
	 * width 200 and delta 1.0 give barMinX 150 and a bar from 100 to 150. A delta of -1.0 gives 50
	 * to 100, and values beyond ±2 reach an edge.
	 */
	private Bitmap createPredictBar(final double delta, final int timeColor, int actualWidth, int actualHeight)
	{
	    // A view not yet laid out reports 0, so a 100×32 bitmap is drawn instead.
	    if (actualWidth <= 0) actualWidth = 100;
	    if (actualHeight <= 0) actualHeight = 32;

        final int centerX = actualWidth / 2;

        // The bar spans +/- 2 seconds
        int simWindowSeconds = 2;
        int barMinX = centerX + (int)(Math.round(delta / simWindowSeconds * centerX));
        if (barMinX < 0)
        {
            barMinX = 0;
        }
        else if (barMinX >= actualWidth)
        {
            barMinX =  actualWidth;
        }

        int barWidth = Math.abs(barMinX - centerX);
        if (barMinX > centerX)
        {
            barMinX = centerX;
        }

        // Init predict bitmap to paint onto
        Bitmap predictBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
        Canvas gfx = new Canvas(predictBitmap);

        // Draw grids
        Paint gridPaint = new Paint();
        gridPaint.setColor(0xffc0c0c0);
        gridPaint.setStrokeWidth(2);
        gridPaint.setStyle(Paint.Style.STROKE);

        // Keeps grid lines off the top and bottom 20%. For a height of 32 that is round(6.4),
        // which gives 6 px.
        int vertEdgeMargin = Math.round(predictBitmap.getHeight() * 0.20f);

        // Seven lines from -1.5 s to +1.5 s in 0.5 s steps. At width 200 they fall at x = 25, 50,
        // …, 175.
        for (double gridSec = -1.5; gridSec < 2.0; gridSec += 0.5)
        {
            int gridX = centerX + (int)(Math.round(gridSec / simWindowSeconds * centerX));
            gfx.drawLine(gridX, vertEdgeMargin, gridX, predictBitmap.getHeight() - 1 - vertEdgeMargin, gridPaint);
        }

        // Draw predict rect
        Paint barPaint = new Paint();
        barPaint.setColor(timeColor);
        barPaint.setStyle(Paint.Style.FILL);
        Rect targetRect = new Rect();

        targetRect.left = barMinX;
        targetRect.right = targetRect.left + barWidth;

        targetRect.bottom = 0;
        targetRect.top = predictBitmap.getHeight() - 1;

        gfx.drawRect(targetRect, barPaint);

        return predictBitmap;
    }

	/**
	 * Lets the nav bar leave this activity before opening the stop screen, the same route used by
	 * a status tap and by a session ending on its own.
	 */
	private void openStopScreen()
	{
		navBar.leaveActivity(this);
		startActivity(new Intent(this, RecordStopActivity.class));
	}

	private void initState()
	{
		final OurApp theApp = (OurApp) getApplicationContext();
	}

	private void prepareStart()
	{
		AppUtils.configureActivity(this);
	}

	/**
	 * Called from both surface callbacks. It does nothing until previewLayout has a nonzero size,
	 * then fits the camera preview layout once per resume.
	 */
	private void sizePreview()
	{
		if (previewBound)
			return;

		int previewWidth = previewLayout.getWidth();
		int previewHeight = previewLayout.getHeight();
		if (previewWidth == 0 || previewHeight == 0)
			return;
		previewBound = true;

		// Fit the camera preview to 16:9
		final float aspectRatio = 16f / 9f;
		AppUtils.fitToAspect(cameraPreviewLayout, aspectRatio, previewWidth, previewHeight);
	}

	/**
	 * Must run on the UI thread. Text is yellow while the application reports the track as not
	 * ready.
	 */
	private void showMapStatus()
	{
		mapImage.setVisibility(View.INVISIBLE);

		OurApp theApp = (OurApp)getApplicationContext();

		mapText.setText(theApp.getTrackLabel(true).text);
		mapText.setTextColor(theApp.isTrackReady() ? Color.WHITE : Color.YELLOW);
		mapText.setVisibility(View.VISIBLE);
	}

	/**
	 * Revalidates the configuration and stops the current preview, then shows the camera surface
	 * or the logo according to videoCameraIndex. It does not restart the preview itself.
	 */
	public void updateCameraPreview()
	{
		OurApp app = (OurApp)getApplicationContext();

		app.validateNbpConfig();
		app.stopCameraPreview2();
		if (app.videoCameraIndex >= 0)
		{
			app.updateVideoRates();

			cameraSurface.setVisibility(View.VISIBLE);
			logoImage.setVisibility(View.INVISIBLE);
		}
		else
		{
			logoImage.setVisibility(View.VISIBLE);
			cameraSurface.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * While recording, asks for confirmation first. Yes switches to the Settings tab, while No or
	 * cancelling leaves recording running.
	 */
	@Override
	public void onBackPressed()
	{
		final Runnable handler = new Runnable()
		{
			@Override
			public void run()
			{
				navBar.selectTab(SettingsActivity.class);
			}
		};

		final OurApp app = (OurApp)getApplicationContext();

		if (app.recording)
		{
			AlertDialog.Builder builder;
			DialogInterface.OnClickListener dialogAction1, dialogAction2;

			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

			builder.setTitle("Stop Recording?");

			dialogAction1 = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					handler.run();
				}
			};

			dialogAction2 = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			};

			builder.setPositiveButton("Yes", dialogAction1);
			builder.setNegativeButton("No", dialogAction2);
			builder.setCancelable(true);
			builder.show();
		}
		else
		{
			handler.run();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);

		final OurApp theApp = (OurApp)this.getApplicationContext();

		navBar = new NavBarController(this, (LinearLayout) this.findViewById(R.id.layout_navbar));
		navBar.setSelectedTabListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String whyDisbaled = (!theApp.recording) ?
						"Session recording is about to start. Please follow the on-screen directions, or tap on any one of the other tab bar buttons to stop." :
						"Session recording in progress. To stop recording this session, tap on any one of the other tab bar buttons.";
				AppUtils.showMessage(RecordActivity.this, whyDisbaled);
			}
		});

		statusLayout = ((RelativeLayout) findViewById(R.id.layout_status));
		statusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before recording, a tap only takes effect when canRecord allowed it, then
				// refreshes at once so the start can happen without waiting for a tick. During
				// recording, a tap opens the stop screen.
				if (!theApp.recording) {
					if (canRecord)
						pendingStart = true;
					refreshStatus(false);
				} else {
					openStopScreen();
				}
			}
		});
		statusTitle = ((TextView) findViewById(R.id.text_status_a));
		statusSubtitle = ((TextView) findViewById(R.id.text_status_b));

		timerLayout = ((RelativeLayout) findViewById(R.id.layout_timer));
		timerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The timer area responds only while the last refresh set startTapEnabled.
				if (!startTapEnabled)
					return;
				if (theApp.recording) {
					// Returns whether a start/finish point was set. Only race-track mode records
					// that in finishPointSet.
					boolean pointWasSet = theApp.dataHub.sessionStartTimingManual();
					if (theApp.sessionMode == 0)
						finishPointSet = pointWasSet;
					if (pointWasSet && theApp.sessionMode == 0) {
						// Save the manually set start/finish point
						final Location lastLoc = theApp.getLastLocation();
						if (lastLoc != null) {
							final double lat = lastLoc.getLatitude();
							final double lon = lastLoc.getLongitude();

							// Don't persist 0,0 coords, it's meaningless
							if (lat > 0.0001 || lat < -0.0001 ||
								lon > 0.0001 || lon < -0.0001) {
								final float heading = lastLoc.getBearing();
								TrackRecord.setPointInFile(theApp.circuitId, 0, lat, lon, heading, -1, -1);
							}
						}
					}
				}
				refreshStatus(false);
			}
		});

		lapNumLayout = (RelativeLayout) findViewById(R.id.layout_lapnum);
		lapNumText = ((TextView) findViewById(R.id.text_lapnum));
		lapTimeText = ((TextView) findViewById(R.id.text_laptime));
		bestLapText = ((TextView) findViewById(R.id.text_bestlap));
		predictText = ((TextView) findViewById(R.id.text_predict));
		predictImage = ((ImageView) findViewById(R.id.image_predict));

		previewLayout = ((RelativeLayout) findViewById(R.id.layout_preview));
		logoImage = ((ImageView) findViewById(R.id.image_logo));
		cameraPreviewLayout = (RelativeLayout) findViewById(R.id.layout_camera_preview);
		cameraSurface = (SurfaceView) findViewById(R.id.surface_camera_preview);
		surfaceHolder = null;
		surface = null;
		surfaceReady = false;

		mapImage = ((ImageView) findViewById(R.id.image_map));
		mapText = ((TextView) findViewById(R.id.text_map));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		surfaceHolder = null;

		// Surface callbacks fill surfaceHolder, surface and surfaceReady later, after the view
		// creates its surface.
		cameraSurface.getHolder().addCallback(this);
		finishPointSet = false;
		startPointSet = false;
		final int sessionMode = theApp.sessionMode;
		// Each mode reads its own stored record: circuit type 0, segment type 1 and trail type 2.
		// Coordinates within 0.000001 of zero count as unset. Modes other than race track treat
		// the finish as set, so they never show the start-line tap prompt.
		if (sessionMode == 0)
		{
			final TrackRecord.TrackData trackData = TrackRecord.loadFromFile(theApp.circuitId, 0);
			if (trackData != null)
			{
				if ((trackData.finishLatitude > 0.000001 || trackData.finishLatitude < -0.000001) && (trackData.finishLongitude > 0.000001 || trackData.finishLongitude < -0.000001))
				{
					finishPointSet = true;
				}
			}
		}
		else if (sessionMode == 1)
		{
			final TrackRecord.TrackData trackData = TrackRecord.loadFromFile(theApp.segmentId, 1);
			if (trackData != null)
			{
				if ((trackData.startLatitude > 0.000001 || trackData.startLatitude < -0.000001) && (trackData.startLongitude > 0.000001 || trackData.startLongitude < -0.000001))
				{
					startPointSet = true;
				}
			}
			finishPointSet = true;
		}
		else if (sessionMode == 3)
		{
			final TrackRecord.TrackData trackData = TrackRecord.loadFromFile(theApp.trailId, 2);
			if (trackData != null)
			{
				if ((trackData.startLatitude > 0.000001 || trackData.startLatitude < -0.000001) && (trackData.startLongitude > 0.000001 || trackData.startLongitude < -0.000001))
				{
					startPointSet = true;
				}
			}
			finishPointSet = true;
		}
		else if (sessionMode == 2)
		{
			finishPointSet = true;
		}

        pendingStart = false;
        lastSessionId = 0.0;

		// Minimum interval between map refreshes; faster devices refresh more often
		lapWindowSeconds = theApp.deviceLevel >= 2016 ? 0.20 :
				(theApp.deviceLevel >= 2014 ? 0.50 : 1.00);

		lastLapNum = 0;
		displayedLap = 0;
		lastPredictTime = -9999.0;

		initState();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		final OurApp theApp = (OurApp) getApplicationContext();

		// The listed key codes are consumed only while recording, and every other key goes to the
		// default handling.
		if (theApp.recording)
		{
			// Swallow system navigation keys while recording
			if (keyCode == 64 ||
				keyCode == 82 ||
				keyCode == 176 ||
				keyCode == 187 ||
				keyCode == 284) {
				return true;
			}
		}

		boolean rv = super.onKeyDown(keyCode, event);
		return rv;
	}

	/**
	 * Stops the refresh timer before releasing the RRDV map, so no tick redraws it during
	 * teardown.
	 */
	@Override
	protected void onPause()
	{
		navBar.pauseRefresh();
		setTimerRunning(false);

		OurApp theApp = (OurApp)getApplicationContext();
		// Stop rendering and release the map
		RRDV.renderFrameEndThreads();
		RRDV.projectNew();
		RRDV.overlayRelease();
		mapCreated = false;

		if (audioFeedback != null)
		{
			audioFeedback.shutdown();
			audioFeedback = null;
		}

		// A configuration change keeps the camera running. Only a real move to the background
		// stops the preview.
		if (theApp.recording && !isChangingConfigurations())
		{
			final String debugTag = "TrackAddict";
			Log.i(debugTag, "App going to background while recording. Killing video, if applicable...");
			// Tear down video if app moves to background while recording
			theApp.stopCameraPreview2();
		}

		// Call parent class
		super.onPause();
	}

	/**
	 * Resets the map state so the first render rebuilds the map, and starts renderer threads
	 * before anything can render. The timer starts last, after the first forced refresh.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		navBar.resumeRefresh();

		OurApp theApp = (OurApp)getApplicationContext();

		showMapStatus();
		mapCreated = false;
		lastMapTime = 0.0;
		firstFrame = true;

		// Without camera permission, the session runs with no camera.
		if (!OurApp.hasCameraPermissions(this, true))
		{
			theApp.videoCameraIndex = -1;
		}

		theApp.updateVideoRates();

		RRDV.renderFrameStartThreads();
		theApp.attachContext(this);
		theApp.applyServiceFlags(253);

		// Run calibration as app wakes up
		if (!theApp.recording)
		{
			theApp.dataHub.accelCalibrate();
		}

		audioFeedback = new AlertPlayer.LapAnnouncer(this);

		// Size the preview again once the layout is known
		previewBound = false;

		if (theApp.videoCameraIndex >= 0)
		{
			cameraSurface.setVisibility(View.VISIBLE);

			// Create camera, get it rolling
			theApp.startCameraPreview(surfaceHolder);

			logoImage.setVisibility(View.INVISIBLE);
		}
		else
		{
			logoImage.setVisibility(View.VISIBLE);
			cameraSurface.setVisibility(View.INVISIBLE);
		}

		// A forced refresh draws the screen without starting a recording. Later ticks may start
		// it.
		refreshStatus(true);

		setTimerRunning(true);
	}

	@Override
	public void onWindowFocusChanged(boolean gotFocus)
	{
		super.onWindowFocusChanged(gotFocus);
		// Re-applied on every focus gain so the navigation bar stays hidden.
		if (gotFocus)
		{
			int newUiOptions = 0;
			if (Build.VERSION.SDK_INT >= 19)
			{
				newUiOptions |= 0x1000;	// View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			}

			newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

			getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		}
	}

	// SurfaceHolder.Callback overrides
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Passes the new surface to the application for recording, then tries to size the preview
		// now that the layout may be measured.
		surfaceHolder = holder;
		surface = holder != null ? holder.getSurface() : null;
		((OurApp)getApplicationContext()).setRecordingPreview(surface);
		sizePreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceHolder = holder;
		surface = holder != null ? holder.getSurface() : null;
		((OurApp)getApplicationContext()).setRecordingPreview(surface);
		// Lets a pending automatic start go ahead when a camera is selected.
		surfaceReady = true;
		sizePreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		((OurApp)getApplicationContext()).setRecordingPreview(null);
		// From here on, an automatic start waits again while a camera is selected.
		surfaceReady = false;
		surface = null;
		surfaceHolder = null;
	}

    /**
     * Starting creates a timer only when none exists, with the first tick at once and then every
     * 100 ms. Stopping takes timerLock in blocking mode, so an in-flight tick body finishes before
     * the timer is nulled and cancelled.
     */
    public void setTimerRunning(boolean runThe)
    {
        final OurApp theApp = (OurApp)getApplicationContext();

        if (runThe)
        {
            if (refreshTimer == null)
            {
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        onTimerTick();
                    }
                }, 0, 100);
            }
        }
        else
        {
            timerLock.lock();
            Timer existingTimer = refreshTimer;
            refreshTimer = null;
            if (existingTimer != null)
            {
                existingTimer.cancel();
            }
            timerLock.unlock();
        }
    }
}
