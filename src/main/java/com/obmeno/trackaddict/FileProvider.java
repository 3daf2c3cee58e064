package com.obmeno.trackaddict;

import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import app.hpt.AppUtils;
import app.hpt.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class FileProvider extends ContentProvider {
	
	/**
	 * Maps the text after the last dot, case-insensitively, to code 1-10, or to 0 when there is no
	 * dot or the extension is unknown; e.g. "lap.backup.MP4" gives ".MP4" and code 5.
	 */
	private static int typeCodeForName(String fileName){
		String extension;
		// Derive the file type from its name
		int dotPos = fileName.lastIndexOf(".");
		if( dotPos >= 0 ){
			extension = fileName.substring(dotPos);
		}else{
			extension = "";
		}
		if( extension.compareToIgnoreCase(".txt") == 0 ){
			// Text Document
			return 1;
		}
		if( extension.compareToIgnoreCase(".html") == 0 ||
				extension.compareToIgnoreCase(".htm") == 0 ){
			// Web Page / HTML Document
			return 2;
		}
		if( extension.compareToIgnoreCase(".csv") == 0 ){
			// Tabular Data (Comma-delimited)
			return 3;
		}
		if( extension.compareToIgnoreCase(".tad") == 0 ){
			// TrackAddict Log File
			return 4;
		}
		if( extension.compareToIgnoreCase(".mp4") == 0 ){
			// MPEG-4 Video
			return 5;
		}
		// .mov shares code 5 and is therefore served as "video/mp4".
		if( extension.compareToIgnoreCase(".mov") == 0 ){
			// QuickTime Video
			return 5;
		}
		if( extension.compareToIgnoreCase(".jpg") == 0 ){
			// JPEG Image
			return 6;
		}
		if( extension.compareToIgnoreCase(".png") == 0 ){
			// PNG Image
			return 7;
		}
		if( extension.compareToIgnoreCase(".gpx") == 0 ){
			// GPX Track
			return 8;
		}
		if( extension.compareToIgnoreCase(".kml") == 0 ){
			// KML Track
			return 9;
		}
		if( extension.compareToIgnoreCase(".vbo") == 0 ){
			// VBO Telemetry
			return 10;
		}
		// Unhandled file extension
		return 0;
	}
	
	/**
	 * Returns null for 0 or any unlisted code, and getType passes that through.
	 */
	private static String mimeTypeForCode(int typeCode){
		switch( typeCode ){
		case 1:	// Text Document
			return "text/plain";
		case 2:	// HTML Document
			return "text/html";
		case 3:	// Tabular Data (Comma-delimited)
			return "text/csv";
		case 4:	// TrackAddict Log File
			return "application/x-tadl";
		case 5:	// MPEG-4 Video
			return "video/mp4";
		case 6:	// JPEG Image
			return "image/jpeg";
		case 7:	// PNG Image
			return "image/png";
		case 8:	// GPX File
			return "application/gpx+xml";
		case 9:	// KML File
			return "application/vnd.google-earth.kml+xml";
		case 10:	// VBO Telemetry
			return "text/vbo";
		}
		return null;
	}
	
	/**
	 * Codes 1-4, 6 and 7 give names that openFile accepts. Code 5 and any other code fall back to
	 * "internal".
	 */
	public static String storageNameForCode(int storageCode){
		switch( storageCode ){
		case 1:
			return "internal";
		case 2:
			return "external";
		case 3:
			return "sdcard";
		case 4:
			return "usb";
		case 6:
			// Internal temp storage
			return "internal-temp";
		case 7:
			// External temp storage
			return "external-temp";
		}
		// Invalid storage code!
		return "internal";
	}
	
	private static int storageCodeForName(String storageName){
		for( int code = 1; code <= 7; code++ ){
			if( storageNameForCode(code).compareToIgnoreCase(storageName) == 0 ){
				return code;
			}
		}
		return 0;
	}
	
	/**
	 * Rejects empty names, any path separator, and "." or "..", so the name stays a single entry
	 * inside the storage directory.
	 */
	private static boolean isPlainFileName(String fileName){
		return fileName != null && fileName.length() > 0 &&
			fileName.indexOf('/') < 0 && fileName.indexOf(File.separatorChar) < 0 &&
			fileName.equals(".") == false && fileName.equals("..") == false;
	}
	
	/**
	 * The authority match is case-insensitive. Any other authority gives 0, which every caller
	 * treats as unsupported.
	 */
	private static int typeCodeForUri(Uri uri){
		String authority;
		authority = uri.getAuthority();
		if( authority == null || authority.compareToIgnoreCase("com.obmeno.trackaddict.fileprovider") != 0 ){
			// Invalid authority
			Log.e("FileProvider", "Invalid authority: '"+authority+"'");
			return 0;
		}
		// Get the file type and name
		return typeCodeForName(uri.getLastPathSegment());
	}
	
	/**
	 * With no file name only text is sent. Otherwise the provider URI is attached and the chosen
	 * target is granted read permission.
	 */
	public static void shareFile(Context context, int storageCode, String fileName,
			String chooserTitle, String subject, String text){
		Intent intent = new Intent(Intent.ACTION_SEND);
		if( subject != null ){
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if( text != null ){
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		if(fileName == null || fileName.length() <= 0) {
			// Share plain text
			intent.setType("text/plain");
		}else{
			// Share file
			intent.setType(mimeTypeForCode(FileProvider.typeCodeForName(fileName)));
			// Adjust the storage code if necessary
			if( storageCode <= 0 || storageCode >= 8 ){
				storageCode = 1;
			}
			// Get the storage type
			final String storageName = FileProvider.storageNameForCode(storageCode);
			// Add the file attachment
			intent.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("content://com.obmeno.trackaddict.fileprovider/"+storageName+"/"+Uri.encode(fileName)));
			intent.setData(
				Uri.parse("content://com.obmeno.trackaddict.fileprovider/"+storageName+"/"+Uri.encode(fileName)));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try{
			// A chooser lets the user pick the target. If no target is installed, a message is
			// shown instead of an exception propagating.
			context.startActivity(Intent.createChooser(intent, chooserTitle));
		}catch(ActivityNotFoundException ex){
			// No share target activity available
			AppUtils.showMessage(context,
				"There are no e-mail or other compatible \"send to\" clients installed!");
		}
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// This content provider does not support deleting
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return mimeTypeForCode(typeCodeForUri(uri));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// This content provider does not support inserting
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int fileType;
		List<String> pathSegments;
		File fileRef;
		String storageName, fileName;
		Log.i("FileProvider", "openFile('"+uri+"', '"+mode+"')");
		fileType = FileProvider.typeCodeForUri(uri);
		switch( fileType ){
		case 1: // Text Document
		case 2: // HTML Document
		case 3: // Tabular Data (Comma-delimited)
		case 4: // TrackAddict Log File
		case 5: // MPEG-4 Video
		case 6: // JPEG Image
		case 7: // PNG Image
		case 8: // GPX File
		case 9: // KML File
		case 10: // VBO Telemetry
			// Decode the URI
			pathSegments = uri.getPathSegments();
			// At least the storage and file segments are required. Only the last two segments are
			// read, so extra leading segments are ignored.
			if( pathSegments == null || pathSegments.size() < 2 ){
				// Invalid URI
				Log.e("FileProvider", "URI is invalid");
				throw new FileNotFoundException("Invalid URI: "+uri.toString());
			}
			// Extract the storage name and file name
			fileName = pathSegments.get(pathSegments.size() - 1);
			storageName = pathSegments.get(pathSegments.size() - 2);
			// Checked before any File is built from the name.
			if( FileProvider.isPlainFileName(fileName) == false ){
				// Invalid file name
				Log.e("FileProvider", "URI has invalid file name");
				throw new FileNotFoundException("Invalid URI: "+uri.toString());
			}
			if( storageName.compareToIgnoreCase("internal") == 0 ){
				fileRef = new File(StorageUtils.getStoragePath(
					this.getContext(), 1), fileName);
			}else if( storageName.compareToIgnoreCase("external") == 0 ){
				String storagePath = StorageUtils.getStoragePath(
					this.getContext(), 2);
				if( storagePath == null ){
					// External storage not mounted or directory not available
					Log.e("FileProvider", "External storage not mounted or directory not available");
					throw new FileNotFoundException("External storage not mounted or directory not available");
				}
				fileRef = new File(storagePath, fileName);
			}else if( storageName.compareToIgnoreCase("sdcard") == 0 ){
				String storagePath = StorageUtils.getStoragePath(
					this.getContext(), 3);
				if( storagePath == null ){
					// SD Card not mounted or directory not available
					Log.e("FileProvider", "SD Card not mounted or directory not available");
					throw new FileNotFoundException("SD Card not mounted or directory not available");
				}
				fileRef = new File(storagePath, fileName);
			}else if( storageName.compareToIgnoreCase("usb") == 0 ){
				String storagePath = StorageUtils.getStoragePath(
					this.getContext(), 4);
				if( storagePath == null ){
					// USB volume not mounted or directory not available
					Log.e("FileProvider", "USB volume not mounted or directory not available");
					throw new FileNotFoundException("USB volume not mounted or directory not available");
				}
				fileRef = new File(storagePath, fileName);
			}else if( storageName.compareToIgnoreCase("internal-temp") == 0 ){
				// Internal temp storage
				fileRef = new File(StorageUtils.getStoragePath(
					this.getContext(), 6), fileName);
			}else if( storageName.compareToIgnoreCase("external-temp") == 0 ){
				// External temp storage
				String storagePath = StorageUtils.getStoragePath(
					this.getContext(), 7);
				if( storagePath == null ){
					// External storage not mounted or directory not available
					Log.e("FileProvider", "External storage not mounted or directory not available");
					throw new FileNotFoundException("External storage not mounted or directory not available");
				}
				fileRef = new File(storagePath, fileName);
			}else{
				// Invalid URI path
				Log.e("FileProvider", "URI has invalid storage identifier");
				throw new FileNotFoundException("Invalid storage identifier in URI: "+uri.toString());
			}
			// A missing file is reported with its resolved absolute path.
			if( fileRef.exists() == false ){
				// File not found
				Log.e("FileProvider", "File not found: '"+fileRef.getAbsolutePath()+"'");
				throw new FileNotFoundException("File not found: "+fileRef.getAbsolutePath());
			}
			// Always opened read-only, whatever mode was requested.
			return ParcelFileDescriptor.open(fileRef, ParcelFileDescriptor.MODE_READ_ONLY);
		default:
			// URI type is not supported
			Log.e("FileProvider", "URI type is not supported");
			throw new FileNotFoundException("Unsupported URI type: "+uri.toString());
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		File fileRef;
		switch( FileProvider.typeCodeForUri(uri) ){
		case 1: // Text Document
		case 2: // HTML Document
		case 3: // Tabular Data (Comma-delimited)
		case 4: // TrackAddict Log File
		case 5: // MPEG-4 Video
		case 6: // JPEG Image
		case 7: // PNG Image
		case 8: // GPX File
		case 9: // KML File
		case 10: // VBO Telemetry
			if( FileProvider.isPlainFileName(uri.getLastPathSegment()) == false ){
				break;
			}
			// Looks in the directory of the storage named by the segment before the file name.
			List<String> pathSegments = uri.getPathSegments();
			if( pathSegments == null || pathSegments.size() < 2 ){
				break;
			}
			int storageCode = FileProvider.storageCodeForName(pathSegments.get(pathSegments.size() - 2));
			String storagePath = storageCode > 0 ?
				StorageUtils.getStoragePath(this.getContext(), storageCode) : null;
			if( storagePath == null ){
				break;
			}
			fileRef = new File(storagePath, uri.getLastPathSegment());
			if( fileRef.exists() ){
				MatrixCursor cursor = new MatrixCursor(
					new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
				// One row with display name and size in bytes. The method returns null when the
				// type is unsupported, the name is not plain, or the file is absent.
				cursor.addRow(new Object[]{ uri.getLastPathSegment(), fileRef.length() });
				return cursor;
			}
			break;
		}
		// This content provider does not support querying
		// Or the file doesn't exist
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// This content provider does not support updating
		return 0;
	}

}
