/*
 * Lists stored recording sessions in one of three sort orders. Outside import and auto-open, it
 * folds sessions that share an extractSessionKey key into group rows that expand when tapped.
 * refreshSessionList rebuilds the parallel arrays sessionPaths, sessionTitles and sessionDates,
 * indexed by list position, and openSession reads them to open a file through RRDV and start
 * FileActivity. A file or content URI in the launch intent is copied into app storage and opened,
 * leaving the activity in import mode so it finishes on its next resume. A left swipe reveals
 * delete-all behind two confirmations, and while resumed a RaceReceiver may ask through
 * onConnection to accept incoming transfers.
 */
package com.obmeno.trackaddict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.Core;
import core.IRaceReceiver;
import core.RRDV;
import core.RaceReceiver;

import app.hpt.AppUtils;
import app.hpt.StorageUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class SessionsActivity extends Activity implements IRaceReceiver
{
    /**
     * Launch intent held from onCreate until the first onResume hands it to handleLaunchIntent; it
     * is then set to null so an import runs only once.
     */
    private Intent launchIntent = null;

    private NavBarController navbar;
    private TextView sessionsTitle;
    private RelativeLayout headerRight;
    private ImageView sortLabelIcon;
    private TextView sortLabelText;
    private TextView sortHeaderText;
    private ListView sessionList;
    private RelativeLayout deleteAllLayout;
    private Button deleteAllButton;

    /**
     * Set by importSessionFile and kept across recreation. While true, the list is neither grouped
     * nor user-sorted, back takes the default action, and onResume finishes the activity.
     */
    private boolean importMode = false;
    /**
     * Read from the AutoOpenSession extra on a fresh start and cleared by the first
     * refreshSessionList. That refresh opens autoOpenPath or, when it is empty, the first row.
     */
    private boolean autoOpen = false;
    private String autoOpenPath = null;
    /**
     * True from the moment ReceiveActivity is started until the next onResume, so onPause leaves
     * the shared receiver running while the transfer screen is on top.
     */
    private boolean receiverLaunched = false;

    /**
     * Index 0, 1 or 2 into sortSessions and sortLabel; the header tap cycles it and it is saved
     * with the instance state.
     */
    private int sortOrder = 0;
    /**
     * Session key of the expanded group, or null for the full grouped list. A non-null value
     * switches refreshSessionList to group view and hides the sort label and delete-all.
     */
    private String selectedGroup = null;

    /**
     * Written by the transfer dialog's click listener on the UI thread and polled by onConnection
     * on the thread that called it.
     */
    private boolean dialogAnswered = false;
    private boolean receiveAccepted = false;

    /**
     * Parallel arrays rebuilt by each refreshSessionList, one entry per list row, so a ListView
     * position indexes all three. Entries are absolute file paths, group rows in *GRP: form, or
     * null for the exit row in group view.
     */
    private String[] sessionPaths = null;
    private String[] sessionTitles = null;
    private String[] sessionDates = null;

    private SessionListAdapter adapter = null;

    /**
     * Horizontal distance a touch must travel to count as a swipe. onResume replaces this default
     * with a quarter of the display width, for example 270 for a 1080-pixel-wide display.
     */
    private float swipeThreshold = 100;
    /**
     * Negative means no touch is in progress, so move events without a preceding down are ignored.
     */
    private float touchStartX = -1;
    /**
     * These latches make edit mode toggle once per gesture rather than on every move event.
     */
    private boolean swipedLeft = false;
    private boolean swipedRight = false;

    /**
     * Second, typed confirmation, reached only from confirmDeleteAll. The dark dialog carries an
     * EditText whose text the positive button checks before anything is removed.
     */
    private void deleteAllSessions()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setTitle("Are you sure you want to delete all sessions?");
        builder.setMessage("WARNING: This cannot be undone! \n\nTo confirm deleting all sessions, type YES into the box below.");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(" To delete everything, type YES");
        input.setHintTextColor(Color.GRAY);
        input.setText("");
        input.setTextColor(Color.WHITE);
        input.setBackgroundColor(Color.DKGRAY);
        builder.setView(input);

        builder.setPositiveButton("Yes, Delete ALL", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                String confirmation = input.getText().toString().trim();
                // The typed text is trimmed and compared ignoring case. This is the second
                // confirmation after confirmDeleteAll. It acts on the paths currently listed, a group
                // row on all its sessions, and the list is rebuilt afterwards.
                if (confirmation.compareToIgnoreCase("YES") == 0)
                {
                    OurApp mainApp = (OurApp)getApplicationContext();
                    if (sessionPaths == null)
                        return;
                    for (String path : sessionPaths)
                    {
                        // A group row has the form *GRP:count:videos,key, so the text after the
                        // first comma is the key that deleteSessionGroup matches; a plain row
                        // already holds an absolute path.
                        if (path.startsWith("*GRP:"))
                            deleteSessionGroup(SessionsActivity.this, path.substring(path.indexOf(',') + 1));
                        else
                            mainApp.validateRecordingFiles(path, false);
                    }
                    refreshSessionList();
                }
                else
                {
                    AppUtils.showMessage(SessionsActivity.this,"Confirmation text mismatch. No files deleted.");
                }
            }
        });

        builder.setNegativeButton("No, Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Finds the row whose stored path equals path exactly, case-sensitive, skipping null and empty
     * entries such as the exit row. Returns -1 for null, empty or unmatched input and before any
     * list exists, and openSession treats -1 as a no-op.
     */
    private int indexOfSessionPath(String path)
    {
        if (path == null)
            return -1;
        if (path.isEmpty())
            return -1;
        if (sessionPaths == null)
            return -1;

        for (int ii = 0; ii < sessionPaths.length; ii++)
        {
            String session = sessionPaths[ii];
            if (session == null)
                continue;
            if (session.isEmpty())
                continue;
            if (session.compareTo(path) == 0)
                return ii;
        }

        return -1;
    }

    /**
     * With no selected group, each session whose key appears more than once is replaced by one row
     * *GRP:total:withVideo,key at its first member's position, and later members are dropped;
     * single sessions pass through unchanged. With a group selected, only sessions whose key
     * equals it ignoring case are kept, as plain names. The already sorted input order is
     * preserved. Example: three sessions with key K, two with videos, give the single row
     * *GRP:3:2,K.
     */
    public static String[] buildGroupedList(Context ctx, String[] allSessions, String selectedGroup)
    {
        if (allSessions == null)
            return null;

        ArrayList<String> result = new ArrayList<>();

        for (int ii = 0; ii < allSessions.length; ii++)
        {
            String sessionPath = allSessions[ii];
            String prefix = extractSessionKey(sessionPath);

            boolean add = true;
            if (selectedGroup == null)
            {
                boolean alreadyGrouped = false;
                for (int jj = 0; jj < result.size(); jj++)
                {
                    String existing = result.get(jj);
                    // A group row ends with its key, so this detects that the key was already
                    // emitted.
                    if (existing.startsWith("*GRP:") && existing.endsWith(prefix))
                    {
                        alreadyGrouped = true;
                        break;
                    }
                }

                if (alreadyGrouped)
                    add = false;
                else
                {
                    // The first count ignores videos and decides whether to group; the second
                    // count, which checks the file system, runs only for keys that form a group.
                    int count = countSessionVideos(ctx, allSessions, prefix, false);
                    if (count > 1)
                    {
                        int videoCount = countSessionVideos(ctx, allSessions, prefix, true);

                        String grouped = "*GRP:" + String.format(Locale.US, "%d", count) + ":" +
                                String.format(Locale.US, "%d", videoCount) + "," + prefix;
                        sessionPath = grouped;
                    }
                }
            }
            else
            {
                if (!selectedGroup.equalsIgnoreCase(prefix))
                    add = false;
            }

            if (add)
                result.add(sessionPath);
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Scans the app's full file list, not just the visible rows, matching extractSessionKey
     * results to sessionGroup ignoring case, and passes each match's absolute path to
     * validateRecordingFiles with false. Every match is processed even after a failure. The result
     * is false if any call returned false, true when nothing matched, and false at once for a null
     * or empty key.
     */
    public static boolean deleteSessionGroup(Context ctx, String sessionGroup)
    {
        if (sessionGroup == null || sessionGroup.length() == 0)
            return false;
        OurApp mainApp = (OurApp)ctx.getApplicationContext();
        String activeDocsPath = mainApp.getDefaultDocsDir();
        String externalPath = mainApp.getExternalDocsDir();
        String thirdPath = mainApp.getThirdDocsDir();
        String fourthPath = mainApp.getFourthDocsDir();
        String[] fileList = mainApp.listAllFiles();
        boolean allValid = true;
        for (int ii = 0; ii < fileList.length; ii++)
        {
            String path = fileList[ii];
            String session = extractSessionKey(path);
            if (session != null && session.length() > 0 && sessionGroup.equalsIgnoreCase(session))
            {
                String curPath = activeDocsPath;
                // The last two characters name the storage location: ;e external, ;s third, ;u
                // fourth, anything else the default directory. They are stripped whenever the name
                // has at least two characters, tagged or not.
                if (path.endsWith(";e"))
                    curPath = externalPath;
                else if (path.endsWith(";s"))
                    curPath = thirdPath;
                else if (path.endsWith(";u"))
                    curPath = fourthPath;
                String thisFileName = path;
                if (thisFileName.length() >= 2)
                    thisFileName = thisFileName.substring(0, thisFileName.length() - 2);
                File dataFile = new File(curPath, thisFileName);
                boolean result = mainApp.validateRecordingFiles(dataFile.getAbsolutePath(), false);
                if (!result)
                    allValid = false;
            }
        }
        return allValid;
    }

    /**
     * Counts entries of allSessions whose key equals sessionGroup ignoring case. When requireVideo
     * is true, an entry also needs a sibling .mp4 with the same base name in its storage
     * directory, and the app directories are looked up only in that case. A null or empty key
     * gives 0.
     */
    public static int countSessionVideos(Context ctx, String[] allSessions, String sessionGroup, boolean requireVideo)
    {
        if (sessionGroup == null || sessionGroup.length() == 0)
            return 0;

        String activeDocsPath = null;
        String externalPath = null;
        String thirdPath = null;
        String fourthPath = null;
        if (requireVideo)
        {
            OurApp mainApp = (OurApp) ctx.getApplicationContext();
            activeDocsPath = mainApp.getDefaultDocsDir();
            externalPath = mainApp.getExternalDocsDir();
            thirdPath = mainApp.getThirdDocsDir();
            fourthPath = mainApp.getFourthDocsDir();
        }

        int count = 0;
        for (int ii = 0; ii < allSessions.length; ii++)
        {
            String path = allSessions[ii];
            String session = extractSessionKey(path);
            if (session != null && session.length() > 0 && sessionGroup.equalsIgnoreCase(session))
            {
                boolean add = true;
                if (requireVideo)
                {
                    String thisPath = activeDocsPath;
                    if (path.endsWith(";e"))
                        thisPath = externalPath;
                    else if (path.endsWith(";s"))
                        thisPath = thirdPath;
                    else if (path.endsWith(";u"))
                        thisPath = fourthPath;
                    String thisFileName = path;
                    if (thisFileName.length() >= 2)
                        thisFileName = thisFileName.substring(0, thisFileName.length() - 2);
                    // A name with no dot, or whose only dot is its first character, cannot have a
                    // video sibling and is not counted. Example: Log-x.csv;e becomes Log-x.csv,
                    // then Log-x.mp4 is checked in the external directory.
                    int dotIndex = thisFileName.lastIndexOf(".");
                    if (dotIndex <= 0)
                        add = false;
                    else
                    {
                        thisFileName = thisFileName.substring(0, dotIndex) + ".mp4";
                        File f = new File(thisPath, thisFileName);
                        if (!f.exists())
                            add = false;
                    }
                }
                if (add)
                    count += 1;
            }
        }

        return count;
    }

    /**
     * Builds the grouping key from fixed positions: characters 4 to 11, a space, then the trimmed
     * text from index 20 up to the last '-', or failing that the last '.', found at index 20 or
     * beyond. Null and strings of 20 characters or fewer come back unchanged.
     */
    public static String extractSessionKey(String session)
    {
        if (session == null || session.length() <= 20)
            return session;

        String date = session.substring(4, 12);

        // When neither '-' nor '.' lies at index 20 or later, the end is length minus one, so the
        // final character is dropped. With an end of exactly 20, nothing is cut and the whole
        // string follows the space. Example: a 30-character name whose last '-' is at 25 gives
        // characters 4 to 11, a space, and characters 20 to 24 trimmed.
        int uuidIndex = session.lastIndexOf('-');
        if (uuidIndex < 20)
        {
            uuidIndex = session.lastIndexOf('.');
            if (uuidIndex < 20)
                uuidIndex = session.length() - 1;
        }

        if (uuidIndex > 20)
            session = session.substring(20, uuidIndex).trim();

        session = date + " " + session;

        return session;
    }

    /**
     * Only file and content schemes with data present lead to an import; other intents, including
     * a start with no data, do nothing.
     */
    private void handleLaunchIntent(Intent intent)
    {
        if (intent == null)
            return;

        String action = intent.getAction();
        String scheme = intent.getScheme();
        Uri data = intent.getData();
        if (scheme == null || data == null)
            return;

        Log.i("TrackAddict", "Launch action: '" + action + "', scheme: '" + scheme + "', data: '" + data + "'");

        if (scheme.compareToIgnoreCase("file") == 0 || scheme.compareToIgnoreCase("content") == 0)
            importSessionFile(data);
    }

    /**
     * Copies a shared data file into the active documents directory and opens it. importMode is
     * set first, so the refresh after copying lists ungrouped rows with absolute paths that
     * indexOfSessionPath can match. Each stage runs only while errorMessage is null, and any error
     * ends in a message whose acknowledgement finishes the activity.
     */
    private boolean importSessionFile(Uri uri)
    {
        importMode = true;

        OurApp mainApp = (OurApp) getApplicationContext();
        ContentResolver resolver = getContentResolver();

        String uriStr = uri.toString();
        String errorMessage = null;
        String importFileName = null;
        File importFile = null;
        if (uriStr.startsWith("file://"))
        {
            String path = Uri.decode(uriStr.substring(7));

            Log.i("TrackAddict", "Importing file: '" + path + "'");

            importFile = new File(path);
            if (importFile.exists() && importFile.canRead())
                importFileName = importFile.getName();
            else
                errorMessage = "The file does not exist or this app has not been allowed to read it.";
        }
        else if (uriStr.startsWith("content://"))
        {
            Log.i("TrackAddict", "Importing content: '" + uriStr + "'");

            // For content URIs only the display name is read here; importFile stays null and the
            // bytes are streamed later. A missing name leaves importFileName null, which fails the
            // recognition check below.
            Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null)
            {
                try
                {
                    if (cursor.moveToFirst())
                    {
                        String displayName = cursor.getString(0);
                        if (displayName != null)
                            importFileName = new File(displayName).getName();
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }
        else
            errorMessage = "Unsupported URI type. Please save the file to your Download folder and then try to open that version.";

        Core.SessionInfo info = null;
        if (errorMessage == null)
        {
            Log.i("TrackAddict", "Import file name: '" + importFileName + "'");
            if (importFileName != null)
            {
                // Shared file names are mapped back to the Log- prefix, with or without a space
                // after the separator, before Core.getSessionInfo parses them. Names that still
                // lack Log-, or that contain - Interpolated, get no info and are rejected.
                if (importFileName.startsWith("TrackAddict Data-"))
                    importFileName = importFileName.replace("TrackAddict Data- ", "Log-").replace("TrackAddict Data-", "Log-");
                else if (importFileName.startsWith("TrackAddict Data:"))
                    importFileName = importFileName.replace("TrackAddict Data: ", "Log-").replace("TrackAddict Data:", "Log-");

                if (importFileName.startsWith("Log-") && !importFileName.contains("- Interpolated"))
                    info = Core.getSessionInfo(importFileName);
            }

            // Parsing must yield a non-empty title and date label, neither starting with
            // Unrecognized.
            if (info == null || info.title == null || info.title.isEmpty() || info.title.startsWith("Unrecognized") || info.dateLabel == null || info.dateLabel.isEmpty() || info.dateLabel.startsWith("Unrecognized"))
                errorMessage = "The file needs to have been created by this app's 'Send Raw Data File' feature, and must retain its original file name. \n\nBe sure to use the Raw CSV format option.";
        }

        boolean fileCopied = false;
        if (errorMessage == null)
        {
            final File dest = new File(mainApp.getActiveDocsDir(), importFileName);
            // An existing copy is accepted only if the readable source file compares equal. A
            // content URI has no source file to compare, so it is accepted as is, with no copy and
            // no success message.
            if (dest.exists())
            {
                if (importFile != null && !StorageUtils.filesEqual(dest, importFile))
                    errorMessage = "A different version of this file already exists within this app's storage space.";
                else
                    Log.i("TrackAddict", "File '" + importFileName + "' already exists in app storage");
            }
            else
            {
                if (importFile != null)
                {
                    if (!StorageUtils.copyFile(importFile, dest))
                        errorMessage = "Failed to copy file into this app's storage space.";
                }
                else
                {
                    InputStream inputStream = null;
                    try
                    {
                        inputStream = resolver.openInputStream(uri);
                        if (!StorageUtils.writeStreamToFile(inputStream, dest))
                            errorMessage = "Failed to copy file into this app's storage space.";
                    }
                    catch (Exception ex)
                    {
                        Log.e("TrackAddict", "Exception when opening or reading content stream: " + ex.toString());
                        errorMessage = "Failure in input stream.";
                    }
                    // The stream is closed on both the success path and the exception path.
                    if (inputStream != null)
                        try { inputStream.close(); } catch (Exception ex) {}
                }

                if (errorMessage == null)
                {
                    Log.i("TrackAddict", "Successfully copied file '" + importFileName + "' into app storage");
                    fileCopied = true;
                }
            }

            if (errorMessage == null)
            {
                // The refresh has to come before the index lookup, since the new file appears in
                // sessionPaths only after the list is rebuilt. An index of -1 opens nothing.
                Runnable onOkay = new Runnable() {
                    @Override
                    public void run()
                    {
                        refreshSessionList();
                        openSession(indexOfSessionPath(dest.getAbsolutePath()));
                    }
                };
                if (fileCopied)
                    AppUtils.showMessageThen(this, "File imported successfully", onOkay);
                else
                    onOkay.run();

                return true;
            }
        }

        if (errorMessage == null)
            errorMessage = "Unknown Error";

        Log.e("TrackAddict", "Import failed: " + errorMessage);

        Runnable onOkay = new Runnable() {
            @Override
            public void run()
            {
                finish();
            }
        };
        AppUtils.showMessageThen(this, "Unable to import file: " + errorMessage, onOkay);

        return false;
    }

    /**
     * Rebuilds every row from the app's full file list. Outside group view the header counts all
     * files, so ten files folded into four rows still read SESSIONS (10); inside a group it counts
     * the group's rows.
     */
    private void refreshSessionList()
    {
        int groupCount = 0;
        int sessionCount = 0;
        String[] files = null;
        String[] sorted = null;
        String[] list = null;
        boolean groupView = selectedGroup != null;

        OurApp mainApp = (OurApp)getApplicationContext();
        files = mainApp.listAllFiles();
        if (files != null)
            sessionCount = files.length;

        // Auto-open and import need plain rows holding absolute paths so indexOfSessionPath can
        // find a file; they use order 0 and skip grouping.
        if (autoOpen || importMode)
        {
            sorted = sortSessions(files, 0);
            list = sorted;
        }
        else
        {
            sorted = sortSessions(files, sortOrder);
            list = buildGroupedList(this, sorted, selectedGroup);
        }

        if (list != null)
            groupCount = list.length;

        String activeDocsPath = mainApp.getDefaultDocsDir();
        String externalDocsPath = mainApp.getExternalDocsDir();
        String thirdDocsPath = mainApp.getThirdDocsDir();
        String fourthDocsPath = mainApp.getFourthDocsDir();

        String title = null;
        String subtitle = null;
        if (groupView)
        {
            title = String.format(Locale.US, "SESSIONS (%d)", groupCount);
            subtitle = "GROUP";
            sortLabelIcon.setVisibility(View.INVISIBLE);
            sortLabelText.setVisibility(View.INVISIBLE);
        }
        else
        {
            title = String.format(Locale.US, "SESSIONS (%d)", sessionCount);
            subtitle = sortLabel(sortOrder);
            subtitle = subtitle.toUpperCase();
            sortLabelIcon.setVisibility(View.VISIBLE);
            sortLabelText.setVisibility(View.VISIBLE);
        }

        sessionsTitle.setText(title);
        sortHeaderText.setText(subtitle);

        int addSessions = 0;
        if (groupView)
            addSessions = 1; // Add "exit group" at top
        sessionPaths = new String[groupCount + addSessions];
        sessionTitles = new String[groupCount + addSessions];
        sessionDates = new String[groupCount + addSessions];
        String[] sessions = new String[groupCount + addSessions];

        if (groupView)
        {
            sessionPaths[0] = null; // "Pop Up One Level"
            sessionTitles[0] = "Exit Group View";
            sessionDates[0] = "Show All Sessions";
            String desc = sessionTitles[0] + " \n" + sessionDates[0];
            sessions[0] = desc;
        }
        for (int ii = 0; ii < groupCount; ii++)
        {
            String file = list[ii];
            if (file.startsWith("*GRP:"))
            {
                sessionPaths[ii + addSessions] = file;
                int commaPos = file.indexOf(',');
                int gsCount = 0;
                String gsName = "";
                try
                {
                    // Example: in *GRP:3:2,K the comma is past index 5, so the count text 3:2
                    // splits into 3 and 2, and gsCount takes 2, the number with video. A malformed
                    // count leaves gsCount at 0, which drops the video suffix.
                    if (commaPos > 5)
                    {
                        gsName = file.substring(commaPos + 1);
                        String count = file.substring(5, commaPos);
                        String[] countItems = count.split(":");
                        if (countItems.length >= 2)
                            gsCount = Integer.parseInt(countItems[1]);
                    }
                }
                catch (Exception ex)
                {}
                // The group name is expected to be extractSessionKey output: eight day characters,
                // a space at index 8, then the title from index 9.
                if (gsName.length() >= 8)
                {
                    String groupName = "";
                    if (gsName.length() > 9)
                        groupName = gsName.substring(9);
                    sessionTitles[ii + addSessions] = groupName;
                    String day = gsName.substring(0, 8);
                    String dateTime = Core.timeFormatDateTime(day, true);
                    String videoStr = null;
                    if (gsCount > 0)
                    {
                        videoStr = String.format(Locale.US, "%d Video", gsCount);
                        if (gsCount != 1)
                            videoStr += "s";
                    }
                    sessionDates[ii + addSessions] = dateTime + (videoStr != null ? "  |  " + videoStr : "");
                }
                else
                {
                    sessionTitles[ii + addSessions] = "Invalid Group";
                    sessionDates[ii + addSessions] = "Parse Error";
                }
                String desc = sessionTitles[ii + addSessions] + " \n" + sessionDates[ii + addSessions];
                sessions[ii + addSessions] = desc;
            }
            else
            {
                String curPath = activeDocsPath;
                if (file.endsWith(";e"))
                    curPath = externalDocsPath;
                else if (file.endsWith(";s"))
                    curPath = thirdDocsPath;
                else if (file.endsWith(";u"))
                    curPath = fourthDocsPath;

                String mp4File = file;
                if (mp4File.length() >= 2)
                    mp4File = mp4File.substring(0, mp4File.length() - 2);
                File dataFile = new File(curPath, mp4File);
                // Plain rows store the absolute path, which openSession hands to RRDV and
                // indexOfSessionPath compares against.
                sessionPaths[ii + addSessions] = dataFile.getAbsolutePath();

                // Check for video file

                boolean videoExists = false;
                int dotIndex = mp4File.lastIndexOf(".");
                if (dotIndex > 0)
                {
                    File f = new File(curPath, mp4File.substring(0, dotIndex) + ".mp4");
                    videoExists = f.exists();
                }

                // Get the date/title
                Core.SessionInfo info = Core.getSessionInfo(mp4File);
                sessionTitles[ii + addSessions] = info.title;
                sessionDates[ii + addSessions] = info.dateLabel;
                String desc = sessionTitles[ii + addSessions] + " \n" + sessionDates[ii + addSessions];
                if (videoExists)
                    desc += "  |  Video";
                sessions[ii + addSessions] = desc;
            }
        }

        // A new adapter starts without edit mode, so the delete-all bar is hidden to match.
        setDeleteAllVisible(false);

        adapter = new SessionListAdapter(this, sessions, sessionPaths);
        sessionList.setAdapter(adapter);

        // Auto-open runs once because the flag is cleared first. A given path that is not listed
        // opens nothing; without a path, the first row of the order-0 list opens.
        if (autoOpen)
        {
            autoOpen = false;
            int smi = 0;
            if (autoOpenPath != null && !autoOpenPath.isEmpty())
            {
                smi = indexOfSessionPath(autoOpenPath);
                if (smi < 0)
                    return;
            }
            openSession(smi);
        }
    }

    private void initSessionState()
    {
        OurApp mainApp = (OurApp)getApplicationContext();
    }

    /**
     * Resets the RRDV project and the app's race fields, records the file name after the last '/'
     * as raceAddress, and opens the file on input handler 0. FileActivity starts even when opening
     * fails, with OpenFail true and dataFeatures null. Out-of-range indices, including -1 from a
     * failed lookup, return without effect.
     */
    private void openSession(int sessionIndex)
    {
        if (sessionIndex < 0 || sessionIndex >= sessionPaths.length)
            return;

        String path = sessionPaths[sessionIndex];
        String title = sessionTitles[sessionIndex];
        String subtitle = sessionDates[sessionIndex];

        RRDV.projectNew();

        OurApp mainApp = (OurApp)getApplicationContext();
        mainApp.raceAddress = null;
        mainApp.raceKey = null;
        mainApp.raceSendEnabled = false;

        // When path has no '/', lastIndexOf gives -1 and the increment makes it 0, so the whole
        // path is used.
        int pos = path.lastIndexOf("/");
        ++pos;
        if (pos < 0)
            pos = 0;
        mainApp.raceAddress = path.substring(pos);
        boolean errorOnOpen = false;

        int result = RRDV.inputHandlerOpen(0, path);
        if (result < 0)
        {
            mainApp.dataFeatures = null;
            errorOnOpen = true;
            Log.w("TrackAddict", String.format("RRDV data file open failed with code %d", result) + " for file '" + path + "'");
        }
        else
            mainApp.dataFeatures = RRDV.inputHandlerGetDataFeatures(0);

        Intent intent = new Intent(SessionsActivity.this, FileActivity.class);

        intent.putExtra("FilePath", path);
        intent.putExtra("Title", title);
        intent.putExtra("SubTitle", subtitle);
        intent.putExtra("OpenFail", errorOnOpen);

        startActivity(intent);
    }

    /**
     * Header text for each sortOrder value; values outside 0 to 2 give an empty string.
     */
    public static String sortLabel(int sortOrder)
    {
        String sortLabel = "";
        switch (sortOrder)
        {
            case 0:
                sortLabel = "Date";
                break;
            case 1:
                sortLabel = "Name";
                break;
            case 2:
                sortLabel = "Name - D";
                break;
        }
        return sortLabel;
    }

    /**
     * Sorts list in place and returns the same array. Order 0 is reverse lexicographic on the full
     * name, order 1 ascends on the name tail from index 20, and order 2 is the exact reverse of
     * order 1. Unknown orders keep the input order, and null returns null.
     */
    public static String[] sortSessions(String[] list, int sortOrder)
    {
        if (list == null)
            return null;

        Comparator<String> cmp = null;

        switch (sortOrder)
        {
            case 0:
                cmp = new Comparator<String>()
                {
                    @Override
                    public int compare(String lhs, String rhs)
                    {
                        return compareNamesDescending(lhs, rhs);
                    }
                };
                break;
            case 1:
                cmp = new Comparator<String>()
                {
                    @Override
                    public int compare(String lhs, String rhs)
                    {
                        return compareByDateThenName(lhs, rhs);
                    }
                };
                break;
            case 2:
                cmp = new Comparator<String>()
                {
                    @Override
                    public int compare(String lhs, String rhs)
                    {
                        return compareByDateDescending(lhs, rhs);
                    }
                };
                break;
        }

        if (cmp != null)
            Arrays.sort(list, cmp);

        return list;
    }

    /**
     * Swapping the arguments gives descending order, so b sorts before a.
     */
    private static int compareNamesDescending(String leftName, String rightName)
    {
        return rightName.compareTo(leftName);
    }

    /**
     * Compares the text after index 20, with each side cut at its last dot's index minus one.
     * Example: the tail Run A.csv;e has its dot at 5, leaving Run with its trailing space. Names
     * shorter than 20 characters, or equal tails, fall back to descending full-name order.
     */
    private static int compareByDateThenName(String leftName, String rightName)
    {
        int result = 0;

        if (leftName.length() >= 20 && rightName.length() >= 20)
        {
            String leftStr = leftName.substring(20);
            String rightStr = rightName.substring(20);

            int length = leftStr.lastIndexOf('.');
            if (length > 0)
                leftStr = leftStr.substring(0, length - 1);
            length = rightStr.lastIndexOf('.');
            if (length > 0)
                rightStr = rightStr.substring(0, length - 1);

            result = leftStr.compareTo(rightStr);
        }

        if (result == 0)
            return compareNamesDescending(leftName, rightName);
        return result;
    }

    /**
     * Swapping the arguments reverses the tie-break as well as the primary comparison, so equal
     * tails end up in ascending full-name order.
     */
    private static int compareByDateDescending(String leftName, String rightName)
    {
        return compareByDateThenName(rightName, leftName);
    }

    /**
     * The app field is cleared before stop and release, so onResume's null check creates a fresh
     * receiver next time.
     */
    private void stopRaceReceiver()
    {
        OurApp mainApp = (OurApp)getApplicationContext();
        RaceReceiver receiver = mainApp.raceReceiver;
        mainApp.raceReceiver = null;
        if (receiver != null)
        {
            receiver.stop();
            receiver.release();
        }
    }

    private void reloadSessions()
    {
        refreshSessionList();
    }

    /**
     * First of two confirmations. One listener serves both buttons and tells them apart by the
     * button id.
     */
    private void confirmDeleteAll()
    {
        String prompt = "Delete ALL recorded session data and video?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);

        builder.setMessage(prompt);

        AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        deleteAllSessions();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };

        builder.setCancelable(true);
        builder.setPositiveButton("Yes, Delete ALL", listener);
        builder.setNegativeButton("No, Cancel", listener);

        builder.show();
    }

    /**
     * Group view always hides the bar whatever is requested; GONE also frees its layout space.
     */
    public void setDeleteAllVisible(boolean visible)
    {
        if (selectedGroup != null)
            visible = false;

        deleteAllLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Back first leaves group view. Otherwise an import session takes the default back action, and
     * the normal screen switches the nav bar to SettingsActivity instead of closing.
     */
    @Override
    public void onBackPressed()
    {
        if (selectedGroup != null)
        {
            selectedGroup = null;
            refreshSessionList();
        }
        else
        {
            if (importMode)
                super.onBackPressed();
            else
                navbar.selectTab(SettingsActivity.class);
        }
    }

    /**
     * Asks the user whether to accept an incoming transfer and returns the answer to the caller.
     * The dialog is posted to the UI thread while this thread polls every 100 ms, so it must be
     * called off the UI thread. The dialog cannot be cancelled, so only a button ends the wait; an
     * interruption ends it early with whatever receiveAccepted holds.
     */
    @Override
    public boolean onConnection(String address, String sessionName)
    {
        if (address == null || address.length() <= 0)
            address = "Unknown";
        if (sessionName == null)
            sessionName = "";

        Log.i("TrackAddict", "Incoming session transfer from " + address);

        // Reset before showing so that a previous answer cannot end this wait.
        dialogAnswered = false;
        receiveAccepted = false;

        final String message = "Receive session data from " + address + "?  Session: " + sessionName;

        runOnUiThread(new Runnable() {
                          String text = message;

                          @Override
                          public void run()
                          {
                              AlertDialog.Builder builder = new AlertDialog.Builder(SessionsActivity.this, AlertDialog.THEME_HOLO_DARK);

                              builder.setMessage(text);

                              AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {
                                  public void onClick(final DialogInterface dialog, final int id) {

                                      dialog.dismiss();

                                      switch (id) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              receiveAccepted = true;
                                              // Fall-through

                                          case DialogInterface.BUTTON_NEGATIVE:
                                              dialogAnswered = true;
                                              break;
                                      }
                                  }
                              };

                              builder.setCancelable(false);
                              builder.setPositiveButton("Yes", listener);
                              builder.setNegativeButton("No", listener);

                              builder.show();
                          }
                      }
        );

        while (!dialogAnswered)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (Exception ex)
            {
                Log.i("TrackAddict", "Exception while waiting for dialog response: " + ex.getMessage());
                ex.printStackTrace();
                break;
            }
        }

        if (receiveAccepted)
        {
            Intent intent = new Intent(SessionsActivity.this, ReceiveActivity.class);
            intent.putExtra("DeviceName", address);
            intent.putExtra("SessionName", sessionName);
            // Set before startActivity so the onPause it triggers keeps the receiver running.
            receiverLaunched = true;
            startActivity(intent);
        }

        return receiveAccepted;
    }

    /**
     * Wires views and listeners and reads start options. On a fresh start the extras supply the
     * auto-open settings. On recreation, import mode, sort order and the selected group come back
     * from the saved state instead, and auto-open stays off. Listing and import wait for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sessions);

        navbar = new NavBarController(this, (LinearLayout)findViewById(R.id.layout_navbar));

        sortOrder = 0;
        selectedGroup = null;
        if (savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                autoOpen = extras.getBoolean("AutoOpenSession", false);
                extras.putBoolean("AutoOpenSession", false);
                autoOpenPath = extras.getString("AutoOpenSessionPath", null);
            }
        }
        else
        {
            importMode = savedInstanceState.getBoolean("ImportMode", false);
            sortOrder = savedInstanceState.getInt("SessionSortOrder", sortOrder);
            selectedGroup = savedInstanceState.getString("SessionSelectedGroup", selectedGroup);
        }

        deleteAllLayout = (RelativeLayout)findViewById(R.id.layout_sessions_deleteall);
        setDeleteAllVisible(false);
        deleteAllButton = (Button)findViewById(R.id.button_sessions_deleteall);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteAll();
            }
        });

        sessionsTitle = (TextView)findViewById(R.id.text_sessions);
        headerRight = (RelativeLayout)findViewById(R.id.layout_sessions_header_right);
        sortLabelIcon = (ImageView)findViewById(R.id.image_sortlabel);
        sortLabelText = (TextView)findViewById(R.id.text_sortlabel);
        sortHeaderText = (TextView)findViewById(R.id.text_sessions2);
        // Ignored in group view. Otherwise the order advances 0, 1, 2 and back to 0, is stored
        // under SessionSortOrder in the Prefs file, and the list is rebuilt.
        headerRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedGroup != null)
                    return;
                sortOrder += 1;
                if (sortOrder >= 3)
                    sortOrder = 0;
                SharedPreferences.Editor prefsEditor = getSharedPreferences("Prefs", MODE_PRIVATE).edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("SessionSortOrder", sortOrder);
                    prefsEditor.commit();
                }
                reloadSessions();
            }
        });

        sessionList = (ListView)findViewById(R.id.list_sessions);
        sessionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id)
            {
                // Outside group view, a group row expands by setting selectedGroup to its key; in
                // group view, row 0 is the exit row. Every other position opens the session at
                // that index.
                if (selectedGroup == null)
                {
                    if (position >= 0 && position < sessionPaths.length)
                    {
                        String sessionPath = sessionPaths[position];
                        if (sessionPath != null && sessionPath.startsWith("*GRP:"))
                        {
                            int commaPos = sessionPath.indexOf(',');
                            if (commaPos < 0)
                                selectedGroup = null;
                            else
                                selectedGroup = sessionPath.substring(commaPos + 1);
                            refreshSessionList();
                            return;
                        }
                    }
                }
                else
                {
                    if (position == 0)
                    {
                        selectedGroup = null;
                        refreshSessionList();
                        return;
                    }
                }

                openSession(position);
            }
        });

        sessionList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean eventHandled = false;
                // X is scaled by getXPrecision. ACTION_DOWN is never consumed, so the list still
                // sees taps. Moves beyond swipeThreshold are consumed: a left swipe turns edit
                // mode and delete-all on, a right swipe turns them off.
                float x = event.getX() * event.getXPrecision();
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = x;
                        eventHandled = false;
                        swipedLeft = false;
                        swipedRight = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (touchStartX < 0)
                            break;
                        if (x < touchStartX - swipeThreshold)
                        {
                            eventHandled = true;
                            if (!swipedLeft)
                            {
                                swipedLeft = true;
                                swipedRight = false;
                                if (adapter != null)
                                    adapter.setEditMode(true);
                                setDeleteAllVisible(true);
                            }
                        }
                        else if (x > touchStartX + swipeThreshold)
                        {
                            eventHandled = true;
                            if (!swipedRight)
                            {
                                swipedRight = true;
                                swipedLeft = false;
                                if (adapter != null)
                                    adapter.setEditMode(false);
                                setDeleteAllVisible(false);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        touchStartX = -1;
                        if (swipedLeft || swipedRight)
                            eventHandled = true;
                        break;
                }
                return eventHandled;
            }
        });

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initSessionState();

        launchIntent = getIntent();
    }

    /**
     * The shared receiver is stopped on leaving unless ReceiveActivity was just launched from
     * onConnection.
     */
    @Override
    protected void onPause()
    {
        navbar.pauseRefresh();
        if (!receiverLaunched)
            stopRaceReceiver();
        super.onPause();
    }

    /**
     * Runs on every return: registers this context with the app, recomputes the swipe threshold
     * and reloads the list. With importMode set the activity finishes, which is how returning from
     * FileActivity after an import closes it. Otherwise the launch intent is handled once, and a
     * receiver is started if none exists and no GPS session is flagged.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        navbar.resumeRefresh();

        final OurApp mainApp = (OurApp)getApplicationContext();
        mainApp.attachContext(this);
        mainApp.applyServiceFlags(253);
        mainApp.startRecordingWithVideo(false);

        receiverLaunched = false;

        // openSession clears raceSendEnabled; when the flag is still set, the RRDV project is
        // closed before the list is shown.
        if (mainApp.raceSendEnabled)
            RRDV.projectClose();

        swipeThreshold = 100;
        try
        {
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getSize(point);
            swipeThreshold = ((float)point.x) * 0.25f;
        }
        catch(Exception ex)
        {
            Log.e("TrackAddict", "Exception getting display size: " + ex.toString());
        }

        reloadSessions();

        if (importMode)
        {
            finish();
        }
        else
        {
            handleLaunchIntent(launchIntent);
            launchIntent = null;

            if (mainApp.raceReceiver == null && !mainApp.gpsSessionFlag)
            {
                RaceReceiver raceReceiver = new RaceReceiver(this);
                raceReceiver.start(mainApp.getActiveDocsDir());
                mainApp.raceReceiver = raceReceiver;
            }
        }
    }

    /**
     * Saves the three values that onCreate restores on recreation, so the keys must match there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("ImportMode", importMode);
        outState.putInt("SessionSortOrder", sortOrder);
        outState.putString("SessionSelectedGroup", selectedGroup);
        super.onSaveInstanceState(outState);
    }
}
