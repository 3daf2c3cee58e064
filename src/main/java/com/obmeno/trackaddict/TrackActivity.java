/*
 * Shows the saved tracks for the current session mode in a list, lets the user pick one, and adds,
 * edits, shares or deletes tracks. On each resume, loadTracks builds a fresh TrackRecord, re-sorts
 * it by distance from the last known location, builds two-line row labels and then calls
 * selectTrack. selectTrack stores the choice in the app object and in the "Prefs" preferences. The
 * record is released in onPause, so entry points such as createTrack, startQrScan and deleteTrack
 * check it for null first. Adding a track inserts a blank entry at index 0, then either hands
 * matches to TrackNewActivity or removes the blank entry when a name search finds nothing; the
 * activity's result is read on the next onResume.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import app.hpt.BitmapUtils;
import app.hpt.StorageUtils;

import bits.QrCode;

import core.Core;
import core.LocationTracks;
import core.TrackRecord;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackActivity extends Activity {

	private RelativeLayout headerLayout;
	private TextView titleText;
	private TextView tabTitleText; 

	private Button newTrackButton;
	private Button shareButton;
	private Button editButton;
	private TextView tracksCountText;

	private ListView tracksList;
	private TextView footerText;
	private TrackListAdapter trackAdapter = null;

	/**
	 * Minimum horizontal drag, in pixels, that counts as a swipe. It starts at 100 and onResume
	 * replaces it with a quarter of the screen width.
	 */
	private float swipeThreshold = 100;
	/**
	 * X position where the current gesture went down. -1 means no gesture is in progress:
	 * ACTION_UP resets it, and ACTION_MOVE is ignored while it is negative.
	 */
	private float swipeStartX = -1;
	/**
	 * These two flags record which direction already fired in this gesture, so setEditMode runs
	 * once per change of direction rather than on every move event.
	 */
	private boolean swipedLeft = false;
	private boolean swipedRight = false;

	/**
	 * Built by loadTracks and released and set to null in onPause, so it is null between pause and
	 * the next reload.
	 */
	private TrackRecord trackRecord = null;
	/**
	 * Index into trackRecord, which is also the list row passed to setSelection. -1 means nothing
	 * is selected.
	 */
	private int selectedTrackId = -1;
	/**
	 * Taken from the app in loadTracks. A negative value makes loadTracks stop before building
	 * anything.
	 */
	private int trackType = -1;

	/**
	 * Set only by onActivityResult for request code 1. The next onResume reads them and clears
	 * them, which works because onActivityResult runs before onResume when returning from
	 * TrackNewActivity.
	 */
	private boolean resultCanceled = false;
	private boolean resultOk = false;

	/** -------------------------------------------------------------------------------------------
	 * Get a link to the current track record data.
	 * @return	record, or null on error
	 */
	private TrackRecord.TrackData getSelectedTrackData() {
		// Yields null both when no record is loaded and when getData has nothing for the selected
		// id.
		return trackRecord != null ? trackRecord.getData(selectedTrackId) : null;
	}

	/** -------------------------------------------------------------------------------------------
	 * Return TRUE if the current track has a finish point set.
	 * @return	true if so
	 */
	private boolean hasFinishPoint() {
		TrackRecord.TrackData data = getSelectedTrackData();
		// A coordinate within 0.0001 of zero counts as unset. The finish point exists if either
		// coordinate lies outside that band, so a latitude of 0.00005 with a longitude of 0 counts
		// as no finish point.
		return
			data != null &&
			(data.finishLatitude > 0.0001 || data.finishLatitude < -0.0001 ||
				data.finishLongitude > 0.0001 || data.finishLongitude < -0.0001);
	}

	/** -------------------------------------------------------------------------------------------
	 * Set the currently selected track in the shared preferences, and important variables.
	 * @param trackId	absolute track id (0 or above)
	 */
	private void selectTrack(int trackId, boolean center) {
		// The id goes into a different app field and preference key for each session mode. This
		// lets each mode keep its own selection across restarts.
		OurApp app = (OurApp)getApplicationContext();
		SharedPreferences prefs = getSharedPreferences("Prefs",MODE_PRIVATE);

		SharedPreferences.Editor edit = prefs.edit();

		// Session modes: 0 = circuit, 1 = segment, 3 = 4x4 trail
		if (app.sessionMode == 1) {
			app.segmentId = trackId;
			if (edit != null) {
				edit.putInt("SegmentID", trackId);
			}
		} else if (app.sessionMode == 0) {
			app.circuitId = trackId;
			if (edit != null) {
				edit.putInt("CircuitID", trackId);
			}
		} else if (app.sessionMode == 3) {
			app.trailId = trackId;
			if (edit != null) {
				edit.putInt("TrailID", trackId);
			}
		} else {
			// For any other session mode nothing is stored, and the selection ends up cleared.
			trackId = -1;
		}
		if (edit != null) {
			// commit writes synchronously, so the stored id is in place before anything reads the
			// preferences again.
			edit.commit();
		}

		// The preferences keep the raw id, but the in-memory selection only holds it if the record
		// has data for it. A negative or unknown id gives -1.
		TrackRecord.TrackData data = trackRecord != null && trackId >= 0 ? trackRecord.getData(trackId) : null;
		selectedTrackId = data != null ? trackId : -1;

		if (center) {
			scrollToSelected();
		}

		// The call with false, false is used as a check. When it returns true, the dialog offers
		// the predefined data: Yes calls autoUpdate again with true, true, and No calls
		// autoCustom. Both then reload the list.
		if (TrackRecord.autoUpdate(selectedTrackId,  trackType, false, false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			builder.setTitle("");
			builder.setMessage("Different data for '" + trackRecord.getData(selectedTrackId).name + "' is available in the predefined track database. \n\nWould you like to update your track?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					TrackRecord.autoUpdate(selectedTrackId,  trackType, true, true);
					// loadTracks ends by calling selectTrack again, so the check runs once more on
					// the reloaded data.
					loadTracks(selectedTrackId);
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					TrackRecord.autoCustom(selectedTrackId,  trackType);
					loadTracks(selectedTrackId);
				}
			});

			builder.setCancelable(true);
			builder.show();
		}
	}

	/** -------------------------------------------------------------------------------------------
	 * Reload the tracks list.
	 */
	private void refreshTracks() {
		OurApp app = (OurApp)getApplicationContext();
		// Reselects the id the app holds for the current mode, which selectTrack keeps in step
		// with the preferences.
		loadTracks(app.getCurrentTrackId());
	}

	/** -------------------------------------------------------------------------------------------
	 * Load the tracks list.
	 * @param trackId	trackID to select
	 */
	private void loadTracks(int trackId) {
		OurApp app = (OurApp)getApplicationContext();
		trackType = app.getCurrentTrackType();
		// Returning here leaves the previous record and list contents in place.
		if (trackType < 0) {
			return;
		}

		// A new record is read each time, so edits saved by other screens show up in the list.
		trackRecord = new TrackRecord(trackType);
		if (trackRecord == null) {
			return;
		}

		// Resort the tracks around the current location, if there is one
		Location location = app.getLastLocation();
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			// A fix of exactly (0,0) within the tolerance is treated as no location. sort's result
			// replaces trackId as the id to select, and the new order is saved so that ids used
			// later refer to the sorted order.
			if (lat > 0.0001 || lat < -0.0001 ||
				lng > 0.0001 || lng < -0.0001) {
				trackId = trackRecord.sort(trackId, lat, lng);
				trackRecord.save();
			}
		}

		int count = trackRecord.getCount();

		// Create the ListView entries (track name plus status line).
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			TrackRecord.TrackData data = trackRecord.getData(i);

			// A null entry, a null name or an empty name is shown as "(Untitled)".
			String name = data != null && data.name != null && data.name.length() > 0 ? data.name : "(Untitled)";

			// Second line is marking point status.
			String info = "";
			if (data != null) {
				// The personal best prefix appears only for a positive best lap time.
				String personalBest = data.bestLapTime > 0.0001 ? "PB: " + Core.timeSecondsToString(data.bestLapTime, 3, 2) + ",  " : "";

				boolean hasStart  = data.startLatitude  >= 0.0001 || data.startLatitude  <= -0.0001 ||
					data.startLongitude  >= 0.0001 || data.startLongitude  <= -0.0001;
				boolean hasFinish = data.finishLatitude >= 0.0001 || data.finishLatitude <= -0.0001 ||
					data.finishLongitude >= 0.0001 || data.finishLongitude <= -0.0001;
				// Counts the sector points that are set, starting at index 0, and stops at the
				// first unset one (both coordinates within 0.0001 of zero), up to 16. If points 0
				// and 1 are set and point 2 is not, the count is 2 even if point 3 is set.
				int sectorCount = 0;
				for (; sectorCount < 16; sectorCount++) {
					if ((data.pointLatitude[sectorCount] < 0.0001 && data.pointLatitude[sectorCount] > -0.0001) &&
						(data.pointLongitude[sectorCount] < 0.0001 && data.pointLongitude[sectorCount] > -0.0001)) {
						break;
					}
				}

				// Now construct our phrase.
				if (app.sessionMode == 0) {		// circuit
					if (hasFinish) {
						info += "Start/Finish";
					}
				}
				else {
					if (hasStart) {
						info += "Start";
					}
					if (hasFinish) {
						if (info.length() > 0) {
							info += " + ";
						}
						info += "Finish";
					}
				}
				if (sectorCount > 0) { 
					if (info.length() > 0) {
						info += " + ";
					}
					// The label shows one more than the number of points, so two sector points
					// read "3 Sectors".
					info += String.format(Locale.US, "%d Sectors", sectorCount + 1);
				}
				if (info.length() == 0) {
					info = "No Timing Points";
				}
				// Results look like "PB: <time>,  Start + Finish + 3 Sectors Defined", or "No
				// Timing Points Defined" when nothing is set.
				info = personalBest + info + " Defined";

				// The lowest bit of flags marks the track as customized.
				if ((data.flags & 1) != 0) {		// customized track
					info += ", Customized";
				}
			}

			// The embedded newline splits each row into the name line and the status line.
			names[i] = name + " \n" + info;
		}
		tracksCountText.setText(String.format(Locale.US, "MY TRACKS (%d)", count));

		// A new adapter is made on every load. The swipe handler in onCreate calls setEditMode on
		// whichever adapter is current.
		trackAdapter = new TrackListAdapter(this, names, null, null);
		tracksList.setAdapter(trackAdapter);

		// The footer is hidden while the list is empty.
		footerText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

		// Passing true scrolls the list to the selection once the new adapter is in place.
		selectTrack(trackId, true);
	}

	/** -------------------------------------------------------------------------------------------
	 * Create a new track and search for it.
	 * @param search	search text or null
	 */
	private void createTrack(String search) {
		if (trackRecord == null) {
			return;
		}

		OurApp app = (OurApp)getApplicationContext();

		// insertNew fails when the list is full. The code that follows relies on the new entry
		// being at index 0, through setName(0, ...) and loadTracks(0).
		if (!trackRecord.insertNew()) {
			AppUtils.showMessage(this, "You already have the maximum number of tracks!");
			return;
		}

		// Store the track name
		String name =
				app.sessionMode == 1 ? "New Segment"
			:	app.sessionMode == 3 ? "New Trail"
			: "New Track";
		trackRecord.setName(0, name);
		trackRecord.save();

		// Reload our track list
		loadTracks(0);

		// Show 'Edit Custom' for custom tracks.
		if (search != null && search.equals("*CUSTOM*")) {
			// The "*CUSTOM*" marker comes from the Add Custom Track option. Clicking the edit
			// button goes through requireSelection and then opens TrackEditActivity for the new
			// track.
			editButton.callOnClick();
			return;
		}

		// Get the last known location, as is needed for some searches.
		double lat = 0, lng = 0;
		Location loc = app.getLastLocation();
		if (loc != null) {
			lat = loc.getLatitude();
			lng = loc.getLongitude();
		}

		// Find matching tracks.
		LocationTracks lt = null;
		// With no fix and no search text, lt stays null, so the not-found branch runs and the
		// nearby-search message is shown.
		if ((lat < 0.0001 && lat > -0.0001 &&
			 lng < 0.0001 && lng > -0.0001) &&
			(search == null || search.isEmpty())) {
			// No current position, no search, so nothing.
		} else {
			lt = new LocationTracks(lat, lng, false, app.sessionMode == 0, search);
		}

		if (lt == null || lt.getCount() <= 0) {
			// A failed name search removes the blank track just inserted. A failed nearby
			// search keeps it and offers the custom editor instead.
			if (search != null) {
				// Passing true deletes at once without a prompt. The selection then shifts as
				// described in deleteTrack.
				deleteSelectedTrack(true);
				scrollToSelected();
				AppUtils.showMessageThen(this, "No tracks found. Please try an alternate name, abbreviation, or search for nearby tracks.", new Runnable() {
					@Override
					public void run() {
						showSearchDialog();
					}
				} );
			} else {
				AppUtils.showMessageThen(this, "No nearby tracks found. You can instead create a custom track.", new Runnable() {
					@Override
					public void run() {
						editButton.callOnClick();
					}
				} );
			}
			return;
		}

		// The matches reach TrackNewActivity through fields on the app object rather than through
		// the intent. Request code 1 is the value onActivityResult looks for.
		app.jobCount = 0;
		app.locationTracks = lt;
		Intent intent = new Intent(this, TrackNewActivity.class);
		startActivityForResult(intent, 1);
	}

	/** -------------------------------------------------------------------------------------------
	 * Show the dialog box to add a track.
	 */
	private void showAddTrackDialog() {
		// names and runnables are parallel lists, and the tapped row's index picks the runnable to
		// run. Any new option must be added to both lists at the same position.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		builder.setTitle("Add New Track");

		List<String> names = new ArrayList<String>();
		final List<Runnable> runnables = new ArrayList<Runnable>();

		names.add("Search Nearby Tracks");
		runnables.add(new Runnable() {
			@Override
			public void run() {
				createTrack(null);
			}
		});

		names.add("Search by Name");
		runnables.add(new Runnable() {
			@Override
			public void run() {
				scrollToSelected();
				showSearchDialog();
			}
		});

		names.add("Import QR Code");
		runnables.add(new Runnable() {
			@Override
			public void run() {
				startQrScan();
			}
		});

		names.add("Add Custom Track");
		runnables.add(new Runnable() {
			@Override
			public void run() {
				createTrack("*CUSTOM*");
			}
		});

		builder.setSingleChoiceItems(names.toArray(new String[names.size()]), -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The bounds check keeps an unexpected index from reaching runnables.get.
				if (which >= 0 && which < runnables.size()) {
					runnables.get(which).run();
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				scrollToSelected();
				dialog.dismiss();
			}
		});

		builder.setCancelable(true);
		builder.show();
	}

	/** -------------------------------------------------------------------------------------------
	 * Show the search dialog, and add the track.
	 */
	private void showSearchDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		builder.setTitle("Search for Track");

		// Set up the input
		final EditText input = new EditText(this);

		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint(" name or partial name");
		input.setHintTextColor(Color.GRAY);
		input.setText("");
		input.setTextColor(Color.WHITE);
		input.setBackgroundColor(Color.DKGRAY);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Text is trimmed before the length test, so " ab " becomes "ab", has length 2,
				// and is rejected with a message and no track created.
				final String text = input.getText().toString().trim();
				if (text.length() >= 3) {
					createTrack(text);
				} else {
					AppUtils.showMessage(TrackActivity.this, "Search text must be at least 3 characters long");
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/** -------------------------------------------------------------------------------------------
	 * Start the QR code scan screen.
	 */
	private void startQrScan() {
		if (trackRecord == null) {
			return;
		}

		// Scan QR code
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			AppUtils.showMessage(this, "Sorry, this feature requires Android 4.2 or newer");
			return;
		}

		Intent intent = new Intent(this, TrackScanActivity.class);
		startActivity(intent);
	}

	/** -------------------------------------------------------------------------------------------
	 * Share the current track by generating a barcode image.
	 */
	private void shareTrack() {
		// Sharing needs API 19 or newer. The share button has already called requireSelection
		// before this runs.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			AppUtils.showMessage(this, "Sorry, this feature requires Android 4.4 or newer");
			return;
		}

		// Generate a share image.
		String dir = StorageUtils.getStoragePath(this, 1);
		// Falls back to "/" when no storage path is returned.
		final String folder = dir != null ? dir : "/";

		String image = "share.jpg";
		// createShareImage writes share.jpg into this folder. A null return means the export
		// failed, and a message has already been shown.
		Bitmap bitmap = createShareImage(folder, image);
		if (bitmap == null) {
			return;
		}
		StorageUtils.scanMedia(this, new File(folder, image));

		// Show the result.
		final String shareTitle = "Share Track QR Code";

		final String shareText = ("This track setup data can be imported into the TrackAddict app." + "http://tracks.example/TA").trim();

		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		builder.setTitle(shareTitle);
		builder.setMessage("");

		ImageView imageView = new ImageView(this);
		// Setting the density changes how large the ImageView draws the bitmap.
		bitmap.setDensity(180);
		imageView.setImageBitmap(bitmap);
		builder.setView(imageView);

		builder.setPositiveButton("Social Media", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Copy to clipboard
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					// The share text goes on the clipboard so the user can paste it into targets
					// that drop it. The JPEG is then shared by its file name.
					ClipData clip = ClipData.newPlainText("TrackAddict stats", shareText);
					clipboard.setPrimaryClip(clip);
				}
				FileProvider.shareFile(TrackActivity.this, 1, image, shareTitle, "Track QR Code", shareText);
				scrollToSelected();
				dialog.dismiss();	
			}
		});

		builder.setNeutralButton("Save Photo", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Copy our image to the gallery.
				File fGallery = null;
				{
					// The file name comes from a timestamp, with createTempFile adding its own
					// suffix. Any failure, including a file that cannot be written, falls back to
					// "Image-<date time>.jpg" under storage path 2.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
					String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));

					File gallery = OurApp.getVideoDirectory();
					try {
						fGallery = File.createTempFile(currentDateandTime, ".jpg", gallery);
						if (fGallery == null || !fGallery.canWrite()) {
							throw new Exception("NULL or non-writable gallery file");
						}
					}
					catch (Exception ex) {
						String s = StorageUtils.getStoragePath(TrackActivity.this, 2);
						if (s == null) {
							s = "/";
						}
						String image =  "Image-" + Core.timeGetDateTime() + ".jpg";
						fGallery = new File(s, image);
					}
				}
				// Copies the JPEG that createShareImage saved, so it depends on the same folder
				// and the "share.jpg" name used in shareTrack.
				StorageUtils.copyFile(new File(folder, "share.jpg"), fGallery);

				StorageUtils.scanMedia(TrackActivity.this, fGallery);
				Log.i("TrackAddict", "Saved image to: " + fGallery.toString());

				scrollToSelected();
				dialog.dismiss();	
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				scrollToSelected();
				dialog.dismiss();	
			}
		});

		builder.setCancelable(true);
		builder.show();
	}

	/** -------------------------------------------------------------------------------------------
	 * Reload the track list.
	 */
	private void refreshList() {
		refreshTracks();
	}

	/** -------------------------------------------------------------------------------------------
	 * Build the track QR code share image and save it as a JPEG.
	 * @param path		path
	 * @param name		file name
	 * @return the image (or null on error).
	 */
	private Bitmap createShareImage(String path, String name) {
		OurApp app = (OurApp)getApplicationContext();

		// Uses the app's current id, which selectTrack set, to pick the track to export.
		int id = app.getCurrentTrackId();

		// Generate QR code image
		String s = trackRecord.exportData(id);
		if (s == null) {
			AppUtils.showMessage(this, "Failed to generate track export data!");
			return null;
		}

		Bitmap qrBitmap;
		{
			// The QR payload is the export string with every '-' changed to '+' and a fixed prefix
			// in front.
			String qrData = "TRACKADDICT:" + s.replace('-', '+');

			QrCode qrc = QrCode.encode(qrData, QrCode.ErrorCorrection.MEDIUM);

			// Use a larger scale if the code comes out small.
			int scale = 4;
			qrBitmap = qrc.toBitmap(scale, 0);
			if (qrBitmap.getWidth() < 140 ||
				qrBitmap.getHeight() < 140) {
				qrBitmap = qrc.toBitmap(6, 0);
			}
		}

		// Adds 100 black pixels on each side, so a 198-pixel code gives a 398 by 398 image.
		final int SIDEBAND = 100;
		final int WIDTH = qrBitmap.getWidth() + SIDEBAND * 2;
		final int HEIGHT = qrBitmap.getHeight() + SIDEBAND * 2;

		// Create the working bitmap and canvas.
		Bitmap bitmapImage = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapImage);
		canvas.drawRGB(0, 0, 0);

		// Paint for overlay text 
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		textPaint.setColor(Color.WHITE);

		// Draw the APP bitmap
		int lt = 8, rt = WIDTH - lt;
		// The header fills the box from (8,6) to (WIDTH-9,113). A plugin's header.png is used when
		// the notifier has a plugin path, and the built-in logo otherwise.
		int tp = 6, bt = 113;

		{
			Bitmap appBitmap = null;

			if (app.notifier.hasPluginPath()) {
				appBitmap = app.notifier.loadBitmap("header.png");
			}
			if (appBitmap == null) {
				appBitmap = BitmapUtils.loadResourceBitmap(this, R.drawable.logo);
			}
			if (appBitmap != null) {
				Rect rcDest = new Rect(lt, tp, rt-1, bt);
				BitmapUtils.drawScaled(appBitmap, bitmapImage, rcDest, 2);
			}
		}

		// Draw the QR Code image below the header
		final int QR_MARGIN = 20;
		final int lft = SIDEBAND, rgt = lft + qrBitmap.getWidth();
		// The code is placed at y=140, below the header. The white rectangle reaches 20 pixels
		// past it on every side, so for a 198-pixel code it spans (80,120) to (317,357).
		final int qrTop = 140,
			qrBottom = qrTop + qrBitmap.getHeight();

		// Draw a white border around the QR code
		{
			Rect rc = new Rect(lft - QR_MARGIN, qrTop - QR_MARGIN, rgt - 1 + QR_MARGIN, qrBottom - 1 + QR_MARGIN);
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			canvas.drawRect(rc, p);
		}
		canvas.drawBitmap(qrBitmap, lft, qrTop, new Paint(Paint.ANTI_ALIAS_FLAG));

		// Print the track name.
		{
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextAlign(Paint.Align.CENTER);
			int x = WIDTH / 2;
			// The name's baseline ends up at HEIGHT-24, which is 374 for a 398-pixel image.
			int y = HEIGHT - 40;

			textPaint.setTextSize(16);
			y += 16;

			TrackRecord.TrackData data = trackRecord.getData(id);
			if (data != null) {
				canvas.drawText(data.name, x, y, textPaint);
			}
		}

		// Print the scan instructions.
		{
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.WHITE);
			textPaint.setTextAlign(Paint.Align.CENTER);
			int x = WIDTH / 2;
			// The instruction baseline is 18 pixels below the name, at HEIGHT-6, which is 392 for
			// a 398-pixel image.
			int y = HEIGHT - 40 + 16;

			textPaint.setTextSize(11);
			y += 18;

			String smode = "track";
			// Picks the wording for the session mode; other modes fall back to "track".
			switch (app.sessionMode) {
				case 1: smode = "Segment track";	break;
				case 0: smode = "Circuit track";	break;
				case 3: smode = "4x4 Trail";		break;
			}
			canvas.drawText("Scan this QR Code from the " + smode + " selection screen", x, y, textPaint);
		}

		// Writes the file that shareTrack later shares and copies. Whether the save succeeded is
		// not checked here.
		BitmapUtils.saveJpeg(bitmapImage, path, name);

		return bitmapImage;
	}

	/**
	 * Select the current cursor item, scrolling to center if needed.
	 */
	public void scrollToSelected() {
		// Nothing to scroll to when no track is selected.
		if (selectedTrackId < 0) {
			return;
		}

		// The row is selected 250 ms later rather than at once. requestFocusFromTouch comes first,
		// and setSelection then moves the list to the selected row.
		tracksList.postDelayed(new Runnable() {
			ListView listView;
			{
				listView = tracksList;
			}

			@Override
			public void run() {
				if (listView == null) {
					return;
				}
				listView.requestFocusFromTouch();
				listView.setSelection(selectedTrackId);
			}
		}, 250);
	}

	/** -------------------------------------------------------------------------------------------
	 * Return TRUE if a track selection has been made.
	 * @return	true if so
	 */
	boolean requireSelection() {
		// A valid selection lies between 0 and count-1 on a loaded record. Otherwise the user is
		// told and false is returned.
		if (trackRecord == null || selectedTrackId < 0 || selectedTrackId >= trackRecord.getCount()) {
			AppUtils.showMessage(this, "You must add or select a track to use this function");
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both flags are cleared on every result, and only request code 1 (TrackNewActivity) sets
		// either of them.
		resultCanceled = false;		
		resultOk = false;		
		if (requestCode == 1) {
			if (resultCode == RESULT_CANCELED) {
				resultCanceled = true;
			} else if (resultCode == RESULT_OK) {
				resultOk = true;
			}
		}
	}

	/** -------------------------------------------------------------------------------------------
	 * Main create entry point for visual creation.
	 * @param savedInstanceState	
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Add resources from XML layout file, then the rest.
		setContentView(R.layout.activity_track);

		headerLayout = (RelativeLayout)findViewById(R.id.layout_header);
		titleText = (TextView)headerLayout.findViewById(R.id.text_title);
		tabTitleText = (TextView)headerLayout.findViewById(R.id.text_tab_title); 
		{
			tabTitleText.setText("SELECT\nTRACK");
		}
		newTrackButton = (Button)findViewById(R.id.button_new);
		{
			newTrackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Let the user add a new track to our list
					showAddTrackDialog();
				}
			});
		}

		shareButton = (Button)findViewById(R.id.button_share);
		{
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!requireSelection()) {
						return;
					}
					shareTrack();
				}
			});
		}

		editButton = (Button)findViewById(R.id.button_edit);
		{
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!requireSelection()) {
						return;
					}
					openTrackEditor(false);
				}
			});
		}

		tracksCountText = (TextView)findViewById(R.id.text_tracks);

		tracksList = (ListView)findViewById(R.id.list_tracks);
		// A tap selects without scrolling, since the row is already on screen.
		tracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selectTrack(position, false);
			}
		});
		tracksList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Get the X position, scaled by its precision.
				float x = event.getX() * event.getXPrecision();

				int action = event.getActionMasked();		// For ACTION_POINTER_DOWN, etc

				switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						swipeStartX = x;
						swipedLeft = false;
						swipedRight = false;
						break;

					case MotionEvent.ACTION_MOVE:
						// Moves are only judged after an ACTION_DOWN has recorded a start
						// position.
						if (!(swipeStartX < 0)) {
							// With a threshold of 270 and a start at 800, moving below 530 turns
							// edit mode on and moving above 1070 turns it off. Returning true
							// consumes the move so the ListView does not scroll.
							if (x < swipeStartX - swipeThreshold) {
								if (!swipedLeft) {
									swipedLeft = true;
									swipedRight = false;
									if (trackAdapter != null) {
										trackAdapter.setEditMode(true);
									}
								}
								return true;					// Found, skip ListView processing
							} else if (x > swipeStartX + swipeThreshold) {
								if (!swipedRight) {
									swipedRight = true;
									swipedLeft = false;
									if (trackAdapter != null) {
										trackAdapter.setEditMode(false);
									}
								}
								return true;					// Found, skip ListView processing
							}
						}
						break;

					case MotionEvent.ACTION_UP:
						// Clearing the start ends the gesture. Consuming the UP after a swipe
						// stops the ListView from treating it as a tap on a row.
						swipeStartX = -1;
						if (swipedLeft) {
							return true;					// Found, skip ListView processing
						} else if (swipedRight) {
							return true;					// Found, skip ListView processing
						}
						break;

					default:
						break;
				}

				return false;
			}
		});

		footerText = (TextView)findViewById(R.id.text_footer);
	}

	/** -------------------------------------------------------------------------------------------
	 * Release the track record when leaving.
	 */
	@Override
	protected void onPause() {
		// After this point, dialogs or runnables that are still pending find trackRecord null,
		// which is why deleteTrack's runnable checks it again.
		if (trackRecord != null) {
			trackRecord.release();
			trackRecord = null;
		}
		super.onPause();
	}

	/** -------------------------------------------------------------------------------------------
	 * Refresh the track list and handle the result of adding a track.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		OurApp app = (OurApp) getApplicationContext();
		app.attachContext(this);

		app.applyServiceFlags(253);

		app.lastSessionMode = -1;

		titleText.setText( app.getSessionTitle().toUpperCase() );

		// Swipe distance is a fraction of the screen width.
		swipeThreshold = 100;
		try {
			Point point = new Point();
			getWindowManager().getDefaultDisplay().getSize(point);

			final float SCREEN_PERCENT = 0.25f;

			// For example, a 1080-pixel-wide screen gives 270 pixels. If reading the size fails,
			// the value stays at 100.
			swipeThreshold = ((float)point.x) * SCREEN_PERCENT;
		} catch (Exception ex) {
			Log.e("TrackAddict", "Exception getting display size: " + ex.toString());
		}

		// The list is reloaded before the result flags are handled, so the deletion and the
		// finish-point check below act on a fresh record and selection.
		refreshList();

		// New tracks added.
		if (resultCanceled) {
			resultCanceled = false;

			// The new track was not filled in, so delete it.
			deleteSelectedTrack(true);
		}
		else if (resultOk) {
			resultOk = false;

			// No finish point yet, so open the track editor.
			if (!hasFinishPoint()) {
				// hasFinishPoint is false here, so openTrackEditor takes its else branch and opens
				// TrackEditActivity.
				openTrackEditor(true);
			}
		}
		else {
			// Check for first use
			SharedPreferences prefs = getSharedPreferences("Prefs",MODE_PRIVATE);
			if (prefs != null) {
				// Defaults to true and is written as false before the message is shown, so the
				// help text appears only once.
				boolean bFirstUse = prefs.getBoolean("TrackFirstUse", true);
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("TrackFirstUse", false);
					edit.commit();
				}
				if (bFirstUse) {
					AppUtils.showMessage(this, "Use this screen to select a track (and timing points) to use for your next session. \n\nTap on 'Add New Track' to add or import a track to your list. \n\nOnce you have tracks in this list, tap on the one you want, then use the Back button to exit so that you can go start a new session recording.");
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Handle delete track

	public void confirmDeleteTrack(int trackId) {
		// Passes false so the user is asked before the track is deleted.
		deleteTrack(trackId, false);
	}

	public void deleteTrack(final int trackId, boolean bNow) {
		if (trackRecord == null) {
			return;
		}

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Checked again because the runnable can run from the dialog after onPause has
				// released the record.
				if (trackRecord == null) {
					return;
				}

				trackRecord.delete(trackId);
				trackRecord.save();

				// Shift the selection when a track at or before it is removed.
				if (trackId <= selectedTrackId && selectedTrackId > 0) {
					selectedTrackId--;
				}

				loadTracks(selectedTrackId);
			}
		};

		if (bNow) {
			runnable.run();
		} else {
			// Prompt for deletion
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

			// The prompt reads the name of the track being deleted.
			builder.setMessage("Delete '" + trackRecord.getData(trackId).name + "'?");

			// Set up the buttons
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Any button other than these two returns without cancelling the dialog. After
					// a confirmed delete the list has already been reloaded.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							runnable.run();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							scrollToSelected();
							break;

						default:
							return;
					}
					dialog.cancel();
				}
			};
			builder.setCancelable(true);
			builder.setPositiveButton("Yes, Delete Track", listener);
			builder.setNegativeButton("No, Cancel", listener);
			builder.show();
		}
	}

	/** -------------------------------------------------------------------------------------------
	 * Delete the currently selected track.
	 */
	public void deleteSelectedTrack(boolean bNow) { 
		// selectedTrackId may be -1 when nothing is selected.
		deleteTrack(selectedTrackId, bNow);
	}

	/** -------------------------------------------------------------------------------------------
	 * Edit the currently selected track, going directly to the map editor if requested and the
	 * track has a finish point.
	 * @param bSkipEditor	true to drop directly into our map editor
	 */
	public void openTrackEditor(boolean bSkipEditor) {
		// Allow user to edit the track.
		Intent intent;

		// The map editor is opened only when it is requested and a finish point exists; it gets
		// the track id, the type, point -1 and SetNewPoint false. TrackEditActivity gets no
		// extras.
		if (bSkipEditor && hasFinishPoint()) {
			intent = new Intent(this, TrackMapActivity.class);
			intent.putExtra("TrackID", selectedTrackId);
			intent.putExtra("TrackType", trackType);
			intent.putExtra("TrackPoint", -1);
			intent.putExtra("SetNewPoint", false);
		}
		else {
			intent = new Intent(this, TrackEditActivity.class);
		}
		startActivity(intent);
	}

} // class TrackActivity
