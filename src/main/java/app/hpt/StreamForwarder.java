package app.hpt;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

// Forwards data from an InputStream to an OutputStream, until interrupted, stopped or the terminate sequence is received
public class StreamForwarder implements Runnable
{
   // A byte sequence that when read from the input stream, will force the stream to terminate
   public static String terminateSequence = "+++CLOSE###\0";
   /**
    * Kept across reads, so the sequence is found even when it is split between two chunks.
    */
   private int matchIndex = 0; // A counter used to lookup successive bytes in terminateSequence
   public boolean terminated = false; // 'true' if terminateSequence was received from the input stream, 'false' otherwise

   // Declaration for local instance field variables
   private int bufferSize;
   private InputStream input;
   private OutputStream output;
   private String logTag = "HptStreamForward";
   private AtomicBoolean stopped = null;
   private boolean hasWritten = false; // Indicates whether or not we wrote any bytes to the output stream
   private AtomicLong lastActivityTime = null; // If non-null, then the run loop should be watching to make sure it doesn't get stuck for too long
   private String status = null; // Used for stream activity if lastActivityTime is non-null
   private long stallTimeoutMs = 0; // Number of milliseconds to wait before considering the connection stalled


   // Constructs a StreamForwarder
   public StreamForwarder(int bufferSize,
                          InputStream inputStream,
                          OutputStream outputStream,
                          String logTag,
                          double stallTimeoutSeconds)
   {
      this.init(bufferSize, inputStream, outputStream, logTag, stallTimeoutSeconds);
   }


   // Create initial variable values
   private void init(int bufferSize,
                     InputStream inputStream,
                     OutputStream outputStream,
                     String logTag,
                     double stallTimeoutSeconds)
   {
      this.matchIndex = 0;
      this.terminated = false;
      // Non-positive sizes fall back to 256 bytes.
      this.bufferSize = (bufferSize <= 0 ? 256 : bufferSize);
      this.input = inputStream;
      this.output = outputStream;
      if (logTag != null && logTag.length() > 0)
         this.logTag += " - " + logTag;

      // Set initial state
      this.stopped = new AtomicBoolean(false);

      // Stall timeout
      if (stallTimeoutSeconds > 0.0)
      {
         // For example, 2.5 seconds gives 2500 ms. A non-positive timeout leaves lastActivityTime
         // null, which disables both the watchdog and setStatus.
         this.stallTimeoutMs = (long)(stallTimeoutSeconds * 1000.0);
         this.lastActivityTime = new AtomicLong(0);
      }
   }


   // Set the current status and the last sign-of-life for the thread
   private void setStatus(String currentStatus)
   {
      // Allow option to disable the status checker
      AtomicLong activityTime = this.lastActivityTime;
      if (activityTime == null)
         return;

      // Set current status
      activityTime.set(System.currentTimeMillis());
      this.status = currentStatus;
   }


   // Returns the new match position in sequence after a byte that does not continue the current
   // partial match. BleObdProxy uses it for its close sequence too.
   static int fallbackIndex(String sequence, int matched, byte b)
   {
      for (int k = matched; k > 0; k--)
      {
         if (b == sequence.charAt(k - 1)
             && sequence.regionMatches(0, sequence, matched - k + 1, k - 1))
            return k;
      }
      return 0;
   }


   // Returns true if anything was written to the OutputStream
   public boolean hasWritten()
   {
      return this.hasWritten;
   }


   // Stops the forwarder
   public void stop()
   {
      if (this.stopped != null)
         this.stopped.set(true);

      // Close streams, which should cause threads to terminate
      InputStream in = this.input;
      // run() keeps its own references, so clearing the fields only affects later calls. Closing
      // the streams is meant to unblock a read in progress.
      this.input = null;
      if (in != null)
      {
         try { in.close(); } catch (Exception e) { }
      }
      OutputStream out = this.output;
      this.output = null;
      if (out != null)
      {
         try { out.close(); } catch (Exception e) { }
      }
   }


   // Forward data to the output stream
   @Override
   public void run()
   {
      final AtomicBoolean stopped = this.stopped; // Cache references in case stop() clears them
      final InputStream inputLocal = this.input;
      final OutputStream outputLocal = this.output;
      if (inputLocal == null || outputLocal == null)
      {
         Log.e(logTag, "Stream(s) null; cannot proceed");
         return;
      }
      final int chunkSize = this.bufferSize;
      byte[] bytes = new byte[chunkSize];
      final Thread thisThread = Thread.currentThread();
      final long stallTimeoutMsCopy = this.stallTimeoutMs;
      final int terminateSequenceLength = terminateSequence.length();
      Timer timeoutTimer = null;
      if (this.lastActivityTime != null)
      {
         // Run this timer to check for a stalled run loop, and kill the thread if necessary.
         timeoutTimer = new Timer();
         // The watchdog runs on the Timer's thread and checks every 250 ms. If setStatus hasn't
         // been called for longer than stallTimeoutMs, it calls stop(), whose closes are meant to
         // end the blocked read.
         timeoutTimer.scheduleAtFixedRate(new TimerTask()
         {
            @Override
            public void run()
            {
               // Preliminary check (not sufficient to be "stopped", but this avoids trying to get values if not applicable)
               AtomicLong activityTime = lastActivityTime;
               if (activityTime == null)
                  return;

               // Ignore thread if it says it is already stopped
               long activityTimeMs = activityTime.get();
               // A negative activity time is treated as stopped and skipped.
               if (activityTimeMs < 0)
                  return;

               // Check for inactivity from thread
               long curTimeMs = System.currentTimeMillis();
               if (curTimeMs > activityTimeMs + stallTimeoutMsCopy)
               {
                  // Inactivity detected -- pull the rug out from under this instance!
                  Log.v(logTag, "Run loop appears stuck on status '" + status + "'. Terminating it.");
                  // Later setStatus calls and timer ticks do nothing after this. The timer keeps
                  // firing until run() cancels it.
                  lastActivityTime = null; // Disable future calls to set thread status
                  StreamForwarder.this.stop();
               }
            }
         }, 250, 250); // Check every 250 milliseconds
      }

      while (!thisThread.isInterrupted())
      {
         if (stopped != null && stopped.get())
            break;

         // Read data from the input stream
         int bytesRead;
         this.setStatus("Reading"); // Read blocks, so set thread status immediately before the read
         try
         {
            bytesRead = inputLocal.read(bytes);
         }
         catch (SocketTimeoutException e) // Timeout is normal
         {
            // A socket read timeout is treated as no data, so the loop sleeps and rechecks the
            // stop and interrupt flags.
            bytesRead = 0;
         }
         catch (Exception e) // May have been closed
         {
            break;
         }

         if (thisThread.isInterrupted())
            break;
         if (stopped != null && stopped.get())
            break;

         if (bytesRead < 0) // End of stream
            break;
         if (bytesRead > 0)
         {
            this.setStatus("Writing");

            // Check for the terminate sequence
            for (int i = 0; i < bytesRead; i++)
            {
               // The whole chunk is still written after a match, including the sequence itself and
               // any bytes after it in the same chunk.
               if (bytes[i] == terminateSequence.charAt(this.matchIndex))
               {
                  this.matchIndex++;
                  if (this.matchIndex >= terminateSequenceLength)
                  {
                     Log.d(logTag, "Terminate sequence received");
                     this.terminated = true;
                     break;
                  }
               }
               else
                  this.matchIndex = fallbackIndex(terminateSequence, this.matchIndex, bytes[i]);
            }

            // Forward received data
            try
            {
               outputLocal.write(bytes, 0, bytesRead);
               this.hasWritten = true;
               outputLocal.flush();
            }
            catch (SocketTimeoutException e) // Ignore write timeouts
            {
            }
            catch (Exception e)
            {
               break;
            }
            if (this.terminated)
               break;
         }
         else
         {
            // Refreshes the activity time, so idle polling never counts as a stall; only a read or
            // write that blocks does.
            this.setStatus("Sleeping");
            try { Thread.sleep(20); } catch (InterruptedException e) { thisThread.interrupt(); }
         }
      }

      // Cleanup the timeout timer, if set
      if (timeoutTimer != null)
         timeoutTimer.cancel();
   }
} // StreamForwarder
