/*
 * Plays short alert sounds and speaks lap times aloud. play maps an alert type to a raw sound
 * resource, starts a one-shot MediaPlayer and returns the estimated wall-clock end time of that
 * sound. playAlertIfDue wraps play with rate limiting, kept in two static timestamps: one for
 * speed alerts and one shared by every other type. LapAnnouncer owns a TextToSpeech engine that
 * becomes usable only after its asynchronous onInit succeeds. Its announceAsync plays the lap
 * chime on a background thread, waits for the chime to end and then speaks the time as words.
 */
package com.obmeno.trackaddict;

import android.content.Context;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

import app.hpt.AppUtils;

//##############################################################################
public class AlertPlayer {
//##############################################################################

    public enum AlertType {Dash, Speed, Lap, LapBest};

    /**
     * End time, in AppUtils seconds, of the last non-speed alert started through playAlertIfDue.
     * It is static, so every caller in the process shares it, and because it holds an end time
     * rather than a start time, the minimum gap counts from when the previous sound finishes.
     */
    private static double lastAlertTime      = 0.0d;
    /**
     * Works like lastAlertTime but only for Speed alerts, so speed warnings are throttled
     * independently of dash and lap sounds.
     */
    private static double lastSpeedAlertTime = 0.0d;

    //**************************************************************************
    public static class LapAnnouncer implements TextToSpeech.OnInitListener {
    //**************************************************************************

        public LapAnnouncer(Context context) {
            this.context = context;
            ready = false;
            tts = new TextToSpeech(this.context, this); // Automatically calls the onInit() callback
        }

        /**
         * Marks the announcer unusable and releases the engine; after this speak does nothing, and
         * a late onInit finds a null engine and returns.
         */
        public void shutdown() {
            ready = false;
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }
        }

        private Context context = null;
        private TextToSpeech tts = null;
        /**
         * Stays false until onInit confirms that the engine and US English are available.
         */
        private boolean ready = false;

        /**
         * Speaks at once and replaces anything queued, but silently drops the text while the
         * engine is not ready, has been shut down or is still talking, so an overlapping
         * announcement is skipped rather than queued.
         */
        public void speak(String text) {
            if (!ready)
                return;
            if (tts != null) {
                if (tts.isSpeaking()) return;
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }

        private void speakLapTime(double seconds, boolean lapBest)
        {
            // The chime is played directly, so playAlertIfDue throttling does not apply; a result
            // of zero means no player could be created, and the speech is skipped as well.
            double alertTime = play(context, lapBest ? AlertType.LapBest : AlertType.Lap);
            if (alertTime <= 0.0d)
                return;

            String S = "";
            // Splits the time into whole seconds and a rounded tenth. Example: 125.96 gives 125
            // and 0.96, whose tenth rounds to 10, so the edge case below turns it into 126 and 0,
            // spoken as "2 minutes, 6 point 0 seconds". Hours and minutes are spoken only when
            // non-zero, with a plural s unless the count is exactly 1.
            int totalSeconds = (int) Math.floor(seconds);
            double pointSeconds = seconds - totalSeconds;
            int pointInt = (int) Math.round(pointSeconds * 10);
            if (pointInt == 10) {   // Edge condition where rounding results in 1.0 sec
                pointInt -= 10;
                totalSeconds++;
            }
            int seconds2 = totalSeconds % 60;
            int totalMinutes = totalSeconds / 60;
            int minutes2 = totalMinutes % 60;
            int hours2 = totalMinutes / 60;
            if (hours2 > 0) {
                S += String.format(Locale.US, "%d hour", hours2);
                if (hours2 != 1) S += "s";
                S += ", ";
            }
            if (minutes2 > 0) {
                S += String.format(Locale.US, "%d minute", minutes2);
                if (minutes2 != 1) S += "s";
                S += ", ";
            }
            S += String.format(Locale.US, "%d point %d seconds", seconds2, pointInt);

            // Milliseconds left until the chime's estimated end. Waiting only when this is between
            // 0 and 1000 caps the pause at one second and skips it when the end has already
            // passed.
            long playerDelay = (long)((alertTime - AppUtils.currentTimeSeconds()) * 1000.0d);
            if ((playerDelay > 0L) && (playerDelay < 1000L))    // Let the alert sound finish before speaking
                try {
                    Thread.sleep(playerDelay);
                } catch (Exception e) {
                }
            speak(S);
        }

        /**
         * Runs on a new thread because speakLapTime may sleep for up to a second while the chime
         * plays; each call starts its own thread.
         */
        public void announceAsync(final double seconds, final boolean lapBest) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    speakLapTime(seconds, lapBest);
                }
            });
            thread.start();
        }

        //**********************************************************************
        @Override
        public void onInit(int status) {
        //**********************************************************************
            String errMessage;
            // onInit can arrive after shutdown has cleared the engine, leaving nothing to
            // configure.
            if (tts == null) {
                Log.d("TrackAddict", "TTS: Instance is null");
                return;
            }
            if (status == TextToSpeech.SUCCESS) {
                // Only a successful init with US English available sets ready; missing language
                // data, an unsupported language or an init failure is logged as an error and
                // leaves speak disabled.
                int result = tts.setLanguage(Locale.US);
                if ((result == TextToSpeech.LANG_MISSING_DATA) ||
                    (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                    errMessage = "TTS: Language not supported." + String.format(Locale.US, " Result: %d", result);
                } else {
                    Log.d("TrackAddict", "TTS: Init Success");
                    ready = true;
                    return;
                }
            } else {
                errMessage = "TTS: Init Failure!" + String.format(Locale.US, " Status: %d", status);
            }

            Log.e("TrackAddict", errMessage);
        }

    //**************************************************************************
    }
    //**************************************************************************

    //**************************************************************************
    static double play(Context context, AlertType alertType) {
    //**************************************************************************
        int resID;
        // Dash has no case of its own and falls to the default sound.
        switch (alertType) {
            case Speed: resID = R.raw.alert;    break;
            case Lap:   resID = R.raw.lap;      break;
            case LapBest: resID = R.raw.lapbest; break;
            default:    resID = R.raw.dingding; break;
        }
        MediaPlayer mediaPlayer = MediaPlayer.create(context, resID);
        // A null player means the sound could not be loaded; the caller then receives 0.0, which
        // speakLapTime treats as failure.
        if (mediaPlayer == null)
            return 0.0d;

        mediaPlayer.setVolume(1.0f, 1.0f);
        try {
            // Any exception from prepare is ignored, and playback is still started.
            mediaPlayer.prepare();
        } catch (Exception e) {
        }
        // A negative duration is clamped to zero, which makes the end time equal to now. Example:
        // a 750 ms sound started at t=100.0 returns 100.75.
        int millis = mediaPlayer.getDuration();
        millis = Math.max(millis, 0);
        double endTime = AppUtils.currentTimeSeconds() + ((double) millis / 1000.0d);
        // The player releases itself when the sound ends, so no reference to it is kept.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
        return endTime;
    }

    //**************************************************************************
    static double playAlertIfDue(Context context, AlertType alertType, int warningThreshold, boolean fastMode) {
    //**************************************************************************
        double currentTime = AppUtils.currentTimeSeconds();
        double lastAlertTime2;
        double minTimeBetweenAlerts;
        switch (alertType) {
            case Speed:
                lastAlertTime2 = lastSpeedAlertTime;
                minTimeBetweenAlerts = fastMode ? 0.5d : 3.0d;
                break;
            default:
                lastAlertTime2 = lastAlertTime;
                minTimeBetweenAlerts = fastMode ? 1.5d : 15.0d;
                break;
        }
        // Example: a non-speed alert in normal mode whose previous sound ended at t=50 plays again
        // only at t>=65. Fast mode cuts that gap to 1.5 s, and to 0.5 s instead of 3 s for speed
        // alerts. Returns the new end time, or -1.0 when the alert is suppressed.
        if (currentTime >= lastAlertTime2 + minTimeBetweenAlerts) {
            double alertTime = play(context, alertType);
            switch (alertType) {
                case Speed:
                    // Stores the end time returned by play; if play failed this is 0.0, so the
                    // next call is not throttled.
                    lastSpeedAlertTime = alertTime;
                    break;
                default:
                    lastAlertTime = alertTime;
                    break;
            }
            return alertTime;
        }
        return -1.0d;
    }

//##############################################################################
}
//##############################################################################
