/*
 * Lets the user pick a session to load as comparison data, listing recorded sessions other than
 * the one named by the app's raceAddress. onResume reads the saved sort order and calls
 * rebuildSessionList. That method takes file names from the application object, sorts and groups
 * them through SessionsActivity helpers, and fills four parallel arrays that back the list
 * adapter. Taps on group rows change groupFilter and rebuild the list, while taps on session rows
 * go to openSession, which opens the file in RRDV input slot 1 and finishes on success. Back press
 * leaves group view before it leaves the activity.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.hpt.AppUtils;
import core.Core;
import core.RRDV;

import java.io.File;
import java.util.Locale;

public class DetailSessionsActivity extends Activity {

    private ListView listSessions = null; // List of sessions
    private TextView textSessions = null; // # of sessions text
    private RelativeLayout layoutSessionsHeaderRight = null;
    private ImageView imageSortLabel = null;
    private TextView textSortLabel = null;
    private TextView textSortValue = null;
    /**
     * paths, titles, dateLabels and rowLabels are parallel: index i in each describes adapter row
     * i, and the click handler and openSession index them by list position, so they must keep the
     * same length and order as the rows.
     */
    private String[] paths = null; // Paths for session list
    private String[] titles = null; // Titles for session list
    private String[] dateLabels = null; // Date labels for session list
    private String[] rowLabels = null; // Row labels for session list
    private int sortOrder = 0; // Sort order for session list
    /**
     * Holds the text after the comma of a "*GRP:" path. While it is non-null, row 0 is the exit
     * header and the sort control is disabled.
     */
    private String groupFilter = null; // Active group key, or null for ungrouped view

    private void refreshSessions() {
        rebuildSessionList(false);
    }

    /**
     * When changeGroup is true the group is recomputed from raceAddress; otherwise the current
     * groupFilter is kept, which is how group-row taps, back presses and sort changes re-render
     * the list.
     */
    private void rebuildSessionList(boolean changeGroup) {
        OurApp appData = (OurApp) getApplicationContext();
        String[] files = appData.listAllFiles();
        // In ungrouped mode the header shows this raw file count rather than the number of rows
        // built below.
        int sessionCount = (files != null) ? files.length : 0;
        String baseDir = appData.getDefaultDocsDir();
        String externalDir = appData.getExternalDocsDir();
        String secondaryDir = appData.getThirdDocsDir();
        String privateDir = appData.getFourthDocsDir();

        // Use the group of the session matching raceAddress, unless it has fewer than two entries
        if (changeGroup) {
            groupFilter = SessionsActivity.extractSessionKey(appData.raceAddress);
            int videoCount = SessionsActivity.countSessionVideos(this, files, groupFilter, false);
            // Fewer than two matching videos clears the filter, so the list opens ungrouped.
            if (videoCount < 2) {
                groupFilter = null;
            }
        }

        // Sort list and build grouped list
        String[] sortedFiles = SessionsActivity.sortSessions(files, sortOrder);
        String[] groupedFiles = SessionsActivity.buildGroupedList(this, sortedFiles, groupFilter);
        int rowCount = (groupedFiles != null) ? groupedFiles.length : 0;
        int hasGroupRow = (groupFilter != null) ? 1 : 0;
        int totalRows = rowCount + hasGroupRow;
        // Sized for the case where no row is skipped: every grouped entry plus the header row.
        // Skipped rows leave unused tail slots, which are trimmed after the loop.
        String[] tmpPaths = new String[totalRows];
        String[] tmpTitles = new String[totalRows];
        String[] tmpDateLabels = new String[totalRows];
        String[] tmpRowLabels = new String[totalRows];
        int index = 0;

        // First row: navigation header in grouped mode
        if (groupFilter != null) {
            // A null path marks the exit header; the click handler catches position 0 in grouped
            // mode before openSession could read it.
            tmpPaths[index] = null;
            tmpTitles[index] = "Exit Group View";
            tmpDateLabels[index] = "Show All Sessions";
            tmpRowLabels[index] = tmpTitles[index] + " \n" + tmpDateLabels[index];
            ++index;
        }

        // Check each session
        for (int i = 0; i < rowCount; i++) {
            String file = groupedFiles[i];

            // Group rows from buildGroupedList
            if (file.startsWith("*GRP:")) {
                // The whole "*GRP:" string is kept as the path so that the click handler can split
                // off the group key again.
                tmpPaths[index] = file;
                int sep = file.indexOf(',');
                // sep > 5 requires the comma to come after the five-character prefix. The key's
                // first 8 characters go to the date formatter, character 8 is skipped, and the
                // rest becomes the title, so a key of 8 or 9 characters gives an empty title.
                String key = (sep > 5) ? file.substring(sep + 1) : "";
                if (key.length() >= 8) {
                    tmpTitles[index] = (key.length() > 9) ? key.substring(9) : "";
                    tmpDateLabels[index] = Core.timeFormatDateTime(key.substring(0, 8), true);
                } else {
                    tmpTitles[index] = "Invalid Group";
                    tmpDateLabels[index] = "Parse Error";
                }
                tmpRowLabels[index] = tmpTitles[index] + " \n" + tmpDateLabels[index];
                ++index;
                continue;
            }

            // Regular session rows
            String fileDir = baseDir;
            // --- Determine session source ---
            if (file.endsWith(";e")) {
                fileDir = externalDir;
            }
            else if (file.endsWith(";s")) {
                fileDir = secondaryDir;
            }
            else if (file.endsWith(";u")) {
                fileDir = privateDir;
            }

            // Strip the source suffix
            if (file.length() >= 2) {
                // The last two characters are dropped whether or not a known suffix matched.
                file = file.substring(0, file.length() - 2);
            }

            // Skip the session matching raceAddress
            if ((appData.raceAddress != null) && (file.compareTo(appData.raceAddress) == 0)) {
                continue;
            }

            // Get session paths and details
            tmpPaths[index] = (new File(fileDir, file)).getAbsolutePath();
            // Title and date label come from the bare file name, not the full path.
            Core.SessionInfo sessionInfo = Core.getSessionInfo(file);
            tmpTitles[index] = sessionInfo.title;
            tmpDateLabels[index] = sessionInfo.dateLabel;
            tmpRowLabels[index] = tmpTitles[index] + " \n" + tmpDateLabels[index];
            ++index;
        }

        // Build arrays
        if (index < 0) index = 0;
        // Only the first index slots were filled, so they are copied into exact-size arrays that
        // match the adapter's row count.
        paths = new String[index];
        titles = new String[index];
        dateLabels = new String[index];
        rowLabels = new String[index];
        for (int i = 0; i < index; i++) {
            paths[i] = tmpPaths[i];
            titles[i] = tmpTitles[i];
            dateLabels[i] = tmpDateLabels[i];
            rowLabels[i] = tmpRowLabels[i];
        }

        // Update header and controls
        String headerText;
        // Grouped mode counts the rows built, including the exit row, and shows "GROUP" in place
        // of the sort choice because sort taps are ignored there.
        if (groupFilter != null) {
            headerText = String.format(Locale.US, "SESSIONS (%d)", index);
            textSortValue.setText("GROUP");
            imageSortLabel.setVisibility(View.INVISIBLE);
            textSortLabel.setVisibility(View.INVISIBLE);
        } else {
            headerText = String.format(Locale.US, "SESSIONS (%d)", sessionCount);
            String sortLabel = SessionsActivity.sortLabel(sortOrder);
            textSortValue.setText(sortLabel.toUpperCase());
            imageSortLabel.setVisibility(View.VISIBLE);
            textSortLabel.setVisibility(View.VISIBLE);
        }
        textSessions.setText(headerText);

        // Update the control
        SessionListAdapter updatedList = new SessionListAdapter(this, rowLabels, paths);
        listSessions.setAdapter(updatedList);
    }

    /**
     * Slot 1 is closed and raceKey is cleared before anything else, so a failed open leaves slot 1
     * closed and raceKey null. On success raceKey becomes the row's date label and the activity
     * finishes. An out-of-range position or a negative status from RRDV.inputHandlerOpen shows a
     * message and keeps the activity open.
     */
    private void openSession(int position) {
        OurApp appData = (OurApp) getApplicationContext();
        int i = 1;
        int openStatus = 0;
        int result = 0;
        RRDV.inputHandlerClose(i);
        appData.raceKey = null;

        // Do we have a valid file path?
        if ((position < 0) || (position >= paths.length)) {
            result = 1;
        } else {
            String path = paths[position];
            String fileTitle = titles[position];
            String fileDate = dateLabels[position];
            openStatus = RRDV.inputHandlerOpen(i, path);
            if (openStatus < 0) {
                String text = String.format("RRDV data file open failed with code %d", openStatus);
                Log.w("TrackAddict", text + " for file '" + path + "'");
                result = 1;
            } else {
                // Set the active file
                appData.raceKey = fileDate;
            }
        }

        // Close the sub-activity
        if (result != 0) {
            AppUtils.showMessage(this, "Failed to open comparison data file!");
        } else {
            finish();
        }
    }

    /**
     * Rebuilds the list while keeping the current group, after a sort change.
     */
    private void resetSessions() {
        reloadSessions(false);
    }

    private void reloadSessions(boolean changeGroup) {
        // Rebuild the session list
        rebuildSessionList(changeGroup);
    }

    @Override
    public void onBackPressed() {
        // In group view, back returns to the full list instead of closing the activity.
        if (groupFilter != null) {
            groupFilter = null;
            refreshSessions();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Allow base setup
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailsessions);

        // Header controls
        textSessions = findViewById(R.id.text_sessions);
        layoutSessionsHeaderRight = findViewById(R.id.layout_sessions_header_right);
        imageSortLabel = findViewById(R.id.image_sortlabel);
        textSortLabel = findViewById(R.id.text_sortlabel);
        textSortValue = findViewById(R.id.text_sessions2);
        layoutSessionsHeaderRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sorting is disabled in group view. Otherwise the order cycles 0, 1, 2 and wraps,
                // so 2 becomes 3 and then 0. The value is saved under "SessionSortOrder", which
                // onResume reads back.
                if (groupFilter != null) return;
                sortOrder++;
                if (sortOrder >= 3) {
                    sortOrder = 0;
                }
                SharedPreferences.Editor editor = getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
                if (editor != null) {
                    editor.putInt("SessionSortOrder", sortOrder);
                    editor.commit();
                }
                resetSessions();
            }
        });

        // Session List events
        listSessions = findViewById(R.id.list_sessions);
        listSessions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int which, long id) {
                // In ungrouped mode, check if a group row was clicked
                if (groupFilter == null) {
                    // In ungrouped mode, a tap on a group row sets groupFilter to the text after
                    // its comma; a group path with no comma clears it.
                    if ((which >= 0) && (which < paths.length)) {
                        String path = paths[which];
                        if (path.startsWith("*GRP:")) {
                            int sep = path.indexOf(',');
                            if (sep < 0) {
                                groupFilter = null;
                            } else {
                                groupFilter = path.substring(sep + 1);
                            }
                            refreshSessions();
                            return;
                        }
                    }
                } else {
                    // In grouped mode, "exit group view" row click
                    if (which == 0) {
                        groupFilter = null;
                        refreshSessions();
                        return;
                    }
                }
                // Every other position goes to openSession, which does its own range check.
                openSession(which);
            }
        });

        // Keep activity active to prevent screen from turning off
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        // Allow base pause
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Allow base resume
        super.onResume();

        // Detect service flags
        OurApp appData = (OurApp) getApplicationContext();
        appData.attachContext(this);
        appData.applyServiceFlags(0);

        // Load the sort order
        sortOrder = 0;
        SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            sortOrder = prefs.getInt("SessionSortOrder", sortOrder);
        }

        // Reset the file list
        reloadSessions(true);

        // Without loaded data, go to the session list
        if (RRDV.inputHandlerGetLength(0) < 0.0001) {
            // A length under 0.0001 in slot 0 counts as no loaded data, so the main session list
            // is started on top of this screen.
            startActivity(new Intent(this, SessionsActivity.class));
        }
    }
}
