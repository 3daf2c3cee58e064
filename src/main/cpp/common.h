// native-lib: declarations shared by the parts of the app's core (one .cpp file per Java class or area)
#pragma once

#include <jni.h>
#include <memory>
#include <string>
#include <vector>

// ---- JNI helpers (common.cpp) ----
extern JavaVM* g_vm;
std::string jstr(JNIEnv* env, jstring s);                  // null gives ""
jstring jnew(JNIEnv* env, const std::string& s);
JNIEnv* threadEnv(bool* attached);                         // attaches a native thread when needed
void threadDone(bool attached);
jlong getHandle(JNIEnv* env, jobject obj, const char* field = "mHandle");
void setHandle(JNIEnv* env, jobject obj, jlong value, const char* field = "mHandle");
std::vector<std::string> split(const std::string& s, char sep);   // every field, the empty ones too

// ---- Paths and device values from Core.init (core.cpp) ----
extern std::string g_dataPath;   // the app's private data folder: track database, settings of the core
extern std::string g_deviceModel;

// ---- Clock and geography (core.cpp) ----
double nowSeconds();                                       // the Core.timeGetSeconds clock (monotonic seconds)
double geoDistance(double lat1, double lon1, double lat2, double lon2);  // metres, WGS84 sphere
double geoBearing(double lat1, double lon1, double lat2, double lon2);   // degrees 0..360
std::string timeText(double seconds, int decimals, int style);          // Core.timeSecondsToString's text
std::string dateText(const std::string& dateTime);   // Core.timeFormatDateTime's text (callers ask for 24 h)

// ---- Session files ----
// A recorded session is a set of files sharing one base name in a documents folder:
//   "Log-YYYYMMDD-HHMMSS <title>.csv"  the data file that the session list shows and RRDV opens
//   "Log-YYYYMMDD-HHMMSS <title>.tad"  the source that Core.tadlConvert turns into other formats
//   ".mp4" video and ".txt" notes beside them (Java side).
// The CSV: comment lines start with '#'. The header comments come first, one "# Key: value" each:
//   # Title: <title>          # Date: YYYYMMDD-HHMMSS      # Mode: -1 raw, 0 circuit, 1 segment, 2 drag, 3 trail
//   # Units: metric|imperial  # Track: <name>              # Vehicle: <text> (default "Unknown Make/Model")
// then one line of column names, then one line of numbers per sample. The columns always begin with
//   Time (s from session start), UTC Time (s since 1970), Lap, Sector, Predicted Lap Time, Latitude, Longitude,
//   Altitude (m|ft), Speed (km/h|MPH), Heading, Accuracy (m|ft), Accel X, Accel Y, Accel Z, GPS_Update
// (Accel X: longitudinal G, + = braking; Accel Y: lateral G, + = left; Accel Z: vertical G), followed by
// OBD channels "<name> (<unit>)", OBD_Update, and external (NBP) channels. Timing events are comment lines
// written where they happen, between the samples:
//   #Lap,<time>           a start/finish (or segment/drag start or finish) line crossed: lap number + 1
//   #Sector,<time>,<n>    split line n (1-based) crossed inside the current lap
//   #Video,<time>         the session time of the video's first frame, when there is a video
// "Lap" counts those crossings (0 before the first); "Sector" is 1 + the splits crossed in the lap.
struct SessionData {
    std::string title, dateTime, track, vehicle = "Unknown Make/Model";
    int mode = -1;
    bool metric = true;
    std::vector<std::string> fields;                 // column names
    std::vector<std::vector<double>> rows;           // one per sample, fields.size() values
    std::vector<double> laps;                        // times of the #Lap events
    struct Split { double time; int sector; };
    std::vector<Split> sectors;                      // the #Sector events
    double videoStart = 0;                           // the #Video event
};
bool sessionRead(const std::string& path, SessionData& out);           // rrdv.cpp
// Makes data the input of RRDV slot 0 (the session) or 1 (the comparison); null empties the slot.
void rrdvSetInput(int slot, std::shared_ptr<SessionData> data);         // rrdv.cpp

// ---- Track database (tracks.cpp) ----
// Types 0 circuit, 1 segment, 2 trail. Tolerance codes 1 standard, 2 narrow, 3 wide, 0 unset.
struct TrackPoint { double lat = 0, lon = 0, heading = -1; int tol = 0; bool set() const; };
struct Track {
    std::string name, bestLapTimestamp;
    double bestLapTime = 0;
    int flags = 0;
    TrackPoint finish, start, pitEntry, pitExit;
    TrackPoint points[16];                           // sector splits
};
double trackTolMeters(int tol);
// The track that lap timing uses: the one that TrackRecord.loadFromFile read last. False when none.
bool timingTrack(int& type, int& index, Track& out);
bool trackSetBestLap(int type, int index, double lapTime, const std::string& timestamp);

// ---- Live telemetry stream (telemetry.cpp) ----
// A running session hands each logged sample to the live stream, which sends it to the telemetry server
// while DataHub.sessionSetLive has it on; liveStreamEnd closes the stream when the session stops.
void liveStreamSample(const std::vector<std::string>& fields, const std::vector<double>& row);
void liveStreamEnd();
