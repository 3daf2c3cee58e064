package app.hpt;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class StorageUtils
{
   // Cached SD card path and the time it was last looked up
   public static String cachedSdPath;
   /**
    * Holds the AppUtils.currentTimeSeconds() value at the last SD card lookup. cachedSdPath is reused until
    * 15 seconds past it, and that includes a null result.
    */
   public static double cachedPathTime;

   // Opens and compares 2 files and returns true if they are the same size and same exact content
   public static boolean filesEqual(File file1, File file2)
   {
      // Two missing files both report length 0, so they pass the size check. The open then throws
      // and the result becomes false.
      if (file1 == null || file2 == null)
         return false;

      // Quick check for file size
      long file1Size = file1.length();
      long file2Size = file2.length();
      if (file1Size != file2Size)
         return false;

      // Define buffer size outside try block so it's accessible for allocations
      final int bufferSize = 4096;

      // Open both streams and compare byte by byte
      FileInputStream stream1 = null;
      FileInputStream stream2 = null;
      boolean result = false;
      try
      {
         stream1 = new FileInputStream(file1);
         stream2 = new FileInputStream(file2);

         byte[] buffer1 = new byte[bufferSize];
         byte[] buffer2 = new byte[bufferSize];
         int bytesRead1, bytesRead2;

         // Starts true so that two empty files compare equal: both first reads return -1, nothing
         // is compared, and the loop condition ends the loop.
         result = true;
         do
         {
            bytesRead1 = stream1.read(buffer1, 0, bufferSize);
            bytesRead2 = stream2.read(buffer2, 0, bufferSize);

            // A chunk is compared only when both reads return the same count. Any difference ends
            // the comparison as not equal.
            if (bytesRead1 != bytesRead2)
            {
               // File size mismatch (shouldn't happen since we checked earlier)
               result = false;
               break;
            }

            // Compare buffer contents byte by byte
            for (int i = 0; i < bytesRead1; i++)
            {
               if (buffer1[i] != buffer2[i])
               {
                  result = false;
                  break;
               }
            }

            if (!result)
               break;

         } while (bytesRead1 == bufferSize); // Continue until we read less than a full buffer (EOF)
      }
      catch (Exception e)
      {
         Log.e("HptStorage", "Exception in file compare: " + e.toString());
         result = false;
      }

      // Close both streams
      try
      {
         // Runs after both success and failure. An exception here is only logged and never changes
         // result.
         stream1.close();
         stream2.close();
      }
      catch (Exception e)
      {
         Log.w("HptStorage", "Exception when closing file compare: " + e.toString());
      }

      return result;
   }

   // Copy a file from src to dest. If the dest exists, it is overwritten.
   // If a file exists at the dest, the file still exists but with truncated length and new content if successful.
   // If false is returned, then the state of the dest file is undetermined and its current content should be ignored.
   public static boolean copyFile(File src, File dest)
   {
      // Try to open the source for read
      if (src == null || dest == null)
         return false;
      InputStream inputStream = null;
      boolean result = false;
      try
      {
         // If src cannot be opened, result stays false and dest is never opened, so its content is
         // untouched.
         inputStream = new FileInputStream(src);
         result = writeStreamToFile(inputStream, dest);
      }
      catch (Exception e)
      {
      }

      // Ensure file is closed
      if (inputStream != null)
      {
         // Only the input is closed here; writeStreamToFile closes the output stream itself.
         try { inputStream.close(); }
         catch (Exception e) { }
      }
      return result;
   }


   // Create/overwrite a file to contain the InputStream contents
   public static boolean writeStreamToFile(InputStream inputStream, File outFile)
   {
      if (inputStream == null || outFile == null)
         return false;

      // Try to open the file for write
      OutputStream outStream = null;
      boolean result = false;
      try
      {
         byte[] buffer = new byte[4096];
         int bytesRead;
         // FileOutputStream truncates an existing file, so a shorter copy leaves no stale bytes at
         // the end.
         outStream = new FileOutputStream(outFile);
         // Stops when read returns -1 at end of stream. An empty input produces an empty file and
         // a true result.
         while ((bytesRead = inputStream.read(buffer)) > 0)
         {
            outStream.write(buffer, 0, bytesRead);
         }
         result = true;
      }
      catch (Exception e)
      {
      }

      // Ensure output file is closed
      if (outStream != null)
      {
         try
         {
            outStream.close();
         }
         catch (Exception e)
         {
         }
      }
      return result;
   }

   // Deletes file if the specified file object is non-null
   public static boolean deleteFile(File file)
   {
      if (file == null)
         return false;

      // Don't delete directory
      if (file.isDirectory())
         return false;

      // Delete files only
      return file.delete();
   }

   // Delete the file if the specified file object is non-null, and initiate a rescan
   public static boolean deleteFileAndRescan(Context context, File file)
   {
      // Rescans even when the delete fails, so the media store is told about the file's current
      // state either way.
      boolean result = deleteFile(file);
      scanMedia(context, file);
      return result;
   }

   // Recursively delete a directory
   public static boolean deleteRecursive(File dir, boolean deleteSelf)
   {
      // With deleteSelf false a directory is emptied but kept. A plain file passed here is deleted
      // only when deleteSelf is true.
      if (dir == null)
         return false;

      // Delete all directory children
      if (dir.isDirectory())
      {
         // Depth first: children are removed before their parent, because File.delete only removes
         // empty directories. The first failure stops the walk and leaves the remaining entries in
         // place.
         String[] children = dir.list();
         if (children == null)
            return false;
         for (String child : children)
         {
            if (!deleteRecursive(new File(dir, child), true))
            {
               return false;
            }
         }
      }

      // Finally delete this directory
      return (deleteSelf? dir.delete() : true);
   }


   // Get the storage directory path
   public static String getStoragePath(Context context, int storageType)
   {
      // Return an absolute path or null to indicate failure
      String path = null;
      // Codes 1, 2, 3, 6 and 7 are handled. Any other code, including 0, 4 and 5, gives null.
      switch (storageType)
      {
         case 1: // Persistent data directory on device storage
         {
            File internalFilesDir = context.getFilesDir();
            path = (internalFilesDir == null ? null : internalFilesDir.getAbsolutePath());
            break;
         }
         case 2: // Persistent data directory on external storage
         {
            File externalFilesDir = context.getExternalFilesDir(null);
            path = (externalFilesDir == null ? null : externalFilesDir.getAbsolutePath());
            break;
         }
         case 3: // Our directory on the external SD card
         {
            double delta = AppUtils.currentTimeSeconds();
            // Found and null results are both cached for 15 seconds, so repeated calls don't rerun
            // the reflective lookup or the mount command.
            if (delta < cachedPathTime + 15.0) // Only attempt to find SD card every 15 seconds
               path = cachedSdPath;
            else
            {
               path = findExternalSdPath(context);
               cachedSdPath = path;
               cachedPathTime = AppUtils.currentTimeSeconds();
            }
            break;
         }

         case 6: // Cache directory on device storage
            File primaryPath = context.getCacheDir();
            if (primaryPath == null)
               path = null;
            else
               path = primaryPath.getAbsolutePath();
            break;

         case 7: // Cache directory on external storage
            File secondaryPath = context.getExternalCacheDir();
            if (secondaryPath == null)
               path = null;
            else
               path = secondaryPath.getAbsolutePath();
            break;
      }
      // An empty path is treated the same as a failure.
      if (path != null && !path.isEmpty())
         return path;
      return null;
   }


   // Get available storage (in bytes)
   @TargetApi(18)
   public static long getAvailableBytes(String absolutePath)
   {
      // Null or empty paths report 0 before StatFs is constructed.
      if (absolutePath == null || absolutePath.length() <= 0)
         return 0;

      // Try to use the API 18+ method first
      StatFs stats = new StatFs(absolutePath);
      long avail = 0;
      // StatFs.getAvailableBytes exists only from API 18. Older versions go straight to the block
      // arithmetic.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      {
         avail = stats.getAvailableBytes();
      }

      // Fall back to the block count if nothing was reported
      if (avail <= 0)
      {
         // The multiplication is done in long: 1,000,000 blocks of 4096 bytes give 4,096,000,000,
         // more than an int can hold.
         long blocks = stats.getAvailableBlocks();
         long size = stats.getBlockSize();
         avail = blocks * size;
      }
      return avail;
   }


   // Returns the first string in the passed in ArrayList that contains the specified searchString,
   // or null if no match. Option to ignore case.
   private static String findContaining(ArrayList<String> list, String searchString, boolean ignoreCase)
   {
      if (list == null || !(list.size() > 0) || searchString == null || !(searchString.length() > 0))
         return null;
      // Both sides are lower-cased with Locale.US so matching doesn't depend on the device
      // language. The returned item keeps its original case.
      if (ignoreCase)
         searchString = searchString.toLowerCase(Locale.US);
      for (String item : list)
      {
         String find = item;
         if (ignoreCase)
            find = item.toLowerCase(Locale.US);
         if (find.contains(searchString))
            return item;
      }
      return null;
   }


   // Run the "mount" command and collect output
   private static String readMountTable()
   {
      // Starts empty so that no output and any exception both end with a null return.
      String output = "";
      try
      {
         ProcessBuilder builder = new ProcessBuilder("mount");
         // Error text is merged into the same stream, so it is returned together with the mount
         // listing.
         builder.redirectErrorStream(true); // Merge STDOUT and STDERR

         Process process = builder.start();
         InputStream stdout = process.getInputStream();

         byte[] buffer = new byte[1024];
         int read;

         // Read the stdout from the process
         while ((read = stdout.read(buffer)) > 0)
         {
            output += new String(buffer, 0, read);
         }
         stdout.close();
         process.waitFor(); // Wait for the process to finish
      }
      catch (Exception e)
      {
      }

      // Return it or null
      if (output.length() == 0)
         output = null;
      return output;
   }


   // Given an absolute path string, determine which storage type the path belongs to
   public static int findStorageTypeIndex(Context context, String absolutePath)
   {
      // Compare the passed in path with all storage types
      for (int storageTypeIndex = 0; storageTypeIndex < 8; storageTypeIndex++)
      {
         // Get the storage path
         String storagePath = getStoragePath(context, storageTypeIndex);
         // Code 0 never has a path, so the 0 returned on failure cannot be mistaken for a match.
         if (storagePath == null)
            continue;

         // Match it
         if (!storagePath.endsWith("/"))
            storagePath += "/";

         // The trailing slash keeps a path like .../files from matching .../files2. Codes are
         // tried in ascending order and the first match wins.
         if (absolutePath.contains(storagePath))
            return storageTypeIndex;
      }

      // Default on failure
      return 0;
   }


   // Tries to return our directory on the external SD card
   private static String findExternalSdPath(Context context)
   {
      File[] externalFilesDirList = null;
      try
      {
         // Looked up by reflection so the code still runs where getExternalFilesDirs is absent
         // (before API 19).
         Method method = Context.class.getMethod("getExternalFilesDirs", String.class);
         if (method != null)
         {
            // The cast passes a single null String argument rather than a null varargs array.
            // Entry 0 is primary storage and entry 1 the first secondary volume.
            externalFilesDirList = (File[])method.invoke(context, (String)null);
         }
      }
      catch (Exception e)
      {
      }

      // Android 4.4+ (API 19) - Return first SD card if it is accessible
      if (externalFilesDirList != null && externalFilesDirList.length >= 2)
      {
         File externalFilesDir = externalFilesDirList[1];
         if (externalFilesDir != null)
         {
            String sdCardPath = externalFilesDir.getAbsolutePath();

            // Ensure card is mounted
            String storageState = null;
            try
            {
               Method method = Environment.class.getMethod("getStorageState", File.class);
               if (method != null)
               {
                  // The receiver argument is ignored for a static method; only the File argument
                  // matters.
                  storageState = (String)method.invoke(Environment.class, externalFilesDir);
               }
            }
            catch (Exception e)
            {
            }
            // The card is rejected only when a known state is neither mounted nor read-only
            // mounted. A null or empty state is accepted.
            if (storageState != null && storageState.length() > 0 && storageState.compareTo(Environment.MEDIA_MOUNTED) != 0 && storageState.compareTo("mounted_ro") != 0)
               return null;

            Log.v("HptStorage", "SD Card directory (>=4.4): " + sdCardPath);
            return sdCardPath;
         }
      }

      // Fall back to searching the mount table
      String sdCardRoot = findSdCardPath();
      if (sdCardRoot == null)
      {
         return null;
      }

      // Create a directory on the SD card and return its path
      File sdCardFilesDir = null;
      try
      {
         // Get the package name
         ApplicationInfo applicationInfo = context.getApplicationInfo();
         String packageName = applicationInfo.packageName;

         // Try to create an "Android/data/[package name]" sdcard subdirectory
         File sdCardBaseDir = new File(sdCardRoot, "Android/data/" + packageName);
         // The mkdirs result is ignored; the existence checks that follow decide.
         if (!sdCardBaseDir.exists())
            sdCardBaseDir.mkdirs();
         // Permissions are opened to all users (ownerOnly false) and any failure is ignored.
         if (sdCardBaseDir.exists() && sdCardBaseDir.isDirectory())
         {
            // Set permissions on base directory if possible/needed
            sdCardBaseDir.setExecutable(true, false); // Ignore result
            sdCardBaseDir.setReadable(true, false); // Ignore result
            sdCardBaseDir.setWritable(true, false); // Ignore result
         }

         // Try to create the "files" sub-directory to mimic the KITKAT semantics
         sdCardFilesDir = new File(sdCardBaseDir, "files");
         if (!sdCardFilesDir.exists())
            sdCardFilesDir.mkdirs();

         // Set permissions on files directory
         if (sdCardFilesDir.exists() && sdCardFilesDir.isDirectory())
         {
            sdCardFilesDir.setExecutable(true, false); // Ignore result
            sdCardFilesDir.setReadable(true, false); // Ignore result
            sdCardFilesDir.setWritable(true, false); // Ignore result
         }
         else
         {
            sdCardFilesDir = null;
         }
      }
      catch (Exception e)
      {
         Log.d("HptStorage", "Exception setting up SD card directory: " + e.toString());
      }
      // Also covers an exception thrown after sdCardFilesDir was assigned, and adds a readability
      // check.
      if (sdCardFilesDir == null || !sdCardFilesDir.exists() || !sdCardFilesDir.isDirectory() || !sdCardFilesDir.canRead())
      {
         Log.v("HptStorage", "Could not find or create our directory on the SD Card");
         return null;
      }

      // Return the path to the new files directory
      String path = sdCardFilesDir.getAbsolutePath();
      Log.v("HptStorage", "SD Card directory (<4.4): " + path);
      return path;
   }


   // Return a possible external SD card root path, or null if one can't be found
   private static String findSdCardPath()
   {
      String mountLines = readMountTable();
      if (mountLines == null)
         return null;

      // Find all mount points that look like they could be mounted from an external device
      ArrayList<String> mountPoints = new ArrayList<String>();
      String[] lines = mountLines.split("\n"); // The output of the mount command is separated with '\n' characters
      for (String line : lines)
      {
         // Values are separated by spaces: mounted_from, mountpoint, type, attributes
         String[] tokens = line.split(" ");
         // Lines with fewer than four space-separated fields are skipped. tokens[1] and tokens[2]
         // assume a "device mountpoint type options" layout.
         if (tokens.length >= 4) // mounted_from, mountpoint, type, attributes [rw/ro]
         {
            String mountPoint = tokens[1];
            // The type test is a substring check against the joined list, so a type such as "fat"
            // also passes, and an empty type always matches.
            String type = tokens[2];

            // Constrain to certain types of file systems that may indicate an external card or drive
            if (!"fuse,sdcardfs,vfat,exfat,fat32".contains(type.toLowerCase(Locale.US)))
               continue;

            // Filter out the obvious internal disks (devices on the phone)
            String mountPointLowercase = mountPoint.toLowerCase(Locale.US);
            if (mountPointLowercase.contains("/firmware") ||
                mountPointLowercase.contains("/asec") ||
                mountPointLowercase.contains("/emulated") ||
                mountPointLowercase.contains("/sdcard0") ||
                mountPointLowercase.contains("usbdrive"))
               continue;

            // Ensure this mount point is a readable directory
            boolean isReadable= false;
            try
            {
               File mountPointFile = new File(mountPoint);
               // Execute is required as well as read, since entering a directory needs it.
               if (mountPointFile.exists() && mountPointFile.isDirectory() && mountPointFile.canExecute() && mountPointFile.canRead())
                  isReadable = true;
            }
            catch (Exception e)
            {
            }
            if (!isReadable)
               continue;

            // Add the mount point path to the mountPoints ArrayList
            mountPoints.add(mountPoint);
         }
      }
      if (!(mountPoints.size() > 0)) // No points found
         return null;

      // Find most likely SD card match
      String sdCardRoot = null;

      // If only 1 found, choose it
      if (mountPoints.size() == 1)
      {
         sdCardRoot = mountPoints.get(0);
      }

      // Find most likely SD Card from multiple possibilities
      else
      {
         // Patterns are tried in order, and the first list entry matching the earliest pattern
         // wins. The exact-case "extSdCard" comes first. "sdcard" goes last because it also
         // matches "extSdCard", "sdcard-ext" and "sdcard1".
         sdCardRoot = findContaining(mountPoints, "extSdCard", false);
         if (sdCardRoot == null)
            sdCardRoot = findContaining(mountPoints, "extSdCard", true);
         if (sdCardRoot == null)
            sdCardRoot = findContaining(mountPoints, "external_SD", true);
         if (sdCardRoot == null)
            sdCardRoot = findContaining(mountPoints, "sd-ext", true);
         if (sdCardRoot == null)
            sdCardRoot = findContaining(mountPoints, "sdcard-ext", true);
         if (sdCardRoot == null)
            sdCardRoot = findContaining(mountPoints, "emmc", true);
         if (sdCardRoot == null)
            sdCardRoot = findContaining(mountPoints, "sdcard1", true);
         if (sdCardRoot == null)
            sdCardRoot = findContaining(mountPoints, "sdcard", true);

         // Choose the first one if not found
         if (sdCardRoot == null)
            sdCardRoot = mountPoints.get(0);
      }

      Log.v("HptStorage", "SD Card path: " + sdCardRoot);

      return sdCardRoot;
   }


   // Returns true if the path is an existing, writable directory
   public static boolean isWritableDirectory(String dirPath)
   {
      if (dirPath == null || dirPath.length() <= 0)
         return false;
      File dir = new File(dirPath);
      return dir.exists() && dir.isDirectory() && dir.canWrite();
   }

   // Tell the media scanner about a file that was added, changed or removed
   public static void scanMedia(Context context, File file)
   {
      if (file == null)
         return;

      if (!file.exists()) // File is gone: scan its path so the media store drops it
      {
         String delPath = file.getAbsolutePath();
         // Scanning a path that no longer exists is how the media store is told to drop it.
         try { MediaScannerConnection.scanFile(context, new String[]{delPath}, null, null); }
         catch (Exception e) { }
         if (file.exists()) // Reappeared after the scan
            deleteFile(file);
      }
      else if (context != null)
      {
         try
         {
            // Existing files are scanned through this broadcast, which needs a context. With a
            // null context nothing happens for them.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
         }
         catch (Exception e)
         {
         }
      }
   }
} // StorageUtils
