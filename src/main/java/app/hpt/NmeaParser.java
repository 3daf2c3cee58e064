package app.hpt;

import android.location.Location;
import android.util.Log;

import java.util.Locale;

/**
 * Turns a byte stream of NMEA lines into Location fixes. GGA, RMC, GLL, VTG and GSA sentences that
 * share one time of day are merged, and each time is emitted to the listener at most once.
 */
public class NmeaParser
{
    private FixListener listener;

    private boolean checksumOk; // if we have any checksums ok, ignore those with checksum error
    private boolean gpSeen, gnSeen; // to determine if its GPS or combined system
    private String sourceName; // our name of the location source
    private String pendingBuffer; // incomplete NMEA sentence from previous buffer
    private double lastFixTime; // last fix time if we need to make sure fixes are ordered correctly
    private int lastFixDate; // last fix date, CCYYMMDD

    // encode to location
    private int date;
    private double timeOfDay, latitude, longitude, altitude;
    private float speedKnots, bearing, fixAccuracy; // in knots and degrees, meters
    private boolean timeSeen, dateSeen, positionSeen, speedSeen, bearingSeen, altitudeSeen, qualitySeen;
    private float accuracy;
    private boolean fixValid, emitted;

    private double lastEmitTime = 0; // to time fix adjustments
    private double lastTimeOfDay = 0;

    /** Create new parser with default accuracy setting */
    public NmeaParser(FixListener location, String source)
    {
        listener = location;
        setName(source);
    }

    /** Convert date format DDMMYY to CCYYMMDD */
    private int convertDate(int dmy){ return (2000 + dmy % 100) * 10000 + (dmy/100) % 100 * 100 + (dmy / 10000) % 100; }

    /** Verify NMEA sentence checksum. Return true if checksum is ok */
    private boolean verifyChecksum(String sentence)
    {
        int starPos = sentence.lastIndexOf('*');
        if (starPos > 0 && starPos+1 < sentence.length())
        {
            String checksum = sentence.substring(starPos + 1).toUpperCase(Locale.US);
            sentence = sentence.substring(0, starPos);
            byte checksumCalculated = 0;
            try
            {
                byte[] bytes = sentence.getBytes("UTF-8");
                // XORs every byte between '$' and '*'; index 0 is skipped as the '$'. The result
                // is compared as two uppercase hex digits, and a negative byte still formats as
                // two digits.
                for (int n = 1; n < bytes.length; n++)
                    checksumCalculated ^= bytes[n];
            }
            catch (Exception e) { /* SKIP */ }
            boolean result = String.format(Locale.US, "%02X", checksumCalculated).equals(checksum);
            // The retry string has no spaces, so recursion stops after one level.
            if (!result && sentence.contains(" ")) // retry with white spaces removed
              return verifyChecksum(sentence.replace(" ", ""));
            return result;
        }
        // No '*', or nothing after it, counts as a failed checksum.
        return false;
    }

    /** Parse coordinate value (both latitude and longitude are parsed using this method). Return parsed value or nOnError if unable to parse */
    private double parseCoordinate(String nmeaValue, String nesw, boolean isLatitude, double nOnError)
    {
        if (nmeaValue != null && nmeaValue.length()>0 && nesw != null && nesw.length()>0)
        {
            double v = 0;
            // NMEA gives ddmm.mmmm or dddmm.mmmm, and the two digits before '.' start the minutes.
            // "4807.038",N gives 48 + 7.038/60 = 48.1173. "01131.000",W gives -(11 + 31/60) =
            // -11.5167. Without a '.', the whole string is taken as minutes.
            int pos = nmeaValue.indexOf('.')-2;
            if (pos > 0) // degrees
            {
                int detmp = AppUtils.parseInt(nmeaValue.substring(0, pos), -999);
                if (detmp <= -999) return nOnError; // parser error
                v += detmp;
            }
            double detmp = AppUtils.parseDouble(nmeaValue.substring(pos > 0 ? pos : 0), -999.9);
            // -999 doubles as the parse-error marker, so values at or below it are rejected too.
            if (detmp <= -999) return nOnError; // parser error
            v += detmp / 60.0; // into degrees
            int nmeaCode = isLatitude ? 'S' : 'W';
            if (nesw.charAt(0) == nmeaCode) v = -1*v; // swap to negative
            if (isLatitude)
            {
                if (v < -90.0 || v > 90.0) return nOnError;
            }
            else if (v < -180.0 || v > 180.0) return nOnError;
            return v;
        }
        return nOnError;
    }

    /** Parse latitude from NMEA sentence. Returns parsed value or nOnError if unable to parse */
    private double parseLatitude(String nmeaValue, String nesw, double nOnError)
    {
        return parseCoordinate(nmeaValue, nesw, true, nOnError);
    }

    /** Parse longitude from NMEA sentence. Returns parsed value or nOnError if unable to parse */
    private double parseLongitude(String nmeaValue, String nesw, double nOnError)
    {
        return parseCoordinate(nmeaValue, nesw, false, nOnError);
    }

    /** Parse NMEA sentence */
    private void parseSentence(String sentence)
    {
        if (sentence == null) return;
        sentence = sentence.trim();
        if (sentence.length() < 6) return; // too short, not valid

        // first check checksum
        if (verifyChecksum(sentence)) // checksum ok, forget checksum errors
            checksumOk = true;
        else if (checksumOk) return; // ignore bad messages

        // Split it to parts
        String[] parts = sentence.toUpperCase(Locale.US).split(",");
        if (parts == null || parts.length < 1 || parts[0] == null || parts[0].length() < 6 || parts[0].charAt(0) != '$') return;
        String source = parts[0].substring(0, 3), message = parts[0].substring(3);

        // Check which System we are using
        if (message.equals("RMC") || message.equals("GGA") || message.equals("GLL") || message.equals("VTG") || message.equals("GSA"))
        {
            if (source.equals("$GP"))
                gpSeen = true;
            else if (source.equals("$GN"))
                gnSeen = true;
        }
        String usesource = null;
        // The first $GP sentence switches the parser to GPS for good. From then on $GN sentences
        // are dropped until configure() runs.
        if (gpSeen)
            usesource = "$GP"; // prefer GPS
        else if (gnSeen)
            usesource = "$GN";

        // Filter by source
        if (usesource == null || !parts[0].startsWith(usesource)) return;

        // work on sentence depending on its content
        if (message.equals("GGA"))
        {
            if (parts.length < 10) return; // parser error
            double ttOfDay = AppUtils.parseDouble(parts[1], timeOfDay);
            // A time more than 1 ms later, or one that wraps past midnight, starts a new epoch. The
            // previous epoch is emitted if still pending and the per-epoch flags are cleared before
            // the new fields are stored. An unparseable time keeps the current one.
            if (ttOfDay > timeOfDay + 0.001 || (timeOfDay > 230000 && ttOfDay < 10000)) // time updated GPS time, emit
            {
                emitLocation(true); // new time started
            }
            timeOfDay = ttOfDay; timeSeen = true;
            latitude = parseLatitude(parts[2], parts[3], latitude); // keeps previous value in case of parse error
            longitude = parseLongitude(parts[4], parts[5], longitude); // keeps previous value in case of parse error
            positionSeen = true;
            int fixquality = AppUtils.parseInt(parts[6], -1);
            // An unparseable quality (-1) leaves fixValid unchanged.
            if (fixquality == 0) // no fix
                fixValid = false;
            else if (fixquality > 0)
                fixValid = true;
            float hdop = AppUtils.parseFloat(parts[8], -1);
            // HDOP scales the base accuracy, and HDOP of 1 or less gives the base value. With
            // accuracy 5, HDOP 2 gives 10 m, or 40 m for sources named XGPS.
            if (hdop > 0)
            { // update fix accuracy immediately
                if (hdop <= 1)
                    fixAccuracy = accuracy;
                else if (!sourceName.toUpperCase(Locale.US).startsWith("XGPS"))
                    fixAccuracy = hdop*accuracy;
                else // xGPS uses cubed HDOP
                  fixAccuracy = hdop*hdop*hdop*accuracy;
            }
            qualitySeen = true;
            altitude = AppUtils.parseDouble(parts[9], altitude);
            altitudeSeen = true;
        }
        else if (message.equals("RMC"))
        {
            if (parts.length < 10) return; // parser error
            double ttOfDay = AppUtils.parseDouble(parts[1], timeOfDay);
            if (ttOfDay > timeOfDay + 0.001 || (timeOfDay > 230000 && ttOfDay < 10000)) // time updated GPS time, emit
            {
                emitLocation(true); // new time started
            }
            timeOfDay = ttOfDay; timeSeen = true;
            if (parts[2] != null && parts[2].length()>0)
            {
                char valid = parts[2].charAt(0);
                if (valid == 'A') // valid fix
                    fixValid = true;
                else if (valid == 'V') // invalid fix
                    fixValid = false;
            }
            latitude = parseLatitude(parts[3], parts[4], latitude); // keeps previous value in case of parse error
            longitude = parseLongitude(parts[5], parts[6], longitude); // keeps previous value in case of parse error
            positionSeen = true;
            speedKnots = AppUtils.parseFloat(parts[7], speedKnots);
            speedSeen = true;
            bearing = AppUtils.parseFloat(parts[8], bearing);
            bearingSeen = true;

            // Only RMC carries the date. A missing date leaves dateSeen false for this epoch.
            int dateInt = AppUtils.parseInt(parts[9], -1);
            if (dateInt > 0)
            {
                date = convertDate(dateInt);
                dateSeen = true;
            }
        }
        else if (message.equals("GLL"))
        {
            if (parts.length < 7) return; // parser error
            double ttOfDay = AppUtils.parseDouble(parts[5], timeOfDay);
            if (ttOfDay > timeOfDay + 0.001 || (timeOfDay > 230000 && ttOfDay < 10000)) // time updated GPS time, emit
            {
                emitLocation(true); // new time started
            }
            timeOfDay = ttOfDay; timeSeen = true;
            latitude = parseLatitude(parts[1], parts[2], latitude); // keeps previous value in case of parse error
            longitude = parseLongitude(parts[3], parts[4], longitude); // keeps previous value in case of parse error
            positionSeen = true;
            if (parts[6] != null && parts[6].length()>0)
            {
                char valid = parts[6].charAt(0);
                if (valid == 'A') // valid fix
                    fixValid = true;
                else if (valid == 'V') // invalid fix
                    fixValid = false;
            }
        }
        else if (message.equals("VTG"))
        {
            if (parts.length < 6) return; // parser error
            bearing = AppUtils.parseFloat(parts[1], bearing);
            bearingSeen = true;
            speedKnots = AppUtils.parseFloat(parts[5], speedKnots);
            speedSeen = true;
        }
        else if (message.equals("GSA"))
        {
            if (parts.length < 17) return; // parser error
            int fixtype = AppUtils.parseInt(parts[2], -1);
            // GSA can only invalidate a fix. Fix type 0 or 1 marks it invalid; 2 and 3 leave it as
            // is.
            if (fixtype >= 0 && fixtype < 2) // not valid (fixtype >= 0 check is to allow default value to create invalid fixes)
                fixValid = false;
            float hdop = AppUtils.parseFloat(parts[16], -1);
            if (hdop > 0)
                fixAccuracy = hdop <= 1 ? accuracy : (sourceName.toUpperCase(Locale.US).startsWith("XGPS") ? hdop*hdop*hdop : hdop)*accuracy;
            qualitySeen = true;
        }

        // if we have valid stuff, emit
        if (timeSeen && dateSeen && positionSeen && qualitySeen && altitudeSeen && speedSeen && bearingSeen)
            emitLocation(false);
    }

    /** Emit location out. */
    private void emitLocation(boolean clearTime)
    {
        // we emit if we have valid fix and we haven't done so already (wait for next time change)
        if (fixValid && !emitted)
        {
            // only newer fixes, or time wrapped past midnight when no date is known
            if ((timeOfDay > lastFixTime && date == lastFixDate) || date > lastFixDate || (date <= 0 && lastFixTime > 230000 && timeOfDay < 10000))
            {
                // fix emit time if its clearly off (if emit period is < 3s)
                double emitTime = AppUtils.currentTimeSeconds(), timeGap = emitTime - lastEmitTime;
                // Within 3 s of the last emit, the wall-clock gap is replaced by the receiver's
                // own gap, so emit times follow the NMEA clock. If the last emit was at 100.0, now
                // is 101.4 and the NMEA gap is 1.0, emitTime becomes 101.0. It never moves before
                // lastEmitTime.
                if (timeGap < 3.0 && timeGap >= 0) // less than 3sec since last emit
                {
                    int nmeaTime = (int)timeOfDay;
                    // Converts hhmmss.sss to seconds of day: 123519.5 gives 19 + 60*(35 + 60*12) +
                    // 0.5 = 45319.5.
                    double nmeaTimeSeconds = nmeaTime%100 + 60*((nmeaTime/100)%100 + 60*((nmeaTime/10000)%100)) + (timeOfDay - nmeaTime);
                    double timeGap2 = nmeaTimeSeconds - lastTimeOfDay;
                    if (timeGap2 < 3.0 && timeGap2 > 0)
                    {
                        double deduct = timeGap - timeGap2;
                        emitTime = emitTime - (emitTime - deduct < lastEmitTime ? 0 : deduct);
                    }
                    lastTimeOfDay = nmeaTimeSeconds;
                }
                else
                    lastTimeOfDay = 0;
                lastEmitTime = emitTime;
                Location location = new Location("Ext: "+sourceName);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setAltitude(altitude);
                // Converts knots to m/s: 10 kn gives 5.144 m/s.
                location.setSpeed(speedKnots*0.5144445f);
                location.setBearing(bearing);
                location.setAccuracy(fixAccuracy);
                if (listener != null)
                    listener.onLocation(location, emitTime);
                lastFixTime = timeOfDay;
                lastFixDate = date;

            }
            // Set even when the fix failed the ordering check, so an old time is not tried again.
            emitted = true;
        }

        if (clearTime)
            clearState(false);
    }

    /** Clear parser state. Set reset = true to reset also position state */
    private void clearState(boolean reset)
    {
        // Position, speed, altitude and date are kept, so fields missing from the next epoch fall
        // back to their last values.
        emitted = false;
        timeOfDay = 0;
        if (reset)
        {
            date = 0; latitude = 0; longitude = 0; altitude = 0; speedKnots = 0; bearing = 0; fixAccuracy = accuracy;
            // Valid by default, so sources that never send a status or quality field still produce
            // fixes.
            fixValid = true;
        }
        timeSeen = false;
        dateSeen = false;
        positionSeen = false;
        altitudeSeen = false;
        speedSeen = false;
        bearingSeen = false;
        qualitySeen = false;
    }

    /** Feed received raw data. Complete sentences are parsed, the rest is kept for the next call */
    public void feed(byte[] pData, int pLength)
    {
        if (pData == null || pLength <= 0) return;

        // convert received data to String and attach to previous string
        int length = pLength > pData.length ? pData.length : pLength;

        String data = new String(pData, 0, length);
        String buffer = pendingBuffer != null ? pendingBuffer+data : data;

        // separate NMEA sentences from data. NMEA sentence is always a line (\r\n or \n depending on type)
        boolean bufferComplete = buffer.endsWith("\r") || buffer.endsWith("\n"); // does the buffer contain last sentence fully or do we continue in next round?
        // split drops trailing empty strings, so a buffer ending in a newline yields only complete
        // lines. Otherwise the last piece is partial and is kept for the next call.
        String sentences[] = buffer.split("\r?\n");

        // process those sentences we have collected
        if (sentences != null && sentences.length > 0)
        {
            int count = sentences.length-(bufferComplete ? 0 : 1);
            for (int n=0; n<count; n++)
            {
                processSentence2(sentences[n]);
            }
            buffer = bufferComplete ? null : sentences[count]; // whatever is in stack is pending data
        }

        // reset buffer when it gets too large
        if (buffer != null && buffer.length() > 1024)
        {
            Log.i("HptNMEA", "Resetting buffer because it has become unrealistically large");
            buffer = null;
        }
        pendingBuffer = buffer;
    }

    /** Process one NMEA sentence */
    public void processSentence2(String sentence)
    {
        // One bad sentence is logged and skipped, so the rest of the feed still runs.
        try
        {
            parseSentence(sentence);
        }
        catch (Exception e)
        {
            Log.w("HptNMEA", "Exception in processSentence('" + sentence + "'): " + e.toString());
        }
    }

    /** Set name for the parser */
    public void setName(String source) { configure(source, 5); }

    /** Set name and default accuracy for the parser and reset its state */
    public void configure(String source, float accuracyNow)
    {
        sourceName = source != null ? source : "NMEA Handler";
        accuracy = accuracyNow;

        // Resets talker choice, checksum mode and fix ordering, so a new source starts fresh.
        pendingBuffer = null;
        gpSeen = false; gnSeen = false;
        checksumOk = false;
        lastFixTime = 0; lastFixDate = 0;
        clearState(true);
    }
}
