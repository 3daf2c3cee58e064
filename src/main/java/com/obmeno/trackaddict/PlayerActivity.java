/*
 * Plays a video full screen in landscape on a TextureView and draws an overlay bitmap over it that
 * follows the playback position. onCreate reads the file path, time window, flip and quality from
 * the intent or saved state. When the surface appears, onSurfaceTextureAvailable builds a
 * MediaPlayer and prepares it asynchronously. The prepared and seek-complete callbacks then reach
 * startPlayback through the startPending and seekPending flags. startPlayback sizes the overlay,
 * calls RRDV.layoutCreate and starts a thread running renderLoop, which polls the player and posts
 * new overlay bitmaps to the UI thread; onPause stops that thread and the player, and onResume
 * rebuilds the player on a surface that is still alive.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;

import app.hpt.AppUtils;
import app.hpt.BitmapUtils;
import core.Core;
import core.RRDV;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerActivity
	extends
		Activity
	implements
		TextureView.SurfaceTextureListener,
		MediaController.MediaPlayerControl
{
	// Views
	private ImageView headerImage = null;
	private TextureView videoTexture = null;
	private MediaPlayer mediaPlayer = null;
	private MediaController mediaController = null;
	private ImageView overlayImage = null;
	
	// Video setup
	private String videoFilePath = null;
	/**
	 * Clip window in seconds: onCreate clamps a negative start to 0 and resets an end that lies
	 * before the start to 0.
	 */
	private double startTime = 0.0;
	private double endTime = 0.0;
	/**
	 * Last known position in seconds and play state, written by renderLoop and onPause, saved
	 * across recreation, and used as the seek target when the next player is set up.
	 */
	private double playTime = 0.0;
	private boolean playing = false;
	private boolean flipVideo = false;
	/**
	 * Overlay resolution level; startPlayback maps 0 to 2 to reduced scales, and treats 3 or any
	 * other value as full display density.
	 */
	private int quality = 3;

	// Video state
	private boolean startPending = false;
	private boolean seekPending = false;
	
	// Render thread
	private Thread renderThread = null;
	/**
	 * Cleared by onPause to stop renderLoop; the posted UI runnable also checks it before drawing.
	 */
	private boolean rendering = false;
	/**
	 * True while a posted bitmap is still waiting on the UI thread, so the loop never queues a
	 * second one.
	 */
	private AtomicBoolean frameBusy = new AtomicBoolean();
	/**
	 * Time of the last overlay requested; -1 never matches a real position, so the first poll
	 * after startPlayback always draws.
	 */
	private double lastFrameTime = -1.0;

	// UI state
	private boolean isPortrait = false;




	/**
	 * Wakes every 25 ms but does work at most every 50 ms, gated by timeMin. It reads the
	 * position, updates playTime and playing, and while playing looks 0.1 s ahead. It skips
	 * positions in the same hundredth of a second as the last frame. For example, 12.345 s while
	 * playing gives 12.445 and key 1244; a later read of 12.349 also gives key 1244 and is
	 * skipped.
	 */
	private void renderLoop()
	{
		Thread thread = Thread.currentThread();
		double lastTime, time, timeMin = 0.0, sleepTime = 0.05;
		MediaPlayer player;
		Bitmap bitmap;
		double t;
		AtomicBoolean busy = frameBusy;
		for (;;) {
			if (rendering == false) break;
			if (thread.isInterrupted() == true) break;
			lastTime = Core.timeGetSeconds();
			if (lastTime < timeMin) {
				try { Thread.sleep(25); } catch (Exception e) {}
				continue;
			}
			timeMin = lastTime + sleepTime;
			player = mediaPlayer;
			// timeMin is already advanced, so a missing player is re-checked after about 50 ms
			// instead of in a tight loop.
			if (player == null) continue;
			time = (double)player.getCurrentPosition() / 1000.0;
			playTime = time;
			playing = player.isPlaying();
			t = time;
			if (player.isPlaying() == true) t += 0.1;
			if ((int)(t * 100.0) == (int)(lastFrameTime * 100.0)) continue;
			if (rendering == false) break;
			if (thread.isInterrupted() == true) break;
			// lastFrameTime is left unchanged here, so the same time is tried again on the next
			// poll.
			if (busy.get() == true) continue;
			time = t;
			lastFrameTime = time;
			bitmap = BitmapUtils.createBitmapFromArgb(RRDV.overlayGetBitmap(time, true));
			if (rendering == false) break;
			if (thread.isInterrupted() == true) break;
			if (bitmap != null) {
				// Set before posting; the runnable clears it even when it does not draw, so the
				// loop cannot stay blocked.
				busy.set(true);
				runOnUiThread(
					new Runnable() {
						private ImageView target = overlayImage;
						// The bitmap is handed in through init because the anonymous class has no
						// constructor that could take it.
						private Bitmap bitmap = null;						
						public void run()
						{
							if ((target != null) && (bitmap != null)
								&& (rendering == true) && (isFinishing() == false)
								)
							{
								target.setImageBitmap(bitmap);
								target.setVisibility(View.VISIBLE);
							}
							busy.set(false);
						}
						public Runnable init(Bitmap value)
						{
							bitmap = value;
							return(this);
						}
					}
					.init(bitmap)
					);
			}
			// Let UI thread have a chance to run
			try { Thread.sleep(10); } catch (Exception e) {}
		}
		return;
	}

	/**
	 * Waits up to 3 s, polling every 100 ms, for the texture to get a nonzero size, because the
	 * overlay size is derived from it. It then starts the render thread.
	 */
	private void startPlayback()
	{
		videoTexture.setRotation((flipVideo == true) ? 180.0f : 0.0f);

		mediaController = new MediaController(this);
		mediaController.setAnchorView(videoTexture);
		mediaController.setMediaPlayer(this);
		mediaController.setEnabled(true);

		Thread thread = Thread.currentThread();
		int width = 0, height = 0;
		double timeout = Core.timeGetSeconds() + 3.0;
		while ((Core.timeGetSeconds() < timeout) && (thread.isInterrupted() == false)) {
			width = videoTexture.getWidth();
			height = videoTexture.getHeight();
			if ((width > 0) && (height > 0)) break;
			try { Thread.sleep(100); } catch (Exception e) {}
		}
		Log.d("TrackAddict", String.format("Texture Size: %d, %d", width, height));

		float scaleX, scaleY;

		// Debug Info
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Log.d("TrackAddict", String.format("Screen: %d x %d @ %d DPI", dm.widthPixels, dm.heightPixels, (int)dm.xdpi));
		Log.d("TrackAddict", String.format("DP: %.02f x %.02f (%.02fx)"
			, (float)dm.widthPixels / dm.density, (float)dm.heightPixels / dm.density, dm.density)
			);
		
		float scale;
		switch (quality) {
		case 0: scale =  1.0f; break;
		// Quality 0 is a fixed 1.0. Levels 1 and 2 are fractions of density, clamped below into
		// [1, density]. At density 2.0, levels 0 to 3 give 1.0, 1.0, 1.5 and 2.0.
		case 1: scale =  0.5f * dm.density; break;
		case 2: scale = 0.75f * dm.density; break;
		default:
		case 3: scale = dm.density; break;
		}

		if (scale < 1.0f) scale = 1.0f;
		else if (scale > dm.density) scale = dm.density;

		float textureWidth = (float)width;
		// The render size is the texture pixels converted to dp and then multiplied by scale. For
		// example, a 1920x1080 texture at density 2.0 and scale 1.5 gives 1440x810, and scaleX is
		// 1920/1440 = 1.333, which stretches the bitmap back to full width.
		width = (int)((float)width / dm.density * scale);
		height = (int)((float)height / dm.density * scale);
		
		scaleX = textureWidth / (float)width;
		// The X factor is reused for Y, which keeps the overlay's aspect ratio.
		scaleY = scaleX;
		overlayImage.setScaleX(scaleX);
		overlayImage.setScaleY(scaleY);
		Log.d("TrackAddict", String.format("Render Size: %d, %d (Scale: %.03f)", width, height, scaleX));

		RRDV.layoutCreate(width, height);

		ViewGroup.LayoutParams lp;
		lp = overlayImage.getLayoutParams();
		lp.width = width;
		lp.height = height;
		overlayImage.setLayoutParams(lp);

		lastFrameTime = -1.0;
		// The overlay stays hidden until the first bitmap is posted, so a stale image from a
		// previous run is not shown.
		overlayImage.setVisibility(View.INVISIBLE);

		// If playback was paused when saved, the player stays paused at the sought position and
		// only the overlay is drawn.
		if (playing == true) mediaPlayer.start();

		// This is set before the thread starts; otherwise renderLoop would exit on its first
		// check.
		rendering = true;
		renderThread = new Thread(
			new Runnable() {
				public void run()
				{
					renderLoop();
				}
			}
			);
		renderThread.start();
		
		return;
	}



	/**
	 * These methods back the MediaController. Positions are in milliseconds, and each getter
	 * returns 0 or false while no player exists.
	 */
	public boolean canPause()
	{
		return(true);
	}

	public boolean canSeekBackward()
	{
		return(true);
	}

	public boolean canSeekForward()
	{
		return(true);
	}

	public int getAudioSessionId()
	{
		if (mediaPlayer == null) return(0);
		return(mediaPlayer.getAudioSessionId());
	}

	public int getBufferPercentage()
	{
		return(0);
	}

	public int getCurrentPosition()
	{
		if (mediaPlayer == null) return(0);
		return(mediaPlayer.getCurrentPosition());
	}

	public int getDuration()
	{
		if (mediaPlayer == null) return(0);
		return(mediaPlayer.getDuration());
	}

	public boolean isPlaying()
	{
		if (mediaPlayer == null) return(false);
		return(mediaPlayer.isPlaying());
	}

	/**
	 * Update header image visibility.
	 */
	public void updateHeaderVisibility()
	{
		OurApp app = (OurApp)getApplicationContext();
		// The header is visible only when loadImage reports that the image loaded; otherwise it
		// takes up no layout space.
		boolean skinActive = app.notifier.loadImage(headerImage, "header_video.png");
		headerImage.setVisibility((skinActive == true) ? View.VISIBLE : View.GONE);
		return;
	}

	/**
	 * Player is ready.
	 */
	public void onPlayerReady(MediaPlayer player)
	{
		// Set handlers
		player.setOnSeekCompleteListener(
			new MediaPlayer.OnSeekCompleteListener() {
				public void onSeekComplete(MediaPlayer mp)
				{
					// Only the seek issued during setup starts playback; the flag is cleared here,
					// so later seeks from the controller do nothing in this callback.
					if (seekPending == true) {
						seekPending = false;
						startPlayback();
					}
					return;
				}
			}
			);

		// Playback pending?
		if (startPending == true) {
			startPending = false;
			startPlayback();
		}
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Bundle b;
		
		super.onCreate(savedInstanceState);

		// Full Screen
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
			);

		setContentView(R.layout.activity_player);

		// A fresh launch plays from StartTime; a recreation restores the saved position and play
		// state.
		if (savedInstanceState == null) {
			b = getIntent().getExtras();
			if (b != null) {
				videoFilePath = b.getString("VideoFilePath", videoFilePath);
				startTime = b.getDouble("StartTime", startTime);
				endTime = b.getDouble("EndTime", endTime);
				flipVideo = b.getBoolean("FlipVideo", flipVideo);
				quality = b.getInt("Quality", quality);

				// Reasonable defaults
				playTime = startTime;
				playing = true;
			}
		}
		else {
			videoFilePath = savedInstanceState.getString("VideoFilePath", videoFilePath);
			startTime = savedInstanceState.getDouble("StartTime", startTime);
			endTime = savedInstanceState.getDouble("EndTime", endTime);
			playTime = savedInstanceState.getDouble("PlayTime", playTime);
			playing = savedInstanceState.getBoolean("IsPlaying", playing);
			flipVideo = savedInstanceState.getBoolean("FlipVideo", flipVideo);
			quality = savedInstanceState.getInt("Quality", quality);
		}

		headerImage = (ImageView)findViewById(R.id.image_header);

		videoTexture = (TextureView)findViewById(R.id.video);
		videoTexture.setSurfaceTextureListener(this);

		overlayImage = (ImageView)findViewById(R.id.overlay);
		overlayImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MediaController c = mediaController;
				if (c != null) {
					if (c.isShown() == true) c.hide(); else c.show();
				}
			}
		});

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// This is read before landscape is requested. In a portrait instance,
		// onSurfaceTextureAvailable builds no player and onPause does not overwrite the saved
		// position.
		isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		setRequestedOrientation(
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// finish does not return, so the checks below still run on this instance.
		if ((videoFilePath == null) || (videoFilePath.length() <= 0)) finish();
		if (startTime < 0.0) startTime = 0.0;
		if (endTime < startTime) endTime = 0.0;
		if (playTime < startTime) playTime = startTime;
		updateHeaderVisibility();

		return;
	}

	@Override
	protected void onDestroy()
	{
		// The field is cleared before release, so controller callbacks arriving later see no
		// player.
		MediaPlayer player = mediaPlayer;
		mediaPlayer = null;
		if (player != null) {
			player.stop();
			player.reset();
			player.release();
		}
		super.onDestroy();
		return;
	}

	@Override
	protected void onPause()
	{
		Thread thread;

		// Stop rendering
		rendering = false;
		if (renderThread != null) {
			thread = renderThread;
			// The interrupt wakes renderLoop from its sleeps, so it can see rendering is false.
			if (thread.isAlive() == true) thread.interrupt();
		}

		if (mediaPlayer != null) {
			if (isPortrait == false) {
				playTime = (double)mediaPlayer.getCurrentPosition() / 1000.0;
				playing = mediaPlayer.isPlaying();
			}
			// The player is stopped but kept; onResume passes it to onSurfaceTextureAvailable,
			// which releases and replaces it.
			mediaPlayer.stop();
		}

		RRDV.renderFrameEndThreads();

		if (renderThread != null) {
			thread = renderThread;
			double timeout = Core.timeGetSeconds() + 3.0;
			// Waits up to 3 s for renderLoop to exit, then logs and drops the reference either
			// way.
			while ((thread.isAlive() == true) && (Core.timeGetSeconds() < timeout)) {
				try { Thread.sleep(100); } catch (Exception e) {}
			}
			if (thread.isAlive() == true)
				Log.w("TrackAddict", "PlayerActivity thread shutdown timeout");
			renderThread = null;
		}

		super.onPause();
		
		return;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// This pairs with renderFrameEndThreads in onPause.
		RRDV.renderFrameStartThreads();

		// A player stopped in onPause on a surface that is still alive is set up again here.
		if ((mediaPlayer != null) && (videoTexture.isAvailable() == true))
			onSurfaceTextureAvailable(videoTexture.getSurfaceTexture(), videoTexture.getWidth(), videoTexture.getHeight());

		OurApp app = (OurApp)getApplicationContext();
		app.attachContext(this);
		app.applyServiceFlags(0);

		// Something wrong with data..
		if (RRDV.inputHandlerGetLength(0) < 0.0001)
			startActivity(new Intent(this, SessionsActivity.class));
		
		return;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// These keys match those read on the restore path of onCreate.
		outState.putString("VideoFilePath", videoFilePath);
		outState.putDouble("StartTime", startTime);
		outState.putDouble("EndTime", endTime);
		outState.putDouble("PlayTime", playTime);
		outState.putBoolean("IsPlaying", playing);
		outState.putBoolean("FlipVideo", flipVideo);
		outState.putInt("Quality", quality);
		super.onSaveInstanceState(outState);
		return;
	}

	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		if (isPortrait == true) return;
		
		// Flags for main thread
		startPending = false;
		seekPending = false;
		// Any position above 0.0001 s seeks first and starts from onSeekComplete; otherwise
		// playback starts as soon as the player is prepared.
		if (playTime > 0.0001) seekPending = true;
		else startPending = true;

		// A previous stopped player is released before it is replaced
		MediaPlayer oldPlayer = mediaPlayer;
		mediaPlayer = null;
		if (oldPlayer != null) oldPlayer.release();

		// Try to prepare player, wait for callback if successful
		try {
			Surface s = new Surface(surface);
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(videoFilePath);
			player.setSurface(s);
			player.setLooping(false);	// single play
			mediaPlayer = player;
			
			player.prepareAsync();
			
			// Wait for ready on main thread
			player.setOnPreparedListener(
				new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							onPlayerReady(mp);
							if (seekPending == true) {
								// Seconds are converted to milliseconds, for example 12.3456 s
								// becomes 12346.
								int t = (int)Math.round(playTime * 1000.0);
								mp.seekTo(t);
							}
						}
				}
				);
		} catch (final Exception e) {
			// On any setup failure, the message is shown and the activity finishes afterwards.
			Log.e("TrackAddict", "Exception in PlayerActivity player setup: " + e.toString());
			e.printStackTrace();
			AppUtils.showMessageThen(this, "Error during player setup: " + e.toString()
				, new Runnable() { public void run() { finish(); } }
				);
		}
		
		return;
	}

	/**
	 * Returning true lets the TextureView release the SurfaceTexture itself.
	 */
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		return(true);
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
	}

	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}

	/**
	 * Controller actions do nothing while no player exists.
	 */
	public void pause()
	{
		if (mediaPlayer == null) return;
		mediaPlayer.pause();
		return;
	}

	public void seekTo(int pos)
	{
		if (mediaPlayer == null) return;
		mediaPlayer.seekTo(pos);
		return;
	}

	public void start()
	{
		if (mediaPlayer == null) return;
		mediaPlayer.start();
		return;
	}
}
