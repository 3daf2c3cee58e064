package com.obmeno.trackaddict;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import app.hpt.AppUtils;
import app.hpt.StorageUtils;

import core.Core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Copies every file in the data file's directory whose name starts with the data file's base name
 * into a destination directory on a background thread. The originals are deleted only once the
 * bytes copied reach the total computed up front. Needs the "DataFilePath" and "DestDirPath"
 * extras or saved state.
 */
public class FileMoveActivity extends Activity {
	private String dataFilePath = null;
	// The parent directory where the data file and its associated files will be
	// moved to
	private String destDirPath = null;
	private ProgressBar moveProgress;
	private ProgressBar workingProgress;
	private Thread moveThread = null;
	private AtomicBoolean cancelFlag = null;

	/**
	 * Runs on the UI thread. Once finishing has begun, further calls do nothing.
	 */
	private void finishWithMessage(final String message) {
		if( this.isFinishing() ){
			return;
		}
		this.workingProgress.setVisibility(View.INVISIBLE);
		if( message != null && message.length() > 0 ){
			// Show the message and finish once it is done
			AppUtils.showMessageThen(this, message,
				new Runnable(){
					@Override
					public void run(){
						FileMoveActivity.this.runOnUiThread(
							new Runnable(){
								@Override
								public void run() {
									FileMoveActivity.this.finish();
								}
							}
						);
					}
				}
			);
		}else{
			this.finish();
		}
	}
	
	private void moveFilesWithPrefix(File sourceDir, File destDir, String filePrefix, long totalSize){
		// Local copies of the cancel flag and this thread. Either a set flag or an interrupt stops
		// both loops.
		final AtomicBoolean cancel = this.cancelFlag;
		final Thread thread = Thread.currentThread();
		File files[] = null, file = null;
		InputStream fileInput;
		OutputStream fileOutput;
		byte[] dataBuffer;
		// Bytes are summed across all files, not per file, so the total can be compared with
		// totalSize from startMove.
		long progressCount = 0;
		int count;
		boolean success;
		String message;
		
		// Get the list of files in the source directory
		try{
			files = sourceDir.listFiles();
		}catch( Exception ex ){
		}
		if( files == null){
			// Failed to read any files from the source directory!
			this.finishWithMessage("Unable to read source directory");
			return;
		}
		// Copy all files with the given prefix to the destination
		message = null;
		for( File ff : files ){
			// Cancel is checked between files and between buffer writes, so stopping leaves at
			// most the current file partly written.
			if( thread.isInterrupted() || (cancel != null && cancel.get()) ){
				break;
			}
			if(ff == null){
				continue;
			}
			final String fileName = ff.getName();
			if(fileName == null){
				continue;
			}
			// Any name that begins with the base matches, e.g. base "lap" selects both "lap.tad"
			// and "lap.mp4".
			if( fileName.length() < 1 || fileName.startsWith(filePrefix) == false ){
				// This doesn't have the correct file prefix
				continue;
			}
			final String kind;
			// Used only to word error messages.
			if(fileName.endsWith(".mp4")){
				kind = "video";
			}else{
				kind = "data";
			}
			// Open the source file
			fileInput = null;
			// The copy keeps the source name, and FileOutputStream overwrites an existing file of
			// that name.
			file = new File(destDir, fileName);
			try{
				fileInput = new FileInputStream(ff);
			}catch( Exception ex ){
				message = "Error reading source "+kind+" file: "+ex.toString();
				Log.e("TrackAddict", message);
			}
			fileOutput = null;
			if( fileInput != null ){
				// Open the destination file
				try{
					fileOutput = new FileOutputStream(file);
				}catch( Exception ex ) {
					// Unable to open the destination file!
					if( ex.getMessage().toUpperCase(Locale.US).contains("EACCES") ){
						message = "Unable to write destination "+kind+" file! The system is not granting us permission.";
					}else{
						message = "Error writing destination "+kind+" file: "+ex.toString();
					}
					Log.e("TrackAddict", "Error writing destination "+kind+" file: "+ex.toString());
				}
			}
			success = false;
			if( fileInput != null && fileOutput != null ){
				try{
					dataBuffer = new byte[65536];
					do {
						count = fileInput.read(dataBuffer);
						// End of stream is the only way a file is marked as copied.
						if( count <= 0 ){
							// We're done
							success = true;
							break;
						}
						if( thread.isInterrupted() || (cancel != null && cancel.get()) ){
							// Cancel requested
							break;
						}
						fileOutput.write(dataBuffer, 0, count);
						progressCount += count;
						// Update the progress
						{
							// Progress is in thousands of bytes, the same unit as setMax in
							// startMove, which keeps it in int range; e.g. 2,500,000 bytes gives
							// 2500.
							final int progress = (int)(progressCount / 1000);
							this.runOnUiThread(
								new Runnable(){
									@Override
									public void run() {
										if( FileMoveActivity.this.isFinishing() ){
											return;
										}
										FileMoveActivity.this.moveProgress.setProgress(progress);
									}
								});
						}
					}while(true);
				}catch( Exception ex ){
					message = "Error copying "+kind+" file: "+ex.toString();
					Log.e("TrackAddict", message);
					ex.printStackTrace();
				}
			}
			// Both streams are closed whatever happened, and close errors are ignored.
			try{
				if( fileInput != null )
					fileInput.close();
				if( fileOutput != null )
					fileOutput.close();
			}catch(Exception ex){
			}
			// A failed or cancelled file ends the whole loop, so later files are not copied and
			// progressCount stays below totalSize.
			if( success == false ){
				// File read or write failed, so stop moving files
				break;
			}
			// Reached only for a file that was copied completely.
			StorageUtils.scanMedia(this, file);
		}// for source files...
		
		// See if we copied all required data
		if( progressCount >= totalSize ){
			// Full copy succeeded, so do a cleanup and delete all files in the source
			// folder with this prefix
			message = "File move completed successfully!";
			success = true;
			// Remove only files from the source directory
			file = sourceDir;
		}else{
			// Partial failure, so just remove all copied files from the destination
			// folder, as they might be corrupt
			success = false;
			// Remove only files from the destination directory
			file = destDir;
		}
		// Remove files from the source or destination directory based on success
		try{
			files = file.listFiles();
		}catch( Exception ex ){
		}
		if( files == null ){
			files = new File[0];
		}
		for( File ff : files ){
			// Cancelling here stops the deletions partway, leaving the remaining matching files in
			// place.
			if( thread.isInterrupted() || (cancel != null && cancel.get()) ){
				break;
			}
			if(ff == null){
				continue;
			}
			final String fileName = ff.getName();
			if(fileName == null){
				continue;
			}
			if( fileName.length() < 1 || fileName.startsWith(filePrefix) == false ){
				// This doesn't have the correct file prefix
				continue;
			}
			try{
				ff.delete();
			}catch( Exception ex ){
			}
		}// for destination files...
		// Report the result on the UI thread
		final String finalMessage = message;
		// finishWithMessage touches views, so it is posted to the UI thread.
		this.runOnUiThread(
			new Runnable(){
				@Override
				public void run() {
					FileMoveActivity.this.finishWithMessage(finalMessage);
				}
			});
	}
	
	/**
	 * Called from onCreate on the UI thread. Every failed check finishes with a message and starts
	 * no thread.
	 */
	private void startMove(){
		// Validate the source and destination parameters
		if( this.dataFilePath == null || this.dataFilePath.length() < 1 ){
			this.finishWithMessage("Invalid source data file parameter");
			return;
		}
		if( this.destDirPath == null || this.destDirPath.length() < 1 ){
			this.finishWithMessage("Invalid destination path parameter");
			return;
		}
		File destDir = new File(this.destDirPath);
		if( destDir.canWrite() == false ){
			this.finishWithMessage("Unable to write to destination storage space! It may be write-protected or unavailable.");
			return;
		}
		// Derive the source and destination folders by finding the filename portion
		// of the data file path.  The source parent path is the directory where the
		// data file resides and the destination path is the given directory.
		File dataDirFile = new File(this.dataFilePath);
		File sourceDir = dataDirFile.getParentFile();
		String fileName = dataDirFile.getName();
		File destFile = new File(destDir, fileName);
		String sourcePath = dataDirFile.getAbsolutePath();
		Log.v("TrackAddict", "Data File Move Source: "+sourcePath);
		String destPath = destFile.getAbsolutePath();
		Log.v("TrackAddict", "Data File Move Destination: "+destPath);
		// Refuses a move onto the same path, because opening the destination for writing would
		// truncate the source before it is read.
		if( sourcePath != null && destPath != null && destPath.compareTo(sourcePath) == 0 ){
			this.finishWithMessage("The source and destination locations are the same!");
			return;
		}
		// Derive the filename's prefix (Remove everything after the final '.')
		String fileBase;
		int dotPos = fileName.lastIndexOf('.');
		// dotPos > 0 rejects names without an extension and names that start with the dot, e.g.
		// ".tad".
		if( dotPos > 0 ){
			fileBase = fileName.substring(0, dotPos);
		}else{
			this.finishWithMessage("Invalid file name");
			return;
		}
		if( fileBase.length() < 1 ){
			this.finishWithMessage("Invalid base file name");
			return;
		}
		
		// Calculate the total size of all source files
		File files[] = null;
		try{
			files = sourceDir.listFiles();
		}catch( Exception ex ){
		}
		if( files == null){
			// Failed to read any files from the source directory!
			this.finishWithMessage("Unable to read source directory");
			return;
		}
		long totalSize = 0;
		for( File file : files ){
			if(file == null){
				continue;
			}
			fileName = file.getName();
			if(fileName == null){
				continue;
			}
			// Same prefix rule as moveFilesWithPrefix, so totalSize sums the files the worker will
			// copy.
			if( fileName.length() < 1 || fileName.startsWith(fileBase) == false ){
				// This doesn't have the correct file prefix
				continue;
			}
			totalSize += file.length();
		}
		// Maximum in thousands of bytes, matching the progress updates.
		this.moveProgress.setMax((int)(totalSize / 1000));
		this.moveProgress.setProgress(0);
		this.moveProgress.setVisibility(View.VISIBLE);
		this.workingProgress.setVisibility(View.VISIBLE);
		
		// Determine if the destination has enough space to span all source files
		boolean bOldStatMethod = true;
		long usableDiskSpace = 0;
		StatFs statFS = new StatFs(this.destDirPath);
		// getAvailableBytes exists from API 18 on and is looked up by reflection. Any failure
		// falls back to block count times block size.
		if( Build.VERSION.SDK_INT >= 18) {	// Build.VERSION_CODES.JELLY_BEAN_MR2
			// Use the new API
			try{
				Method method = StatFs.class.getMethod("getAvailableBytes");
				if(method != null){
					usableDiskSpace = (Long)method.invoke(statFS);
					bOldStatMethod = false;
				}
			}catch(Exception ex){
			}
		}
		if( bOldStatMethod ){
			// Both values are cast to long before multiplying so that large volumes do not
			// overflow int.
			usableDiskSpace = (long)statFS.getAvailableBlocks() * (long)statFS.getBlockSize();
		}
		if( totalSize > usableDiskSpace ){
			this.finishWithMessage("There is not enough free storage space available in the selected destination!");
			return;
		}
		
		// Create the thread to copy all data and video files from the source
		// folder to the destination folder
		final File sourceDir_ = sourceDir;
		final File destDir_ = destDir;
		final String filePrefix = fileBase;
		final long totalSize_ = totalSize;
		// Each move gets a new flag, which the worker reads through a local copy taken when it
		// starts.
		this.cancelFlag = new AtomicBoolean(false);
		this.moveThread = new Thread(
			new Runnable(){
				@Override
				public void run(){
					FileMoveActivity.this.moveFilesWithPrefix(sourceDir_, destDir_, filePrefix, totalSize_);
				}
			});
		this.moveThread.start();
	}
	
	/**
	 * Sets the flag, interrupts the worker, then blocks the caller for up to 3 seconds, polling
	 * every 100 ms. A thread still alive after that is only logged. A second call finds moveThread
	 * null and does not wait.
	 */
	private void cancelMove(){
		final Thread thread = this.moveThread;
		// Null out the move thread so we don't try to cancel it again
		this.moveThread = null;
		// Try to cancel the file move operation.
		AtomicBoolean cancel = this.cancelFlag;
		if( cancel != null ){
			cancel.set(true);
		}
		if( thread != null && thread.isAlive() ){
			thread.interrupt();
		}
		if( thread != null ){
			final double timeout = Core.timeGetSeconds() + 3.;
			while( thread.isAlive() && Core.timeGetSeconds() < timeout ){
				try{
					Thread.sleep(100);
				}catch( Exception ex ){
					break;
				}
			}
			if(thread.isAlive() ){
				Log.w("TrackAddict", "FileMoveActivity timeout waiting for thread shutdown");
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Try to cancel the file move operation.
		cancelMove();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filemove);
		// State from a recreated activity takes precedence over the launch intent's extras.
		if( savedInstanceState != null ){
		}else{
			savedInstanceState = this.getIntent().getExtras();
		}
		if( savedInstanceState != null ){
			final String dataFilePath, destDirPath;
			dataFilePath = savedInstanceState.getString("DataFilePath");
			destDirPath = savedInstanceState.getString("DestDirPath");
			this.dataFilePath = dataFilePath;
			this.destDirPath = destDirPath;
		}
		this.moveProgress = (ProgressBar)this.findViewById(R.id.progress_move);
		this.workingProgress = (ProgressBar)this.findViewById(R.id.progress_working);
		
		final Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.moveProgress.setVisibility(View.INVISIBLE);
		this.workingProgress.setVisibility(View.INVISIBLE);
		
		AppUtils.configureActivity(this);
		
		// Start the background move process
		this.startMove();
	}

	@Override
	protected void onDestroy() {
		this.cancelMove();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without both paths there is nothing to move, so the activity closes.
		if( this.dataFilePath == null || this.dataFilePath.length() <= 0 ||
				this.destDirPath == null || this.destDirPath.length() <= 0 ){
			this.finish();
			return;
		}
		final OurApp appState = (OurApp)this.getApplicationContext();
		appState.attachContext(this);
		appState.applyServiceFlags(0);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate when the activity is recreated.
		outState.putString("DataFilePath", this.dataFilePath);
		outState.putString("DestDirPath", this.destDirPath);
		// Call super last
		super.onSaveInstanceState(outState);
	}

}
