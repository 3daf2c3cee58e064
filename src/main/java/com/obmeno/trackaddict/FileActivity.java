/*
 * Shows one recorded session: its title, storage location, a lap or run list built from the
 * session data loaded in RRDV, and an editable notes box saved to a .txt file beside the data
 * file. Its menus let the user view the video, share, rename, move or delete the session. The
 * session path arrives through intent extras or saved state. onResume reloads preferences and
 * notes, then calls updateViews, which finds the data and video files that share the session's
 * base name and rebuilds the lap list. The lap selection is copied from the list adapter on pause
 * and before video activities start, so putRangeExtras can turn it into time ranges. Setting
 * filePath to null marks the session as gone, so the next onResume finishes the activity.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.hpt.AppUtils;
import app.hpt.BitmapUtils;
import app.hpt.StorageUtils;

import core.Core;
import core.RRDV;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FileActivity extends Activity {
	/**
	 * Takes focus in onPause so the notes field does not keep it.
	 */
	private LinearLayout defaultFocusLayout;
	
	private TextView titleText;
	private TextView subtitleText;
	private TextView storageText;
	private TextView lapsText;
	private Button optionsButton;
	private ListView lapList;
	private LinearLayout notesHeader;
	private TextView notesLabel, notesExpand;
	private EditText notesEdit;

	private Button videoButton;
	private Button shareButton;
	private Button fileButton;
	
	/**
	 * Package-visible because DeleteClickListener reads it and AfterDeleteAction clears it. Null
	 * or empty means the session is gone, and onResume then finishes the activity.
	 */
	String filePath = null;
	/**
	 * Index from StorageUtils.findStorageTypeIndex. updateViews labels 2, 3 and 4 as externally
	 * accessible, SD card and USB device, and any other value as internal. The move and
	 * USB-sharing choices also branch on it.
	 */
	private int storageType = 0;
	private boolean hasVideo = false;
	private String videoPath = null;
	private boolean hasMultipleVideoParts = false;
	private String dataFilePath = null;
	private boolean hasDataFile = false;
	private String sessionTitle = null;
	private String sessionSubTitle = null;
	private LapListAdapter lapAdapter = null;
	/**
	 * Set by refreshLapList to the fastest interval after the first one; -1 means none. Share
	 * labels and the rendered image show a best time only when this is above 0.
	 */
	private int bestLapIndex = -1;
	/**
	 * Starts far above any real lap so that the first compared time replaces it.
	 */
	private double bestLapTime = 9.99999999E07;
	/**
	 * Lap range picked in the list, copied from the adapter by saveLapSelection; -1 means nothing
	 * is picked. It survives recreation through the saved instance state.
	 */
	private int selectedLapFirst = -1;
	private int selectedLapLast = -1;
	/**
	 * 0 shows lap times, 1 adds sector times, and 2 also adds speed and braking stats. It is read
	 * from and written to the "Prefs" preferences.
	 */
	private int displayOption = 2;

    
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
    	
        //get fields from previous activity/instance
		boolean openFail = false;
    	// Intent extras are used only on a fresh start. A recreated activity reads its own saved
    	// values, including the lap selection, which the intent never carries.
    	if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
		        filePath = extras.getString("FilePath");
		        sessionTitle = extras.getString("Title");
		        sessionSubTitle = extras.getString("SubTitle");
		        openFail = extras.getBoolean("OpenFail", false);
			}
    	} else {
            filePath = savedInstanceState.getString("FilePath");
            sessionTitle = savedInstanceState.getString("Title");
            sessionSubTitle = savedInstanceState.getString("SubTitle");
            selectedLapFirst = savedInstanceState.getInt("SelectLapFirst", selectedLapFirst);
            selectedLapLast = savedInstanceState.getInt("SelectLapLast", selectedLapLast);
    	}
        // Missing values become empty strings so later length checks and string joins never meet
        // null. An empty path still makes onResume finish.
        if (filePath == null)
        	filePath = "";
        if (sessionTitle == null)
        	sessionTitle = "";
        if (sessionSubTitle == null)
        	sessionSubTitle = "";
		// OpenFail is read only from the intent, so the error shows on the first start and not
		// after recreation.
		if (openFail)
			AppUtils.showMessage(FileActivity.this, "Error reading data file!");
		
		//set up controls and event handlers
        defaultFocusLayout = (LinearLayout)findViewById(R.id.layout_defaultfocus);
        titleText = (TextView)findViewById(R.id.text_title);
        titleText.setText(sessionTitle);
        subtitleText = (TextView)findViewById(R.id.text_subtitle);
        subtitleText.setText(sessionSubTitle);
        storageText = (TextView)findViewById(R.id.text_storage);
        storageText.setText("");
        lapsText = (TextView)findViewById(R.id.text_laps);
        optionsButton = (Button)findViewById(R.id.button_options);
        optionsButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
                showDisplayOptions();
            }
        });
        lapList = (ListView)findViewById(R.id.list_laps);
        notesHeader = (LinearLayout)findViewById(R.id.layout_notes_header);
        notesLabel = (TextView)findViewById(R.id.text_noteslabel);
        notesExpand = (TextView)findViewById(R.id.text_notesexpand);
        notesEdit = (EditText)findViewById(R.id.edit_notes);
		// Shared by the header, the label and the expand text. A box with at most one line counts
		// as collapsed and grows to 6 lines in portrait or 4 in landscape. Setting min and max
		// lines together fixes the height in both states.
		final View.OnClickListener toggleNotes = new View.OnClickListener() {
            public void onClick(View v) {
            	int newLines = 1;
            	if (notesEdit.getMaxLines() <= 1) {
            		//expand
                	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                		newLines = 6;
                	else
                		newLines = 4;
                	notesExpand.setText("(collapse)  ");
            	} else {
            		//collapse
            		notesExpand.setText("(expand)  ");
            	}
            	notesEdit.setMinLines(newLines);
            	notesEdit.setMaxLines(newLines);
            }
        };
		notesHeader.setOnClickListener(toggleNotes);
        notesLabel.setOnClickListener(toggleNotes);
        notesExpand.setOnClickListener(toggleNotes);
		// Focusing the collapsed notes expands them; losing focus leaves the size unchanged.
		notesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                final boolean expanded = (notesEdit.getMaxLines() <= 1) ? false : true;
                if (hasFocus == true && expanded == false)
                	toggleNotes.onClick(notesExpand);
            }
        });
        videoButton = (Button)findViewById(R.id.button_video);
        videoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Ignores a press made when the last updateVideoState found no video.
            	if (hasVideo == false)
            		return;
        		Intent intent = new Intent(FileActivity.this, OutputActivity.class);
        		intent.putExtra("ExportMode", false);
        		intent.putExtra("FilePath", filePath);
        		intent.putExtra("VideoFilePath", videoPath);
        		// Adds the start, end, preview and freeze times derived from the lap selection;
        		// putRangeExtras first refreshes that selection from the adapter.
        		putRangeExtras(intent);
        		startActivity(intent);
            }
        });
        shareButton = (Button)findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showShareDialog();
            }
        });
        fileButton = (Button)findViewById(R.id.button_file);
        fileButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showFileOptions();
            }
        });
    }
    
    @Override
    protected void onPause() {
    	// The selection is copied first so that a following onSaveInstanceState stores the current
    	// range. Notes are then written to their text file before focus moves away from the edit
    	// box.
    	saveLapSelection();
    	((OurApp)getApplicationContext()).raceSendEnabled = true;
        //save notes changes
        syncNotesFile(true);
    	defaultFocusLayout.requestFocus();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // A path cleared by deletion or a move, or one that never arrived in the extras, ends the
        // activity here instead of showing an empty session.
        if (filePath == null || filePath.length() <= 0) {
        	finish();
        	return;
        }
    	OurApp ourApp = (OurApp)getApplicationContext();
        ourApp.attachContext(this);
        ourApp.applyServiceFlags(0);
	    SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		if (prefs != null) {
		    displayOption = prefs.getInt("DisplayOption", displayOption);
		}
    	// Notes load before updateViews. Their fallback to the vehicle name reads from the session
    	// data already loaded in RRDV.
    	syncNotesFile(false);
    	updateViews();
    	// In portrait the notes open expanded, through the same toggle the header uses.
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && notesEdit.getMaxLines() <= 1) {
    		notesExpand.callOnClick();
    	}
    	// Display objects and the overlay are cleared, then the loaded data's length is checked.
    	// Under 0.0001 seconds counts as nothing loaded, so the sessions list opens and the path
    	// is cleared, which makes the next resume here finish.
    	RRDV.dispObjRemoveAll();
    	RRDV.overlayRelease();
		double length = RRDV.inputHandlerGetLength(0);
		if (length < 0.0001) {
			filePath = null;
			Intent intent = new Intent(FileActivity.this, SessionsActivity.class);
			startActivity(intent);
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores exactly the keys that onCreate reads back when savedInstanceState is not null.
        savedInstanceState.putString("FilePath", filePath);
        savedInstanceState.putString("Title", sessionTitle);
        savedInstanceState.putString("SubTitle", sessionSubTitle);
        savedInstanceState.putInt("SelectLapFirst", selectedLapFirst);
        savedInstanceState.putInt("SelectLapLast", selectedLapLast);
        super.onSaveInstanceState(savedInstanceState);
    }
    
	/**
	 * Without an adapter the earlier values stay, such as those restored from saved state before
	 * the first list build.
	 */
	private void saveLapSelection() {
		if (lapAdapter != null) {
	    	selectedLapFirst = lapAdapter.getSelectionStart();
	    	selectedLapLast = lapAdapter.getSelectionEnd();
		}
	}

	/**
	 * Package-visible so AfterDeleteAction can refresh after only the video is deleted. File
	 * checks run before the button and subtitle use their results, and the list is rebuilt last
	 * because the adapter takes hasVideo. For example, a subtitle "Track A" becomes "Track A,
	 * Video", or "Track A, Video+" when a "-01.mp4" part exists.
	 */
	final void updateViews() {
		storageType = StorageUtils.findStorageTypeIndex(FileActivity.this, filePath);
		String storageName = "Internal";
		switch (storageType) {
		case 2:
	    	storageName = "Externally Accessible";
			break;
		case 3:
	    	storageName = "SD Card";
			break;
		case 4:
	    	storageName = "USB Device";
			break;
		default:
			break;
		}
		storageText.setText("Storage: " + storageName);

		updateDataFileState();
		updateVideoState();
		if (hasVideo)
			videoButton.setVisibility(View.VISIBLE);
		else
			videoButton.setVisibility(View.INVISIBLE);
        String videoStr = (hasVideo) ? ", Video" + ((hasMultipleVideoParts) ? "+" : "") : "";
        subtitleText.setText(sessionSubTitle + videoStr);
        refreshLapList();
	}

	/**
	 * Notes live beside the data file with the extension swapped, so "/d/Log-1.csv" pairs with
	 * "/d/Log-1.txt". A path with no dot, or with its only dot first, is skipped. Saving writes
	 * the text and has the media scanner index the file.
	 */
	private void syncNotesFile(boolean saveData) {
		if (filePath == null || filePath.length() == 0 || notesEdit == null)
			return;
		//single session
		int dot = filePath.lastIndexOf(".");
		if (dot <= 0)
			return;
		String notesFilePath = filePath.substring(0, dot) + ".txt";
		File txtFile = new File(notesFilePath);
		if (saveData == true) {
			//save it
			AppUtils.writeTextFile(notesEdit.getText().toString(), txtFile);
			StorageUtils.scanMedia(FileActivity.this, txtFile);
		} else {
			//load it
			String txtData = AppUtils.readTextFile(txtFile);
			// A null read falls back to a field name from the loaded data. A missing name or the
			// "Unknown Make/Model" placeholder leaves the box empty.
			if (txtData == null) {
				//load the vehicle name instead
				txtData = RRDV.inputHandlerGetDataFieldName(0, 1879048192);
				if (txtData == null || txtData.compareToIgnoreCase("Unknown Make/Model") == 0)
					txtData = "";
			}
			notesEdit.setText(txtData);
		}
	}

	/**
	 * The current displayOption marks the checked row, so it must stay a valid row index. A pick
	 * is mapped through optionArr, forced to 2 if outside 0..2, committed to preferences, and the
	 * list is rebuilt with it.
	 */
	private void showDisplayOptions() {
    	Builder alert = new AlertDialog.Builder(FileActivity.this, AlertDialog.THEME_HOLO_DARK);
    	alert.setTitle("Display Options");
    	final int[] optionArr = new int[32];
    	String[] items = new String[32];
    	int n = 0;
    	//add list items
    	optionArr[n] = 0;
    	items[n] = "Lap Times";
    	n++;
    	optionArr[n] = 1;
    	items[n] = "Lap + Sector Times";
    	n++;
    	optionArr[n] = 2;
    	items[n] = "Lap + Sectors + Stats";
    	n++;
    	//set up the list dialog
    	String[] array = new String[n];
    	for (int j = 0; j < n; j++)
    		array[j] = items[j];
    	alert.setSingleChoiceItems(array, displayOption, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    			if (whichButton >= 0) {
    				displayOption = optionArr[whichButton];
    				if (displayOption < 0 || displayOption >= 3)
    					displayOption = 2;
    				SharedPreferences.Editor prefEditor = getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
    				if (prefEditor != null) {
         		    	prefEditor.putInt("DisplayOption", displayOption);
        				prefEditor.commit();
    				}
    				refreshLapList();
    			}
    		}
    	});
    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.cancel();
    		}
    	});
    	alert.setCancelable(true);
    	alert.show();
    }
	
	/**
	 * Turns the lap selection into video times using split times, where split N is where lap N
	 * starts. For example, with run type 0, lapCount 5, laps 1 to 2 selected, split 1 at 40.0,
	 * split 3 at 200.0 and length 600, the preview is 40.01, the start is 32.0 and the end is
	 * 208.0.
	 */
	private void putRangeExtras(Intent intent) {
		saveLapSelection();
		double rangeStart = 0.0;
		double rangeEnd = 0.0;
		double previewTime = 0.0;
		double freezeTime = 0.0;
		int runType = (int) Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, 37));
		int lapCount = (int) Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, 8));
    	if (selectedLapFirst >= 0 && selectedLapLast >= selectedLapFirst) {
    		//set video range based on selected laps
    		if (selectedLapFirst <= lapCount)
    			previewTime = getSplitTime(selectedLapFirst);
    		else
    			previewTime = getSplitTime(lapCount);
    		//set start/end roll times
			if (selectedLapFirst == 1) {
				//started lap 1, roll a few seconds earlier, too
				if (runType == 0)	//lap timing type
					rangeStart = (previewTime - 8.0);
				else
					rangeStart = (previewTime - 5.0);
			} else {
				//go to requested lap time for video start roll
				rangeStart = previewTime;
			}
			// The end is 8 s after the split that closes the last selected lap; without such a
			// split it stays 0.
			if (selectedLapLast + 1 <= lapCount)
				rangeEnd = getSplitTime(selectedLapLast + 1) + 8.0;
    	} else if (lapCount >= 1) {
    		//not enough info to set video range based on laps, so set it from first to last lap instead
			previewTime = getSplitTime(1);	//go to lap 1 time for video start roll
			if (runType == 0)	//lap timing type
				rangeStart = (previewTime - 8.0);
			else
				rangeStart = (previewTime - 5.0);
			if (lapCount > 1) {
				rangeEnd = getSplitTime(lapCount) + 8.0;
			}
    	}
    	//check times for out-of-bounds values
		double totalLength = RRDV.inputHandlerGetLength(0);
		// The 0.01 s nudge puts the preview just past the split. Preview and start are then
		// clamped into 0..length.
		previewTime += 0.01;
		if (previewTime < 0.0)
			previewTime = 0.0;
		else if (previewTime > totalLength)
			previewTime = totalLength;
		if (rangeStart < 0.0)
			rangeStart = 0.0;
		else if (rangeStart > totalLength)
			rangeStart = totalLength;
		// An end outside the data is set to 0 rather than clamped, the same value as an end that
		// was never computed.
		if (rangeEnd < 0.0 || rangeEnd > totalLength)
			rangeEnd = 0.0;
		// For run type 2 with at least two splits, the freeze time is split 2; otherwise it stays
		// 0.
		if (runType == 2 && lapCount >= 2) {
			//dragrace with at least 1 completed run
			freezeTime = getSplitTime(2);
		}
		//put extras into intent for video activity
		intent.putExtra("StartTime", rangeStart);
		intent.putExtra("EndTime", rangeEnd);
		intent.putExtra("PreviewTime", previewTime);
		intent.putExtra("FreezeOverlayTime", freezeTime);

    	// Only run type 0 gets a label. First 2 and last 4 gives "Laps 2 - 4", 3 and 3 gives "Lap
    	// 3", and first -1 gives "All Laps". Other cases, such as last below first, send null.
    	String selectLapRange = null;
    	if (runType == 0) {	//lap timing type
    		if (selectedLapLast > selectedLapFirst) {
    			selectLapRange = String.format(Locale.US, "Laps %d - %d", selectedLapFirst, selectedLapLast);
    		} else if (selectedLapFirst < 0) {
    			selectLapRange = "All Laps";
    		} else {
    			if (selectedLapFirst == selectedLapLast)
    				selectLapRange = String.format(Locale.US, "Lap %d", selectedLapFirst);
    		}
    	}
    	intent.putExtra("SelectLapRange", selectLapRange);
	}
    
	/**
	 * Looks for a file with the session's base name and ".tad", so "Log-1.csv" leads to
	 * "Log-1.tad". dataFilePath stays empty unless that file exists, and sendData offers format
	 * conversions only then.
	 */
	private void updateDataFileState() {
        hasDataFile = false;
        dataFilePath = "";
        if (filePath != null && filePath.length() >= 1) {
        	int dot = filePath.lastIndexOf(".");
            if (dot > 0) {
	            String possibleDataFilePath = filePath.substring(0, dot) + ".tad";
	            File dataFile = new File(possibleDataFilePath);
	            hasDataFile = dataFile.exists();
	            if (hasDataFile)
	            	dataFilePath = possibleDataFilePath;
            }
        }
	}

	/**
	 * Checks "<base>.mp4" for the video and "<base>-01.mp4" for a multi-part recording. The two
	 * flags are set independently, and videoPath stays empty when the single file is absent.
	 */
	private void updateVideoState() {
        hasVideo = false;
        videoPath = "";
        hasMultipleVideoParts = false;
        if (filePath != null && filePath.length() >= 1) {
        	int dot = filePath.lastIndexOf(".");
            if (dot > 0) {
                String nameStr = filePath.substring(0, dot);
                //single big video file
                String possibleVideoFilePath = nameStr + ".mp4";
                File videoFile = new File(possibleVideoFilePath);
                hasVideo = videoFile.exists();
                if (hasVideo)
                	videoPath = possibleVideoFilePath;
                //first of multi-part video files?
		        File videoFile2 = new File(nameStr + "-01.mp4");
		        hasMultipleVideoParts = videoFile2.exists();
            }
        }
	}
	
    /**
     * Notes are saved first. Video rows appear only when a video exists, so optionArr maps the
     * tapped row to a fixed action code; without video, rows 0 to 3 mean codes 5, 1, 3 and 4.
     */
    private void showShareDialog() {
    	syncNotesFile(true);	//save notes changes
    	
    	Builder alert = new AlertDialog.Builder(FileActivity.this, AlertDialog.THEME_HOLO_DARK);
    	alert.setTitle("Select Sharing Option");
    	final int[] optionArr = new int[32];
    	String[] items = new String[32];
    	int n = 0;
    	//add list items
    	boolean isLapTiming = true ? ((int)Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, 37)) == 0) : false;	//lap timing type
		optionArr[n] = 5;	
		// bestLapIndex comes from the last refreshLapList, so this label matches the list on
		// screen.
		items[n] = (isLapTiming && bestLapIndex > 0) ? "Share Best Lap Stats" : "Share Run Stats";
		n++;
    	optionArr[n] = 1;	
    	items[n] = hasDataFile ? "Send Data File \n(CSV / GPX / KML / VBO)" : "Send Raw Data File (CSV)";
    	n++;
    	if (hasVideo) {
	    	optionArr[n] = 0;
	    	items[n] = "Video+Data Export \n(Video with Data Overlay)";
	    	n++;
	    	optionArr[n] = 2;	
	    	items[n] = "Send Raw Video File";
	    	n++;
    	}
		optionArr[n] = 3;
		items[n] = "WiFi Transfer \nto TrackAddict or RaceRender";
		n++;
    	optionArr[n] = 4;
    	items[n] = "USB File Sharing \nto Computer";
    	n++;
    	//set up the list dialog
    	String[] array = new String[n];
    	for (int j = 0; j < n; j++)
    		array[j] = items[j];
    	alert.setItems(array, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int item) {
    			dialog.dismiss();
    			if (item >= 0) {
	    			switch (optionArr[item]) {
	    			case 0:
	                    // Export needs both VideoDataExporter support and the app's overlay flag.
	                    // Without the flag the user is offered the upgrade screen instead.
	                    if (VideoDataExporter.checkExportSupported(FileActivity.this) == false) {
	                        break;
	                    }
	                    if (((OurApp)getApplicationContext()).videoOverlayEnabled == true) {
	                		Intent intent = new Intent(FileActivity.this, OutputActivity.class);
	                		intent.putExtra("ExportMode", true);
	                		intent.putExtra("VideoFilePath", videoPath);
	                		putRangeExtras(intent);
	                		startActivity(intent);
	                    } else {
	                    	AlertDialog.Builder builder1 = new AlertDialog.Builder(FileActivity.this, AlertDialog.THEME_HOLO_DARK);
	                        builder1.setMessage("The Video+Data Export feature requires an upgrade. Would you like to view the Upgrades screen?");
	                        DialogInterface.OnClickListener dialogClickListener1 = new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                            	dialog.dismiss();
	                            	switch (which){
	                                	case DialogInterface.BUTTON_POSITIVE:
	    	                        		Intent intent = new Intent(FileActivity.this, UpgradeActivity.class);
	    	            					// These flags start the upgrade screen in a fresh task
	    	            					// with the existing one cleared, and the following
	    	            					// call suppresses the transition animation.
	    	            					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	            					startActivity(intent);
	    	            					overridePendingTransition(0, 0);
	                                    break;
	
	                                	case DialogInterface.BUTTON_NEGATIVE:
	                                    break;
	                            	}
	                            }
	                        };
	                        builder1.setCancelable(true);
	                        builder1.setPositiveButton("Yes", dialogClickListener1);
	                        builder1.setNegativeButton("No", dialogClickListener1);
	                        builder1.show();
	                    }
	    				break;
	    			case 1:
	    				sendData(false);
	    				break;
	    			case 2:
	    				sendData(true);
	    				break;
	    			case 3:
	    				// The video path is passed only when a video exists, so the HasVideo extra
	    				// that startWifiTransfer sets matches.
	    				startWifiTransfer(FileActivity.this, filePath, (hasVideo) ? videoPath : null);
	    				break;
	    			case 4:
	    				// Storage types 2 and 3 pass false. Every other type passes true, which
	    				// makes showUsbSharingInfo start with the move-first warning.
	    				showUsbSharingInfo(FileActivity.this, (storageType == 2 || storageType == 3) ? false : true);
	    				break;
	    			case 5:
		    			shareStats();
		    			break;
	    			}
    			}
    		}
    	});
    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.cancel();
    		}
    	});
    	alert.setCancelable(true);
    	alert.show();
    }

	/**
	 * A data send with a ".tad" file lets the user pick a format code for sendFileWithFormat: -1
	 * sends the raw file, and 0 to 3 request a conversion. Video sends, and data sends without
	 * ".tad", go straight through with -1.
	 */
	private void sendData(final boolean video) {
		if (video == false && hasDataFile == true) {
	    	Builder alert = new AlertDialog.Builder(FileActivity.this, AlertDialog.THEME_HOLO_DARK);
	    	alert.setTitle("Select Data Format to Send");
	    	final int[] optionArr = new int[32];
	    	String[] items = new String[32];
	    	int n = 0;
	    	//add list items
			optionArr[n] = -1;
			items[n] = "Raw CSV \n(TrackAddict & RaceRender)";
			n++;
			optionArr[n] = 0;
			items[n] = "Interpolated CSV \n(Spreadsheet)";
			n++;
			optionArr[n] = 1;
			items[n] = "GPS eXchange .GPX\n(Various GPS Tools)";
			n++;
			optionArr[n] = 2;
			items[n] = "Google Earth .KML";
			n++;
			optionArr[n] = 3;
			items[n] = ".VBO \n(Other Analysis Tools)";
			n++;
	    	//set up the list dialog
	    	String[] array = new String[n];
	    	for (int j = 0; j < n; j++)
	    		array[j] = items[j];
	    	alert.setItems(array, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int item) {
	    			dialog.dismiss();
	    			if (item >= 0)
	    				sendFileWithFormat(false, optionArr[item]);
	    		}
	    	});
	    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			dialog.cancel();
	    		}
	    	});
	    	alert.setCancelable(true);
	    	alert.show();
		} else {
			sendFileWithFormat(video, -1);
		}
	}
    
	/**
	 * Picks the source file, chooser title and message text for the kind of send, converts the
	 * ".tad" file for codes 0 to 3, builds a subject, then shares through FileProvider. A failed
	 * conversion shows a message and nothing is sent.
	 */
	private void sendFileWithFormat(final boolean video, final int format) {
		final OurApp app = (OurApp)getApplicationContext();
		// Sharing uses the session's own storage type unless a converted copy is made; that copy
		// lives in type 7.
		int extStorageType = storageType;
    	//set stuff and get data
		String textStr = "";
		File file = null;
		String fileName = null;
		String fileType = null;
		String srcFilePath = null;
		String title = "";
		String subTitle = "";
		String chooserTitle = null;
		if (video) {
			srcFilePath = videoPath;
			chooserTitle = "Send Raw Video File...";
			fileType = "mp4";
			textStr = "";
		} else if (format == -1) {
			//raw csv data info
			srcFilePath = filePath;
			chooserTitle = "Send Raw CSV Data File...";
			textStr = 
					"The attached data log file can be opened with the TrackAddict app ( http://overlay-video.example/TA ), "
						+ "or it can be visualized and rendered onto a video with RaceRender ( http://overlay-video.example/RR ). "
						+ "It can also be opened with a spreadsheet program.\n";
			fileType = "csv";
			textStr += "\n\n" +
					"How To Open it in TrackAddict:\n\n" +
					"First, download the TrackAddict app from the iOS App Store or " +
						"Android's Google Play Store.\n\n" +
					"iOS: Long-press on the file attachment, and then select 'Copy to TrackAddict'.\n\n" +
					"Android: Download the file attachment, then open your Downloads app, tap on the file, and select TrackAddict.\n\n"
					+ "If your Android Downloads app doesn't launch TrackAddict, you might try using a File Manager app to navigate to your "
					+ "Downloads folder, and then either launch it in TrackAddict from there or move the file "
					+ "to the Android/data/com.obmeno.trackaddict/files/ folder.\n";
		} else {
			//compressed/interpolated data info
			srcFilePath = filePath;
			switch (format) {
			case 0:	
				chooserTitle = "Send CSV Data File...";
				textStr = 
						"The attached data log file can be opened with a spreadsheet " +
							"program, and it can also be visualized and rendered onto a video with RaceRender ( http://overlay-video.example/RR ). " +
							"However, for use with RaceRender, it's better to choose the Raw CSV file format.\n";
				fileType = "csv";
				break;
			case 1:
				chooserTitle = "Send GPX Data File...";
				textStr = "The attached data log file can be opened with GPS tools that support the " +
							".GPX (GPS eXchange) file format.\n";
				fileType = "gpx";
				break;
			case 2:
				chooserTitle = "Send Google Earth Data File...";
				textStr = "The attached data log file can be opened with Google Earth, and possibly other applications which support its KML file format (Keyhole Markup Language).\n";
				fileType = "kml";
				break;
			case 3:
				chooserTitle = "Send VBO Data File...";
				textStr = "The attached data log file is formatted for tools that support the .VBO file format, "
						+ "such as Racelogic's Circuit Tools, and it can also be visualized and rendered onto a video "
						+ "with RaceRender ( http://overlay-video.example/RR ). However, for use with RaceRender, it's better "
						+ "to choose the Raw CSV file format.\n";
				if (hasVideo) {
    				textStr += "\nLinked Video Instructions:\n\n"
    						+ "If you wish to view your video in Racelogic's Circuit Tools software with this VBO file, you "
    						+ "must copy the video into the same folder on your computer (see USB File Sharing or Send Raw Video), "
    						+ "and add '_0001' to the end of that video file name.\n";
				}
				fileType = "vbo";
				break;
			default:
				srcFilePath = null;
				break;
			}
		}
		//build full path String
		file = new File(srcFilePath);
		fileName = file.getName();
		if (sessionTitle != null && sessionTitle.length() >= 1)
			title = sessionTitle;
		else if (video)
			title = "Session Video";
		else
			title = "Session Data";
		if (sessionSubTitle != null && sessionSubTitle.length() >= 1)
			subTitle = sessionSubTitle;
		// Every message begins with the title, or "Session Video" / "Session Data" when the title
		// is empty, then the subtitle, a blank line and the format notes.
		textStr = title + "\n" + subTitle + "\n" + "\n" + textStr;
		// The output name comes from the ".tad" base, with " - Interpolated" added for code 0 and
		// the extension set by the format; "Log-1.tad" with code 0 becomes "Log-1 -
		// Interpolated.csv" in storage path 7. A units setting of 0 passes true, and the video's
		// file name is passed only if a video exists.
		if (video == false && format != -1) {
			String videoFileName = null;
			if (hasVideo) {
				File file2 = new File(videoPath);
				videoFileName = file2.getName();
			}
			File file2 = new File(dataFilePath);
			fileName = file2.getName();
    		int dot = fileName.lastIndexOf(".");
            if (dot > 0)
            	fileName = fileName.substring(0, dot);
			if (format == 0)
				fileName += " - Interpolated";
			fileName += "." + fileType;
			file = new File(StorageUtils.getStoragePath(FileActivity.this, 7), fileName);
			String newSrcFilePath = file.getAbsolutePath();
			Log.v("TrackAddict", "Exporting '" + dataFilePath + "' into '" + newSrcFilePath + "'");
			boolean success = Core.tadlConvert(dataFilePath, format, newSrcFilePath, (app.units == 0) ? true : false, -1.0, videoFileName);
			if (success == false) {
				AppUtils.showMessage(FileActivity.this, "File export failed!");
				return;
			}
			//exported file lives in the export storage space
			extStorageType = 7;
		}
    	//send it
		String subject = (video) ? "TrackAddict Video" : "TrackAddict Data";
		// A "Log-" prefix is dropped for the subject, so "Log-1.csv" appends ": 1.csv"; an empty
		// name adds nothing.
		String shortName = fileName;
		if (shortName.startsWith("Log-")) {
			shortName = shortName.substring(4);
		}
		if (shortName.length() > 0)
			subject += ": " + shortName;
		
		//show some dialogs first then sharer intent(s)
		final int shareStorageType = extStorageType;
		final String shareFileName = fileName;
		final String chooserTitleStr = chooserTitle;
		final String subjectStr = subject;
		final String textStr1 = textStr;
		Runnable runnable = new Runnable () {
    		public void run() {
    			FileProvider.shareFile(FileActivity.this, shareStorageType, shareFileName, chooserTitleStr, subjectStr, textStr1);
    		}
    	};
        if (video == true && hasMultipleVideoParts == true) {
	    	AppUtils.showMessageThen(FileActivity.this, "Due to platform complications, "
	    			+ "only the first piece of your video will be sent when using this method. To access "
	    			+ "all pieces, please use USB File Sharing.", runnable);
        } else {
        	runnable.run();
        }
	}

	/**
	 * One DeleteClickListener serves both buttons. It tells them apart by the button code and
	 * carries videoOnly into the delete.
	 */
	private void confirmDelete(final boolean videoOnly) {
		//delete it?
        AlertDialog.Builder alert = new AlertDialog.Builder(FileActivity.this, AlertDialog.THEME_HOLO_DARK);
        String nameStr = (videoOnly) ? 
        		"Are you sure you want to delete the video for this entire session?" :
        		"Are you sure you want to delete this entire session?";
        alert.setMessage(nameStr + "\n\n" + "WARNING: This cannot be undone!");
    	DialogInterface.OnClickListener dialogClickListener = new DeleteClickListener(FileActivity.this, videoOnly);
        alert.setCancelable(true);
        alert.setPositiveButton("Yes, Delete It", dialogClickListener);
        alert.setNegativeButton("No, Cancel", dialogClickListener);
        alert.show();
	}
	
    /**
     * Notes are saved before any operation that renames, moves or deletes the session files.
     * optionArr maps rows to codes because "Delete Video Only" appears only when a video exists.
     */
    private void showFileOptions() {
    	syncNotesFile(true);	//save notes changes
    	
    	Builder alert = new AlertDialog.Builder(FileActivity.this, AlertDialog.THEME_HOLO_DARK);
    	alert.setTitle("Select File Operation");
    	final int[] optionArr = new int[32];
    	String[] items = new String[32];
    	int n = 0;
    	//add list items
		optionArr[n] = 0;
		items[n] = "Rename Session";
		n++;
		optionArr[n] = 1;
		items[n] = "Move Storage Location";
		n++;
		if (hasVideo == true) {
	    	optionArr[n] = 2;
			items[n] = "Delete Video Only";
			n++;
		}
		optionArr[n] = 3;
		items[n] = "Delete Entire Session";
		n++;
    	//set up the list dialog
    	String[] array = new String[n];
    	for (int j = 0; j < n; j++)
    		array[j] = items[j];
    	alert.setItems(array, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int item) {
    			dialog.dismiss();
    			if (item >= 0) {
	    			switch (optionArr[item]) {
	    			case 0:
		        		showRenameDialog();
		        		break;
	    			case 1:
						showMoveStorageDialog();
		        		break;
	    			case 2:
	    				confirmDelete(true);
	    				break;
	    			case 3:
	    				confirmDelete(false);
	    				break;
	    			}
    			}
    		}
    	});
    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.cancel();
    		}
    	});
    	alert.setCancelable(true);
    	alert.show();
    }

	/**
	 * Each branch lists the three locations other than the current one; the default branch covers
	 * internal storage and any unlisted type. In every branch the labels pair getThirdDocsDir with
	 * "USB Device" and getFourthDocsDir with "SD Card".
	 */
	private void showMoveStorageDialog() {
		final OurApp app = (OurApp)getApplicationContext();
		String fromName = "Internal";
		String altName1 = "External";
		String altName2 = "SD Card";
		String altName3 = "USB Device";
		String altPath1, altPath2, altPath3;
		int type = storageType;
		if (type == 3) {
			//from SD
			altPath1 = app.getDefaultDocsDir();
			altPath2 = app.getExternalDocsDir();
			altPath3 = app.getThirdDocsDir();
			fromName = "SD Card";
			altName3 = "USB Device";
			altName1 = "Internal";
			altName2 = "External";
		} else if (type == 4) {
			//from USB
			altPath1 = app.getDefaultDocsDir();
			altPath2 = app.getExternalDocsDir();
			altPath3 = app.getFourthDocsDir();
			fromName = "USB Device";
			altName3 = "SD Card";
			altName1 = "Internal";
			altName2 = "External";
		} else if (type == 2) {
			//from external
			altPath1 = app.getDefaultDocsDir();
			altPath2 = app.getFourthDocsDir();
			altPath3 = app.getThirdDocsDir();
			fromName = "External";
			altName3 = "USB Device";
			altName2 = "SD Card";
			altName1 = "Internal";
		} else {
			//from internal
			altPath1 = app.getExternalDocsDir();
			altPath2 = app.getFourthDocsDir();
			altPath3 = app.getThirdDocsDir();
		}
		// Null or empty paths are dropped and the rest are packed in order, so dirArr shares the
		// row numbering of the list. With none left, a message replaces the dialog.
		boolean validPath1 = (altPath1 != null && altPath1.length() > 0) ? true : false;
		boolean validPath2 = (altPath2 != null && altPath2.length() > 0) ? true : false;
		boolean validPath3 = (altPath3 != null && altPath3.length() > 0) ? true : false;
		//list available storage options
    	final String[] dirArr = new String[32];
    	String[] items = new String[32];
    	int n = 0;
    	if (validPath1) {
			items[n] = "Move to " + altName1;
			dirArr[n] = altPath1;
			n++;
    	}
    	if (validPath2) {
			items[n] = "Move to " + altName2;
			dirArr[n] = altPath2;
			n++;
    	}
    	if (validPath3) {
			items[n] = "Move to " + altName3;
			dirArr[n] = altPath3;
			n++;
    	}
    	if (n == 0) {
			AppUtils.showMessage(FileActivity.this, "This session is located on " + fromName + 
					" storage. However, your other storage is currently unavailable.");
			return;
    	}
    	//set up the list dialog
    	String[] array = new String[n];
    	for (int j = 0; j < n; j++)
    		array[j] = items[j];
    	Builder alert = new AlertDialog.Builder(FileActivity.this, AlertDialog.THEME_HOLO_DARK);
    	alert.setTitle("This session is currently on " + fromName + " storage. Do you want to move it?");
    	alert.setItems(array, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int item) {
    			dialog.dismiss();
				if (item >= 0) {
					//move to selected location
					String selPath = dirArr[item];
					if (selPath != null && selPath.length() > 0) {
						Intent intent = new Intent(FileActivity.this, FileMoveActivity.class);
						intent.putExtra("DataFilePath", filePath);
						intent.putExtra("DestDirPath", selPath);
						// The path is cleared before the move starts so that, on return, onResume
						// finishes this activity instead of showing the old location.
						filePath = null;
						startActivity(intent);
					}
				}
    		}
    	});
    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.cancel();
    		}
    	});
    	alert.setCancelable(true);
    	alert.show();
	}
    
	/**
	 * Draws a 720 x 880 share card, saves it as a JPEG at dirStr/fileName and returns it. The top
	 * 100 px hold the logo on the right and up to three text lines on the left. A 720 x 720 map or
	 * drag-race sector panel fills y 100 to 820, and two centered footer lines sit at 848 and 872.
	 */
	private Bitmap renderShareImage(String dirStr, String fileName, RRDV.DataLapStats stats) {
    	OurApp app = (OurApp)getApplicationContext();
        Bitmap bmpLogo = null;
		//set some numbers according to app prefs
        String speedUnitStr = "";
        String altUnitStr = "";
    	double speedNum = 0.0;
    	double altNum = 0.0;
		switch (app.units) {
		default:
		case 0:
	    	speedNum = 2.2369362920544025;	//m/s to MPH
	    	altNum = 3.28084;	//m to ft
			speedUnitStr = "MPH";
			altUnitStr = "ft";
			break;
		case 1:
	    	speedNum = 3.5999971200023038;	//m/s to km/h
	    	altNum = 1.0;
			speedUnitStr = "km/h";
			altUnitStr = "m";
			break;
		}
		int isLapTiming = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, 37));	//timer type
    	//setup images
    	if (app.notifier.hasPluginPath()) {
	    	bmpLogo = app.notifier.loadBitmap("header.png");
    	}
		if (bmpLogo == null)
			bmpLogo = BitmapUtils.loadResourceBitmap(FileActivity.this, R.drawable.logo);
    	//make base image
		int imageWidth = 720;
		int imageHeight = 880;
		Bitmap canvasImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasImage);
		canvas.drawRGB(0, 0, 0);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paint.setColor(Color.WHITE);
    	if (bmpLogo != null) {
    		// The logo is scaled into the top-right box, which leaves about 345 px of width on the
    		// left for text.
    		final Rect logoRect = new Rect(364, 2, 715, 97);
    		BitmapUtils.drawScaled(bmpLogo, canvasImage, logoRect, 3);
	    }
		//setup labels
		String bestTimeStr = null;
		String bestTimeBreakStr = null;
		String sessionTitleNoBest = sessionTitle;
		// For run type 2 the "Drag Run -" prefix is removed from the title.
		if (isLapTiming == 2)
			sessionTitleNoBest = sessionTitleNoBest.replace("Drag Run -", "");
		if (bestLapIndex > 0) {
			bestTimeStr = Core.timeSecondsToString(bestLapTime, 3, 2);
			if (isLapTiming == 2)
				bestTimeBreakStr = bestTimeStr;
			else
				bestTimeBreakStr = Core.timeSecondsToString(bestLapTime, 3, 1);
		}
		// The best time is removed from the title in its dotted form. If the formatted time were
		// "1:02.345", the text taken out would be "- 1.02.345".
		if (bestTimeBreakStr != null) {
			//title may contain the best time with dots instead of colons
			sessionTitleNoBest = sessionTitleNoBest.replace(("- " + bestTimeBreakStr).replace(':', '.'), "");
		}
		sessionTitleNoBest = sessionTitleNoBest.trim();
    	String statsStr = "";
    	int textSize = 18;
		paint.setTextSize(textSize);
    	// Run type 3 shows climb and descent only when either reaches 20 before unit conversion.
    	// Other types show peak speed, plus the accelMaxY magnitude for type 2, or for types 0 and
    	// 1 the larger of the two lateral magnitudes.
    	if (isLapTiming == 3) {
	        //trail
	    	if (stats.altAscent >= 20.0 || stats.altDescent >= 20.0) {
	    		statsStr += String.format(Locale.US, "%.0f ", stats.altAscent * altNum) + altUnitStr + " Uphill";
	    		statsStr += String.format(Locale.US, ", %.0f ", stats.altDescent * altNum) + altUnitStr + " Downhill";
	    	}
    	} else {
	        //roadrace/dragrace
	    	statsStr += String.format(Locale.US, "Peak: %.01f ", stats.speedMax * speedNum) + speedUnitStr;
	    	if (isLapTiming == 2) {//dragrace
	        	statsStr += String.format(Locale.US, ", %.02f Accel G's", Math.abs(stats.accelMaxY));
		    } else if (isLapTiming == 0 || isLapTiming == 1) {
		    	double temp1 = Math.abs(stats.accelMaxY);	//Left
		    	double temp2 = Math.abs(stats.accelMinY);	//Right
	    		if (temp2 > temp1)
	    			temp1 = temp2;
	        	statsStr += String.format(Locale.US, ", %.02f Lateral G's", temp1);
		    }
    	}
    	//shorten the text until it fits left of the logo
    	while (true) {
    		int stringWidth = (int)paint.measureText(statsStr);
            if (stringWidth < 345) {
            	break;
            }
        	int strLen = statsStr.length();
            if (strLen <= 1) {
            	break;
            }
            statsStr = statsStr.substring(0, strLen - 1);
        }
        final int LEFT_MARGIN = 15;
        int yPos = 82;
        canvas.drawText(statsStr, LEFT_MARGIN, yPos, paint);
        
    	textSize = 18;
		paint.setTextSize(textSize);
		String sessionTitleFinal = sessionTitleNoBest;
    	while (true) {
    		int stringWidth = (int)paint.measureText(sessionTitleFinal);
            if (stringWidth < 345) {
            	break;
            }
        	int strLen = sessionTitleFinal.length();
            if (strLen <= 1) {
            	break;
            }
            sessionTitleFinal = sessionTitleFinal.substring(0, strLen - 1);
        }
        // Lines stack upward from the stats baseline: stats at 82, title at 58, and the best time
        // at 32 in larger type.
        yPos -= 24;
        canvas.drawText(sessionTitleFinal, LEFT_MARGIN, yPos, paint);
        yPos -= 26;
        if (bestLapIndex > 0) {
        	textSize = 34;
        	paint.setTextSize(textSize);
        	String lapText = bestTimeStr;
        	canvas.drawText(lapText, LEFT_MARGIN, yPos, paint);
        }
        
        //draw small map, or the run's sector times for dragrace
        int smallMapWidth = 720;
        int smallMapHeight = smallMapWidth;
        Bitmap smallMapImage = Bitmap.createBitmap(smallMapWidth, smallMapHeight, Bitmap.Config.ARGB_8888);
		Canvas smallMapCanvas = new Canvas(smallMapImage);
        // Non-drag runs get a summary map for the best-lap stage. A result of -1 from
        // genAddSummaryMap means no map and leaves the plain background. The temporary display
        // object is removed once its pixels are drawn.
        if (isLapTiming != 2) {
        	smallMapCanvas.drawRGB(112, 187, 244);
	        int stage = bestLapIndex;
			int smallMapAdded = RRDV.genAddSummaryMap(stage, isLapTiming);
			if (smallMapAdded != -1) {
				int[] smallMapLines = RRDV.genRenderObjectBG2(smallMapAdded, smallMapWidth, smallMapHeight, 0x70bbf4, 0x3070a0);
		    	Bitmap smallMapRoadImage = BitmapUtils.createBitmapFromArgb(smallMapLines);
				Paint smallMapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				smallMapCanvas.drawBitmap(smallMapRoadImage, 0, 0, smallMapPaint);
				RRDV.dispObjRemove(smallMapAdded, true);
			}
		} else {
			//dragrace
			smallMapCanvas.drawRGB(255, 240, 182);
			final Paint smallMapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
			smallMapPaint.setColor(Color.BLACK);
			int smallMapTextSize = 42;
			smallMapPaint.setTextSize(smallMapTextSize);
			int smallMapXPos = 25;
			int smallMapYPos = 82;
			String[] splitTimes = getSectorText(1, 3, true).split("<br>");
			for (String s : splitTimes) {
				smallMapCanvas.drawText(s, smallMapXPos, smallMapYPos, smallMapPaint);
				smallMapYPos += 54;
			}
		}
		canvas.drawBitmap(smallMapImage, 0, 100, new Paint(Paint.ANTI_ALIAS_FLAG));
		
    	final int TEXT_COLOR = Color.WHITE;
        paint.setColor(TEXT_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);
        textSize = 28;
		paint.setTextSize(textSize);
		String str2 = "TrackAddict for iOS and Android";
		// Footer lines are centered on x 360 near the bottom edge.
		canvas.drawText(str2, 720 / 2, 880 - 32, paint);
        textSize = 18;
		paint.setTextSize(textSize);
		String str3 = (isLapTiming == 2) ? "GPS Race Timing" : ((isLapTiming == 0) ? "GPS Lap Timing" : "GPS Timing");
		str3 += "  -  OBD  -  Data Logging  -  Analysis  -  Video+Data Integration";
		canvas.drawText(str3, 720 / 2, 880 - 8, paint);
		//generate jpeg
		BitmapUtils.saveJpeg(canvasImage, dirStr, fileName);
		return canvasImage;
	}
	
    /**
     * Names over 128 characters are cut. Core.getSessionRenamed turns the name into a file name,
     * and renameRecordingFiles renames the set. Success is judged only by the new data file
     * existing; on success the path, file flags and title are updated from the new file name.
     */
    private void showRenameDialog() {
    	//get new name
    	Builder alert = new AlertDialog.Builder(FileActivity.this, AlertDialog.THEME_HOLO_DARK);
    	alert.setTitle("Change Session Name");
    	final EditText input = new EditText(FileActivity.this);
    	input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(sessionTitle);
        input.setTextColor(Color.WHITE);
        input.setHint(" Enter session name");
        input.setHintTextColor(Color.GRAY);
        input.setBackgroundColor(Color.DKGRAY);
        alert.setView(input);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		final String newName = input.getText().toString();
        		if (newName == null || newName.length() == 0) {
        			AppUtils.showMessage(FileActivity.this, "Invalid name entered");
                	return;
        		}
        		String cleanName = newName;
        		if (cleanName.length() > 128)
        			cleanName = cleanName.substring(0, 128);
            	Log.i("TrackAddict", "Renaming session from '" + sessionTitle + "' to '" + cleanName + "'");
                //determine name
            	File srcFile = new File(filePath);
            	String dirPath = srcFile.getParent();
            	String fileName = srcFile.getName();
            	String newFileName = Core.getSessionRenamed(fileName, cleanName);
            	//rename selected session's files
            	OurApp app = (OurApp)getApplicationContext();
            	app.renameRecordingFiles(dirPath, fileName, newFileName);
				File newFile = new File(dirPath, newFileName);
				if (newFile.exists() == false) {
					AppUtils.showMessage(FileActivity.this, 
							"Unable to rename session! The system might not be giving us write permission on this storage space.");
					return;
				}
				//we're ok so update things
				filePath = newFile.getPath();
				updateDataFileState();
				updateVideoState();
				Core.SessionInfo si = Core.getSessionInfo(newFileName);
				if (si != null) {
		            sessionTitle = si.title;
	            	titleText.setText(sessionTitle);
				}
        	}
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		dialog.cancel();
        	}
        });
        alert.setCancelable(true);
        alert.show();
    }
	
	/**
	 * Split N marks the start of lap N in refreshLapList, so a lap's time is the next split minus
	 * this one.
	 */
	private double getSplitTime(int segmentNumber) {
		return RRDV.inputHandlerGetDataTypeValue(0, segmentNumber, 9);
	}

	/**
	 * Sets the GPS speed type before asking for the sector text. The units flag is false only for
	 * units setting 0, and getSpeedStatsText uses the same setup.
	 */
	private String getSectorText(int segmentNumber, int sectorCount, boolean dragRace) {
    	OurApp app = (OurApp)getApplicationContext();
		int speedType = 0;		//GPS speed
		RRDV.projectSetSpeedType(speedType);
		boolean units = (app.units == 0) ? false : true;
		return RRDV.inputHandlerGetSectorTimes(0, segmentNumber, sectorCount, units, dragRace);
	}

	private String getSpeedStatsText() {
    	OurApp app = (OurApp)getApplicationContext();
		int speedType = 0;		//GPS speed
		RRDV.projectSetSpeedType(speedType);
		boolean units = (app.units == 0) ? false : true;
		return RRDV.inputHandlerGetDataSpeedStatsText(0, units);
	}

	private String getTheoreticalLapText() {
		return RRDV.inputHandlerGetTheoreticalLapText(0, 3);
	}

    /**
     * Builds one entry per timed interval plus a final row. For example, with run type 0, count 3,
     * splits 5, 15, 105 and 190, and length 260, the rows are Out-Lap 10, Lap 1 90, Lap 2 85
     * (best, index 2) and In-Lap 70.
     */
    private void refreshLapList() {
    	OurApp app = (OurApp)getApplicationContext();
		int runType = (int) Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, 37));
		double totalLength = RRDV.inputHandlerGetLength(0);
		int count = (int) Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, 8));
		String[] laps = null;
    	// At most 500 laps are listed, and the array has one extra slot for the final interval.
    	if (count > 0) {
        	if (count > 500)
        		count = 500;	//limit the number of listed laps
            laps = new String[count + 1];
        	//set some numbers according to app prefs
            String speedUnitStr = "";
        	double speedNum = 2.2369362920544025;	//m/s to MPH
    		switch (app.units) {
    		default:
    		case 0:
    	    	speedNum = 2.2369362920544025;	//m/s to MPH
    			speedUnitStr = "MPH";
    			break;
    		case 1:
    	    	speedNum = 3.5999971200023038;	//m/s to km/h
    			speedUnitStr = "km/h";
    	    	break;
    		}
    		int sectorCount = 3;
            bestLapIndex = -1;
            bestLapTime = 9.99999999E07;
	        for (int i = 0; i < count; i++) {
	            double lastTime = getSplitTime(i);
	            double currentTime = getSplitTime(i + 1);
	            double time = currentTime - lastTime;
		        String lapText = Core.timeSecondsToString(time, 3, 1);
	            laps[i] = lapText;
	            boolean showSectors = false;
	            // The first interval never counts as best, and ties keep the earlier lap.
	            if (i > 0) {//skip 1st lap
		            if (time < bestLapTime || (bestLapIndex < 0)) {
		            	bestLapTime = time;
		            	bestLapIndex = i;
		            }
		            if (runType == 1)
		            	laps[i] = "<b>Segment:  " + lapText + "</b>";
		            else if (runType == 2)
		            	laps[i] = "<b>Drag Race:  " + lapText + "</b>";
		            else if (runType == 3)
		            	laps[i] = "<b>Trail:  " + lapText + "</b>";
		            else
		            	laps[i] = String.format(Locale.US, "Lap %d:   ", i) + lapText;
		            // Sectors are shown for display option 1 or higher, and always for run type 2.
		            if (displayOption >= 1 || runType == 2) {
		            	//sectors
		            	String sectorStr = getSectorText(i, sectorCount, runType == 2);
		                if (sectorStr != null && sectorStr.length() > 0) {
		                	showSectors = true;	
		                	laps[i] += "\n" + sectorStr;
		                }
		            }
	            } else if (runType == 1 || runType == 2 || runType == 3){
	            	laps[i] = "Staging:  " + lapText + "*";
	            } else if (runType == 0) {	//lap timing type
	            	laps[i] = "Out-Lap:  " + lapText + "*";
	            }
	            // Stats go on every interval after the first, and also on the first when count is
	            // at most 1. "<br>" follows sector text, and "\n" is used otherwise.
	            if (displayOption >= 2 && (i > 0 || count <= 1)) {
		            RRDV.DataLapStats stats = RRDV.inputHandlerGetDataLapStats(0, i, -1, -1);
		            if (showSectors)
		            	laps[i] += "<br>";
		            else
		            	laps[i] += "\n";
	            	laps[i] += String.format(Locale.US, "Speed: %.01f - %.01f %s, Avg: %.01f", stats.speedMin * speedNum, stats.speedMax * speedNum, speedUnitStr, stats.speedAvg * speedNum);
	            	laps[i] += String.format(Locale.US, "<br>Straight Brake: %.01f s, Coast: %.01f s", stats.timeStraightDecel, stats.timeStraightNeutral);
	            }
	        }
	        // The final row covers the time from the last split to the end of the data. For run
	        // types 1 to 3 it reads "End" when count is above 1; otherwise it reads Segment,
	        // Incomplete or Trail.
	        String lastTimeStr = Core.timeSecondsToString(totalLength - getSplitTime(count), 3, 1);
            if (runType == 1) {
                if (count > 1)
                	laps[count] = "End:  " + lastTimeStr + "*";
                else {
                	laps[count] = "Segment:  " + lastTimeStr + "*";
		            if (displayOption >= 1) {
		            	//sectors
			            int sectorCount2 = 3;
		            	String sectorStr2 = getSectorText(count, sectorCount2, false);
		                if (sectorStr2 != null && sectorStr2.length() > 0) {
		                	laps[count] += "\n" + sectorStr2;
		                }
		            }
		        }
            } else if (runType == 2) {
                if (count > 1)
                	laps[count] = "End:  " + lastTimeStr + "*";
                else {
                	laps[count] = "Incomplete:  " + lastTimeStr + "*";
	            	//sectors
		            int sectorCount2 = 3;
	            	String sectorStr2 = getSectorText(count, sectorCount2, true);
	                if (sectorStr2 != null && sectorStr2.length() > 0) {
	                	laps[count] += "\n" + sectorStr2;
	                }
		        }
            } else if (runType == 3) {
	            if (count > 1)
	            	laps[count] = "End:  " + lastTimeStr + "*";
	            else {
	            	laps[count] = "Trail:  " + lastTimeStr + "*";
		            if (displayOption >= 1) {
		            	//sectors
			            int sectorCount2 = 3;
		            	String sectorStr2 = getSectorText(count, sectorCount2, false);
		                if (sectorStr2 != null && sectorStr2.length() > 0) {
		                	laps[count] += "\n" + sectorStr2;
		                }
		            }
	            }
            } else {
            	laps[count] = "In-Lap:   " + lastTimeStr + "*";
	            if (displayOption >= 1) {
	            	//sectors
		            int sectorCount3 = 3;
	            	String sectorStr3 = getSectorText(count, sectorCount3, false);
	                if (sectorStr3 != null && sectorStr3.length() > 0) {
	                	laps[count] += "\n" + sectorStr3;
	                }
	            }
                // Only this branch bolds the best lap, and every line break in that entry gets a
                // closing "</b>" before it.
                if (bestLapIndex > 0)
                	laps[bestLapIndex] = "<b>" + laps[bestLapIndex].replace("\n", "</b>\n");
            }
        } else {
            // With no splits, a single row shows the whole data length. Any run type other than -1
            // also gets the no-timing explanation.
            laps = new String[1];
            double time = totalLength;
            String lastTimeStr = Core.timeSecondsToString(time, 3, 1);
            if (runType == 1 || runType == 2 || runType == 3)
	           	laps[0] = "[No Start]  " + lastTimeStr + "*";
	        else if (runType == 0)	//lap timing type
	           	laps[0] = "[No Laps]  " + lastTimeStr + "*";
	        else
	        	laps[0] = "Raw Data:  " + lastTimeStr;
            if (runType != -1)
            	laps[0] += " \nNo timing events detected. This may be due to an incorrect track selection, " +
            			"wrong start/finish coordinates, or a GPS problem.";
        }
        // The header reads "LAPS" for run type 0 and "RUN" otherwise.
        String str = "RUN";
        if (runType == 0) {	//lap timing type
        	str = "LAPS";
        }
        lapsText.setText(str);
        // A new adapter is built on each call. It carries the speed stats text only at option 2,
        // the theoretical lap text, and the saved selection, so the highlight survives the
        // rebuild.
        lapAdapter = new LapListAdapter(FileActivity.this, (displayOption >= 2) ? getSpeedStatsText() : "", getTheoreticalLapText(), laps, hasVideo, selectedLapFirst, selectedLapLast);
        lapList.setAdapter(lapAdapter);
    }
	
    /**
     * Show the user a dialog indicating how they can
     * use this USB file sharing feature.
     */
    public static void showUsbSharingInfo(Activity activity, boolean isOnExternalSpace) {
    	// A true flag puts instructions to move the session to external storage first. False
    	// instead appends the storage requirement to the usual USB steps.
    	String needsExternalStr = "";
    	String altStr = "";
    	if (isOnExternalSpace == true) {
    		//session isn't on external space
    		needsExternalStr = "This session is not stored in an externally accessible location! \n\n" +
    				"You need to first use the 'File' -> 'Move Storage Location' function to move it to " +
    				"'External' or 'SD Card' space. \n\n";
    	} else {
    		altStr = " This requires that they be stored on the 'External' or 'SD Card' space.";
    	}
		AppUtils.showMessage(activity, needsExternalStr + 
				"When connected to your computer via a USB cable, you can use Windows Explorer or Android " +
						"File Transfer to access your session files. " +
						"\n\n" +
						"They will be located in this device's 'Android/data/com.obmeno.trackaddict/files' directory." +
						altStr + " \n\n" +
						"You may need to swipe down on your device's notification bar at the top and set the USB selection to 'File Transfer (MTP)' mode");
    }
    
    /**
     * Starts the transfer screen at once. HasVideo is true whenever videoPath is not null, and
     * SendVideo is always true.
     */
    public static void startWifiTransfer(final Activity activity, final String filePath, final String videoPath) {
		final Runnable runnable = new Runnable () {
    		public void run() {
				Intent intent = new Intent(activity, TransferActivity.class);
				intent.putExtra("FilePath", filePath);
				intent.putExtra("HasVideo", videoPath != null);
				intent.putExtra("VideoFilePath", videoPath);
				intent.putExtra("SendVideo", true);
				activity.startActivity(intent);
    		}
    	};
		runnable.run();
    }

	/**
	 * Builds a stats text and an image for the best lap, or for the run, and shows both in a
	 * dialog that offers to share or save the image. Units, gear adjust and GPS speed type are set
	 * on RRDV before the stats are read.
	 */
	private void shareStats() {
    	OurApp app = (OurApp)getApplicationContext();
    	//save image to file
    	String dirStr = StorageUtils.getStoragePath(FileActivity.this, 1);
        if (dirStr == null)
        	dirStr = "/";
		int isLapTiming = (int)Math.round(RRDV.inputHandlerGetDataTypeValue(0, 0, 37));	//timer type
		String chooserTitle = "Share Run...";
		if (isLapTiming == 0)
			chooserTitle = "Share Best Lap...";
		//set some numbers according to app prefs
		String distUnitStr = "";
        String speedUnitStr = "";
        String altUnitStr = "";
    	double tempDistNum = 0.0006213727366498068;	//m to miles
    	double speedNum = 2.2369362920544025;	//m/s to MPH
    	double altNum = 3.28084;	//m to ft
    	int humanUnit = 0;
		switch (app.units) {
		default:
		case 0:
	    	tempDistNum = 0.0006213727366498068;
	    	speedNum = 2.2369362920544025;
	    	altNum = 3.28084;
			distUnitStr = "miles";
			speedUnitStr = "MPH";
			altUnitStr = "ft";
			humanUnit = 0;
			break;
		case 1:
	    	tempDistNum = 0.001;
	    	speedNum = 3.5999971200023038;	//m/s to km/h
	    	altNum = 1.0;
			distUnitStr = "km";
			speedUnitStr = "km/h";
			altUnitStr = "m";
			humanUnit = 1;
			break;
		}
    	RRDV.projectSetUnits(humanUnit);
    	RRDV.projectSetGearAdjust(0);
		int speedType = 0;		//GPS speed
		RRDV.projectSetSpeedType(speedType);
		int stage = bestLapIndex;
        final String filename = "share.jpg";
		//build data
		int accelSummaryFieldIndex = -1;
		// Run type 3 also asks for stats on the "(Pitch)" field; -1 leaves that field out.
		if (isLapTiming == 3) {
			//trail
			accelSummaryFieldIndex = RRDV.inputHandlerGetDataFieldIndex(0, "(Pitch)");
		}
		RRDV.DataLapStats stats = RRDV.inputHandlerGetDataLapStats(0, stage, accelSummaryFieldIndex, -1);
    	String sessionTitleNoBest = sessionTitle;
    	String shareTitle = sessionTitle;
		String sessionSubTitleStr = sessionSubTitle;
		// ", Video+" is stripped before ", Video", so neither marker added by updateViews remains.
		String sessionSubTitleClean = sessionSubTitleStr.replace(", Video+", "");
		sessionSubTitleClean = sessionSubTitleClean.replace(", Video", "");
		sessionSubTitleClean = sessionSubTitleClean.trim();
    	String textStr = "";
    	// Drag runs report trap speed from speedEnd. Other types lead with the best time and the
    	// title.
    	if (isLapTiming == 2) {
        	sessionTitleNoBest = sessionTitleNoBest.replace("Drag Run -", "").trim();
        	shareTitle = "Drag Race: " + sessionTitleNoBest;
    		textStr += sessionTitleNoBest + "\n";
        	textStr += "Trap Speed: " + String.format(Locale.US, "%.02f ", stats.speedEnd * speedNum) + speedUnitStr + "\n";
    	} else {
    		String bestTimeStr = "";
    		if (bestLapIndex > 0) {
	        	String bestTimeBreakStr = Core.timeSecondsToString(bestLapTime, 3, 2);
	        	bestTimeStr = bestTimeBreakStr + " at ";
				if (bestTimeBreakStr != null) {
					//title may contain the best time with dots instead of colons
					sessionTitleNoBest = sessionTitleNoBest.replace(("- " + bestTimeBreakStr).replace(':', '.'), "");
				}
	    	}
	    	textStr += bestTimeStr + sessionTitleNoBest + "\n";
	    	// Trails list max pitch when its absolute value reaches 15, climb and descent under
	    	// the same 20 rule as the image, and coordinates unless both lat and lon are within
	    	// 0.0001 of zero.
	    	if (isLapTiming == 3) {
		        //trail
		    	double temp = Math.abs(stats.dataMin);
		    	if (Math.abs(stats.dataMax) > temp)
		    		temp = Math.abs(stats.dataMax);
		    	if (temp >= 15.0)
		        	textStr += String.format(Locale.US, "%.01f ", temp) + "Degrees Max Pitch" + "\n";
		    	if (stats.altAscent >= 20.0 || stats.altDescent >= 20.0) {
		    		textStr += String.format(Locale.US, "%.0f ", stats.altAscent * altNum) + altUnitStr + " Uphill\n";
		    		textStr += String.format(Locale.US, "%.0f ", stats.altDescent * altNum) + altUnitStr + " Downhill\n";
		    	}
		    	double lat = RRDV.inputHandlerGetDataTypeValue(0, 0, 2);
		    	double lon = RRDV.inputHandlerGetDataTypeValue(0, 0, 1);
		    	if (lat > 0.0001 || lat < -0.0001 || lon > 0.0001 || lon < -0.0001)
		    		textStr += String.format(Locale.US, "%.05f, %.05f\n", lat, lon);
	    	} else {
	        	textStr += String.format(Locale.US, "%.01f ", stats.speedMax * speedNum) + speedUnitStr + " Top Speed\n";
		    	if (isLapTiming == 0 || isLapTiming == 1) {
		        	textStr += String.format(Locale.US, "%.02f", Math.max(Math.abs(stats.accelMaxY), Math.abs(stats.accelMinY))) + " Peak Lateral G's\n";
		    	}
	    	}
        	textStr += "Averaged " + String.format(Locale.US, "%.01f ", stats.speedAvg * speedNum) + speedUnitStr;
        	textStr += " over " + String.format(Locale.US, "%.02f ", stats.distance * tempDistNum) + distUnitStr + "\n";
		}
    	textStr += "\n";
    	//check for vehicle title and add it
    	String vehicle = RRDV.inputHandlerGetDataFieldName(0, 1879048192);
    	if (vehicle != null && vehicle.length() > 0 && vehicle.compareToIgnoreCase("Unknown Make/Model") != 0)
    		textStr += vehicle + "\n";
    	//other info
    	textStr += sessionSubTitleClean + "\n";
    	//dialog shows the stats without the promo lines below
    	final String messageStr = textStr.trim();
    	//more
    	textStr += "\n";
    	textStr += "Using TrackAddict for Android\n";
    	textStr += "#TrackAddict\n";
    	textStr += "http://overlay-video.example/TA";
    	final String finalTextStr = textStr.trim();
    	
    	final String dirStr2 = dirStr;
    	Bitmap bmp = renderShareImage(dirStr2, filename, stats);
    	StorageUtils.scanMedia(FileActivity.this, new File(dirStr2, filename));
    	
    	final String chooserTitleStr = chooserTitle;
    	final String shareTitleStr = shareTitle;
    	//show in dialog
    	AlertDialog.Builder alert = new AlertDialog.Builder(FileActivity.this, AlertDialog.THEME_HOLO_DARK);
    	alert.setTitle((isLapTiming == 0) ? "Share Best Lap" : "Share Run");
		alert.setMessage(messageStr);
		final ImageView imageView = new ImageView(FileActivity.this);
		imageView.setImageBitmap(bmp);
    	alert.setView(imageView);
    	// The full text is copied to the clipboard and also passed as share text, and "share.jpg"
    	// is sent from storage type 1.
    	alert.setPositiveButton("Social Media", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
            	ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            	if (clipboard != null)
            		clipboard.setPrimaryClip(ClipData.newPlainText("TrackAddict stats", finalTextStr));
            	FileProvider.shareFile(FileActivity.this, 1, filename, chooserTitleStr, shareTitleStr, finalTextStr);
        	}
    	});
    	// Tries a timestamp-named temp file in the video directory; File.createTempFile adds
    	// random digits before ".jpg". An exception or an unwritable file falls back to
    	// "Image-<date time>.jpg" in storage path 2. "share.jpg" is then copied there and scanned.
    	alert.setNeutralButton("Save Photo", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String otherName = sdf.format(System.currentTimeMillis());
            	File file = OurApp.getVideoDirectory();
                File file2 = null;
                try {
                	file2 = File.createTempFile(otherName, ".jpg", file);
                	if (file2 == null || file2.canWrite() == false)
                		throw new Exception("NULL or non-writable gallery file");
                } catch (Exception e) {
                	//just get our own name...
            		String defStorageName = StorageUtils.getStoragePath(FileActivity.this, 2);
                    if (defStorageName == null)
                    	defStorageName = "/";
	            	String fileName = "Image-" + Core.timeGetDateTime() + ".jpg";
	            	String dirStr3 = defStorageName;
                	file2 = new File(dirStr3, fileName);
                }
                StorageUtils.copyFile(new File(dirStr2, filename), file2);
                StorageUtils.scanMedia(FileActivity.this, file2);
    			Log.i("TrackAddict", "Saved image to: " + file2.toString());
        	}
    	});
		// Cancel does nothing beyond the dialog's default dismissal.
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    		}
    	});
		alert.setCancelable(true);
		alert.show();
	}

}
