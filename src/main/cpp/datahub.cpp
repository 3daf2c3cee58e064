// native-lib: core.DataHub — the live session: GPS, accelerometer, barometer, OBD and NBP inputs, the data channels,
// recording into the session files, lap and sector timing against the selected track, and the live map's input
//
// sessionStart(sessionName, logRateStr, timeFormat, distUnits, startDist, autoStart, tol, timingEnabled), the calling
// contract (OurApp is its only caller):
//   sessionName    base path of the session's files, without extension: "<docsDir>/Log-YYYYMMDD-HHMMSS <title>".
//                  The session writes "<base>.csv" (the format in common.h) and "<base>.tad" (Core.tadlConvert's source)
//   logRateStr     rows per second as text ("10"): a row is logged on a GPS fix, an accelerometer or an OBD update, at
//                  most that often; empty or not a number: 10
//   timeFormat     the pit lane speed limit in km/h, Math.round(app.alertPitSpeed * 3.6); <= 0: 60
//   distUnits      units of the .csv: 1 metric (app.units == 1), 0 imperial
//   startDist      the drag length in metres (app.dragLength) in drag mode, else 0
//   autoStart      segment and trail runs on a track without a start line start at launch from a stop (else only by
//                  sessionStartTimingManual)
//   tol            crossing tolerance in metres of lines without a tolerance code and of a manual start/finish line;
//                  <= 0: trackTolMeters(1)
//   timingEnabled  false: raw data logging without timing
// The session mode: raw (-1) without timing; drag (2) when startDist > 0; else by the type of timingTrack() (the track
// that TrackRecord.loadFromFile read last): circuit 0, segment 1, trail 3; circuit when no track was read.
// False when a session is running, the name isn't of that form or the files can't be created.
//
// What OurApp feeds: gpsUpdate(location, Core.timeGetSeconds() when the fix came) for each fix; accelUpdate with the
// accelerometer's m/s^2, and accelCalibrate() while the device rests in its mount (back camera facing forward);
// obdInit(...) when the OBD link is ready, then obdUpdate(values in the same channel order) from IOBD.onObdUpdate;
// barometerInit(available) and barometerUpdate(hPa); setUnits(metric) when the units change. The inputs known when
// the header is written (by sessionWriteHeader, or else by the first row or timing event) are the session's
// columns. sessionMarkVideoStart(ms, delayS): the video's first frame is at Core.timeGetSeconds() + delayS - ms/1000.
// A segment, trail or drag run that finished ends its timing, and the session records on until sessionStop();
// getLapInfo() is null only before the first sessionStart and after sessionStop.
//
// NBP text protocol (nbpProcessData, and the TCP client of nbpStartTcp), lines ending in '\n' ('\r' is dropped):
//   NAME,<device name>          names the device (nbpGetName); answered with "OK,NAME\n"
//   <channel>,<unit>,<value>    a channel's value; "<channel> (<unit>)" ("<channel>" when the unit is empty) joins
//                               the data channels on its first value
// Other lines are ignored. Answers go out through DataHub.nbpOutputData, or back over the TCP connection.
#include "net.h"
#include "session.h"

#include <algorithm>
#include <cmath>
#include <cstring>
#include <mutex>
#include <thread>
#include <unistd.h>

namespace {

const double kMPerDeg = 6371000.0 * M_PI / 180.0;
const double kStopped = 1.0;       // m/s: slower is a stop, for launches
// Drag splits: 60 ft, 330 ft, 1/8 mile, 1000 ft, 1/4 mile, 1/2 mile (metres), those short of the drag length
const double kDragMarks[] = {18.288, 100.584, 201.168, 304.8, 402.336, 804.672};
enum { StatusNotConnected = 1, StatusConnecting = 3, StatusConnected = 4 };

struct Fix { double t = 0, lat = 0, lon = 0, speed = 0, heading = -1; };   // speed m/s

struct Session {
    bool exists = false, running = false, finished = false, headerDone = false, autoStart = false, hasTrack = false;
    FILE* csv = nullptr;
    FILE* tad = nullptr;
    SessionData data;                                // all so far, rows in the .csv's units: the live map's input
    size_t nObd = 0, nExt = 0;                       // OBD and external channels in the columns
    double t0 = 0, rate = 10, lastRow = -1e18, tol = 0, dragLen = 0, pitLimit = 60;   // pitLimit km/h
    int mode = -1, trackType = 0, trackIndex = 0;
    Track track;
    std::vector<TrackPoint> splits;                  // circuit/segment/trail split lines, in order
    std::vector<double> marks;                       // drag split distances
    int lapNum = 0, splitNum = 0, prevSplit = 0, prevLap = 0, bestLap = 0;
    double lapStart = 0, splitStart = 0, prevSplitTime = 0, prevLapTime = 0, bestTime = 0, lapDist = 0, predicted = 0;
    bool splitCrossed = false, inPit = false;
    std::vector<double> sectorTimes, bestSectors;
    std::vector<std::pair<double, double>> trace, bestTrace;   // (distance, time into the lap) of this and the best lap
};

struct Hub {
    bool metric = true, calibrate = true;
    int layoutVersion = 1;
    std::vector<double> base = std::vector<double>(ColCount);   // fixed channels, metric
    double up[3] = {0, 1, 0}, fwd[3] = {0, 0, -1}, left[3] = {-1, 0, 0};
    std::vector<std::string> obdNames, extNames;                // ext: barometer and NBP channels
    std::vector<double> obdValues, extValues;
    bool obdFlag = false;
    int baroIndex = -1;
    std::string vin, cvns, osids, protocol;
    Fix last;
    bool hasFix = false;
    int nbpStatus = StatusNotConnected, nbpSock = -1;
    std::string nbpName, nbpBuf;
    Session s;
};

std::mutex g_mx;
Hub* g_hub = nullptr;
int g_nbpGen = 0;       // a TCP reader whose generation is no longer this one stops

std::string num(double v)
{
    char b[32];
    snprintf(b, sizeof(b), "%.3f", v);
    return b;
}

std::vector<std::string> names(const Hub& h, bool metric, size_t nObd, size_t nExt)
{
    std::vector<std::string> r;
    for (int i = 0; i < ColCount; i++) r.push_back(columnName(i, metric));
    for (size_t i = 0; i < nObd; i++) r.push_back(i < h.obdNames.size() ? h.obdNames[i] : "");
    if (nObd) r.push_back("OBD_Update");
    for (size_t i = 0; i < nExt; i++) r.push_back(i < h.extNames.size() ? h.extNames[i] : "");
    return r;
}

std::vector<double> values(const Hub& h, bool metric, size_t nObd, size_t nExt)
{
    std::vector<double> r;
    for (int i = 0; i < ColCount; i++) r.push_back(columnValue(i, h.base[i], metric));
    for (size_t i = 0; i < nObd; i++) r.push_back(i < h.obdValues.size() ? h.obdValues[i] : 0);
    if (nObd) r.push_back(h.obdFlag);
    for (size_t i = 0; i < nExt; i++) r.push_back(i < h.extValues.size() ? h.extValues[i] : 0);
    return r;
}

void writeHeader(Hub& h)
{
    Session& s = h.s;
    s.nObd = h.obdNames.size();
    s.nExt = h.extNames.size();
    s.data.fields = names(h, s.data.metric, s.nObd, s.nExt);
    for (FILE* f : {s.csv, s.tad}) {
        bool metric = f == s.tad || s.data.metric;
        fprintf(f, "# Title: %s\n# Date: %s\n# Mode: %d\n# Units: %s\n# Track: %s\n# Vehicle: %s\n", s.data.title.c_str(),
            s.data.dateTime.c_str(), s.mode, metric ? "metric" : "imperial", s.data.track.c_str(), s.data.vehicle.c_str());
        auto n = names(h, metric, s.nObd, s.nExt);
        for (size_t i = 0; i < n.size(); i++) fprintf(f, "%s%c", n[i].c_str(), i + 1 < n.size() ? ',' : '\n');
    }
    s.headerDone = true;
}

// A comment line in both files, between the samples
void event(Hub& h, const std::string& line)
{
    if (!h.s.headerDone) writeHeader(h);
    fprintf(h.s.csv, "%s\n", line.c_str());
    fprintf(h.s.tad, "%s\n", line.c_str());
}

void logRow(Hub& h, double t)
{
    Session& s = h.s;
    bool update = h.base[ColGpsUpdate] > 0 || h.obdFlag;   // a fix or OBD values always get their row
    if (!s.running || (!update && t < s.lastRow + 1.0 / s.rate - 1e-3)) return;
    s.lastRow = t = std::max(t, s.lastRow);
    if (!s.headerDone) writeHeader(h);
    h.base[ColTime] = t - s.t0;
    auto row = values(h, s.data.metric, s.nObd, s.nExt);
    writeRow(s.csv, row);
    writeRow(s.tad, values(h, true, s.nObd, s.nExt));
    fflush(s.csv);
    fflush(s.tad);
    s.data.rows.push_back(row);
    liveStreamSample(s.data.fields, row);
}

void stop(Hub& h)
{
    Session& s = h.s;
    if (!s.running) return;
    s.running = false;
    if (!s.headerDone) writeHeader(h);
    fclose(s.csv);
    fclose(s.tad);
    liveStreamEnd();
    if (s.hasTrack && s.bestLap > 0 && (s.track.bestLapTime < 0.0001 || s.bestTime < s.track.bestLapTime))
        trackSetBestLap(s.trackType, s.trackIndex, s.bestTime, dateText(s.data.dateTime));
}

// Time at which the path from fix a to fix b crosses p's line (across its heading, or across the travel when it has
// none) in that direction, within its tolerance; -1 when it doesn't
double crossing(const Session& s, const TrackPoint& p, const Fix& a, const Fix& b)
{
    if (!p.set()) return -1;
    double k = kMPerDeg * cos(p.lat * M_PI / 180);
    double ax = (a.lon - p.lon) * k, ay = (a.lat - p.lat) * kMPerDeg;
    double bx = (b.lon - p.lon) * k, by = (b.lat - p.lat) * kMPerDeg;
    double dx = bx - ax, dy = by - ay, n = hypot(dx, dy);
    if (p.heading >= 0) {
        dx = sin(p.heading * M_PI / 180);
        dy = cos(p.heading * M_PI / 180);
    } else if (n < 1e-6) {
        return -1;
    } else {
        dx /= n;
        dy /= n;
    }
    double sa = ax * dx + ay * dy, sb = bx * dx + by * dy;
    if (sa >= 0 || sb < 0) return -1;
    double f = sa / (sa - sb);
    if (hypot(ax + f * (bx - ax), ay + f * (by - ay)) > (p.tol > 0 ? trackTolMeters(p.tol) : s.tol)) return -1;
    return a.t + f * (b.t - a.t);
}

// Time of a launch from a stop, seen between fixes a and b: from their speeds at steady acceleration, at most one
// fix interval before a; -1 when there is none
double launch(const Fix& a, const Fix& b)
{
    if (a.speed >= kStopped || b.speed < kStopped) return -1;
    return std::max(2 * a.t - b.t, b.t - b.speed * (b.t - a.t) / (b.speed - a.speed));
}

void lapEvent(Hub& h, double t)
{
    Session& s = h.s;
    if (s.lapNum > 0) {
        double lap = t - s.lapStart;
        s.sectorTimes.push_back(t - s.splitStart);
        if (s.sectorTimes.size() == s.bestSectors.size())
            for (size_t i = 0; i < s.sectorTimes.size(); i++)
                if (s.bestSectors[i] <= 0 || s.sectorTimes[i] < s.bestSectors[i]) s.bestSectors[i] = s.sectorTimes[i];
        s.prevLapTime = lap;
        if (s.bestLap == 0 || lap < s.bestTime) {
            s.bestLap = s.lapNum;
            s.bestTime = lap;
            s.bestTrace = s.trace;
        }
    }
    s.prevLap = s.lapNum++;
    s.lapStart = s.splitStart = t;
    s.splitNum = 0;
    s.splitCrossed = false;
    s.sectorTimes.clear();
    s.trace.assign(1, {0.0, 0.0});
    s.lapDist = 0;
    s.data.laps.push_back(t - s.t0);
    event(h, "#Lap," + num(t - s.t0));
}

void splitEvent(Hub& h, double t, int n)
{
    Session& s = h.s;
    s.sectorTimes.push_back(t - s.splitStart);
    s.prevSplit = s.splitNum = n;
    s.prevSplitTime = t - s.splitStart;
    s.splitStart = t;
    s.splitCrossed = true;
    s.data.sectors.push_back({t - s.t0, n});
    event(h, "#Sector," + num(t - s.t0) + "," + std::to_string(n));
}

// Lap time predicted from the time into this lap against the best lap's at the same distance; 0 when none
double predict(const Session& s, double t)
{
    auto& b = s.bestTrace;
    if (s.bestLap == 0 || b.size() < 2 || s.lapDist > b.back().first) return 0;
    size_t i = std::max<size_t>(1, std::lower_bound(b.begin(), b.end(), std::make_pair(s.lapDist, -1e18)) - b.begin());
    double span = b[i].first - b[i - 1].first;
    double tb = b[i - 1].second + (span > 0 ? (s.lapDist - b[i - 1].first) / span : 0) * (b[i].second - b[i - 1].second);
    return s.bestTime + (t - s.lapStart) - tb;
}

// Timing for the path between fixes a and b
void timing(Hub& h, const Fix& a, const Fix& b)
{
    Session& s = h.s;
    double seg = geoDistance(a.lat, a.lon, b.lat, b.lon), t;
    if (s.mode == 0) {
        if (crossing(s, s.track.pitEntry, a, b) >= 0) s.inPit = true;
        if (crossing(s, s.track.pitExit, a, b) >= 0) s.inPit = false;
    }
    if (s.lapNum == 0) {
        t = s.mode == 0 ? crossing(s, s.track.finish, a, b)
            : s.mode == 2 || (!s.track.start.set() && s.autoStart) ? launch(a, b) : crossing(s, s.track.start, a, b);
        if (t >= 0) lapEvent(h, t);
    } else if (s.mode == 2) {
        for (size_t i = s.splitNum; i < s.marks.size() && s.lapDist + seg >= s.marks[i]; i++)
            splitEvent(h, a.t + (s.marks[i] - s.lapDist) / seg * (b.t - a.t), i + 1);
        if (s.lapDist + seg >= s.dragLen) {
            lapEvent(h, a.t + (s.dragLen - s.lapDist) / seg * (b.t - a.t));
            s.finished = true;
        }
    } else if (s.mode == 0 || s.lapNum == 1) {
        for (size_t i = s.splitNum; i < s.splits.size(); i++)
            if ((t = crossing(s, s.splits[i], a, b)) >= 0) {
                splitEvent(h, t, i + 1);
                break;
            }
        if ((t = crossing(s, s.track.finish, a, b)) >= 0) {
            lapEvent(h, t);
            s.finished = s.mode != 0;
        }
    }
    if (s.lapNum > 0 && !s.finished) {
        s.lapDist += seg * std::max(0.0, b.t - std::max(a.t, s.lapStart)) / (b.t - a.t);
        s.trace.push_back({s.lapDist, b.t - s.lapStart});
    }
    s.predicted = s.finished ? 0 : predict(s, b.t);
}

double dot(const double* a, const double* b)
{
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
}

// Takes NBP text (the protocol is at the top of this file); returns the answers
std::string nbpText(Hub& h, const std::string& text)
{
    std::string out;
    h.nbpBuf += text;
    size_t nl;
    while ((nl = h.nbpBuf.find('\n')) != std::string::npos) {
        std::string line = h.nbpBuf.substr(0, nl);
        h.nbpBuf.erase(0, nl + 1);
        line.erase(std::remove(line.begin(), line.end(), '\r'), line.end());
        size_t c1 = line.find(','), c2 = c1 == std::string::npos ? c1 : line.find(',', c1 + 1);
        if (line.compare(0, 5, "NAME,") == 0) {
            h.nbpName = line.substr(5);
            out += "OK,NAME\n";
        } else if (c2 != std::string::npos) {
            std::string unit = line.substr(c1 + 1, c2 - c1 - 1);
            std::string name = line.substr(0, c1) + (unit.empty() ? "" : " (" + unit + ")");
            char* e;
            double v = strtod(line.c_str() + c2 + 1, &e);
            if (e == line.c_str() + c2 + 1) continue;
            size_t i = std::find(h.extNames.begin(), h.extNames.end(), name) - h.extNames.begin();
            if (i == h.extNames.size()) {
                h.extNames.push_back(name);
                h.extValues.push_back(0);
                h.layoutVersion++;
            }
            h.extValues[i] = v;
        }
    }
    if (h.nbpBuf.size() > 4096) h.nbpBuf.clear();
    return out;
}

// The link is down: its device's name and channels go with it (the barometer's channel stays)
void nbpDown(Hub& h)
{
    h.nbpSock = -1;
    h.nbpStatus = StatusNotConnected;
    h.nbpName.clear();
    h.nbpBuf.clear();
    if (h.extNames.size() == (h.baroIndex >= 0 ? 1u : 0u)) return;
    std::vector<std::string> names;
    std::vector<double> values;
    if (h.baroIndex >= 0) {
        names.push_back(h.extNames[h.baroIndex]);
        values.push_back(h.extValues[h.baroIndex]);
        h.baroIndex = 0;
    }
    h.extNames = names;
    h.extValues = values;
    h.layoutVersion++;
}

void nbpStopLocked(Hub& h)
{
    g_nbpGen++;
    if (h.nbpSock >= 0) shutdown(h.nbpSock, SHUT_RDWR);
    nbpDown(h);
}

// One connection to the device, read until it ends; false once the link was stopped
bool nbpConnection(const std::string& host, int port, int gen)
{
    int fd = netConnect(host, port, 5000);
    {
        std::lock_guard<std::mutex> lock(g_mx);
        if (gen != g_nbpGen || !g_hub) {
            if (fd >= 0) close(fd);
            return false;
        }
        g_hub->nbpSock = fd;
        g_hub->nbpStatus = fd >= 0 ? StatusConnected : StatusNotConnected;
    }
    char buf[2048];
    size_t n;
    while (fd >= 0 && (n = netRead(fd, buf, sizeof(buf), -1)) > 0) {
        std::string out;
        {
            std::lock_guard<std::mutex> lock(g_mx);
            if (gen != g_nbpGen || !g_hub) break;
            out = nbpText(*g_hub, std::string(buf, n));
        }
        if (!out.empty()) netSend(fd, out);
    }
    {
        std::lock_guard<std::mutex> lock(g_mx);
        if (gen == g_nbpGen && g_hub) nbpDown(*g_hub);
    }
    if (fd >= 0) close(fd);
    return true;
}

// The TCP client: a failed or lost connection is tried again 5 s later, as the Bluetooth and USB links retry
void nbpTcp(std::string host, int port, int gen)
{
    while (nbpConnection(host, port, gen))
        for (int i = 0; i < 50; i++) {
            {
                std::lock_guard<std::mutex> lock(g_mx);
                if (gen != g_nbpGen || !g_hub) return;
            }
            usleep(100000);
        }
}

// The running session as the live map's input (RRDV slot 0); -1 without one, else the lap number
int mapInput()
{
    std::shared_ptr<SessionData> d;
    int lap;
    {
        std::lock_guard<std::mutex> lock(g_mx);
        if (!g_hub || !g_hub->s.exists || g_hub->s.data.rows.empty()) return -1;
        d = std::make_shared<SessionData>(g_hub->s.data);
        lap = g_hub->s.lapNum;
    }
    rrdvSetInput(0, d);
    return lap;
}

}

#define LOCKED_HUB(fail) \
    std::lock_guard<std::mutex> lock(g_mx); \
    Hub* h = g_hub; \
    if (!h) return fail

extern "C" {

JNIEXPORT void JNICALL Java_core_DataHub_init(JNIEnv* env, jobject thiz, jboolean, jboolean metric)
{
    std::lock_guard<std::mutex> lock(g_mx);
    Hub* h = (Hub*)getHandle(env, thiz);
    if (!h) {
        h = new Hub();
        setHandle(env, thiz, (jlong)h);
    }
    h->metric = metric;
    g_hub = h;
}

JNIEXPORT void JNICALL Java_core_DataHub_release(JNIEnv* env, jobject thiz)
{
    std::lock_guard<std::mutex> lock(g_mx);
    Hub* h = (Hub*)getHandle(env, thiz);
    if (!h) return;
    setHandle(env, thiz, 0);
    stop(*h);
    if (g_hub == h) {
        nbpStopLocked(*h);
        g_hub = nullptr;
    }
    delete h;
}

JNIEXPORT void JNICALL Java_core_DataHub_setUnits(JNIEnv*, jobject, jboolean metric)
{
    LOCKED_HUB();
    if (h->metric != (bool)metric) h->layoutVersion++;
    h->metric = metric;
}

JNIEXPORT jboolean JNICALL Java_core_DataHub_gpsUpdate(JNIEnv* env, jobject, jobject loc, jdouble localTime)
{
    jclass c = env->GetObjectClass(loc);
    auto d = [&](const char* m) { return env->CallDoubleMethod(loc, env->GetMethodID(c, m, "()D")); };
    auto f = [&](const char* m) { return env->CallFloatMethod(loc, env->GetMethodID(c, m, "()F")); };
    auto z = [&](const char* m) { return env->CallBooleanMethod(loc, env->GetMethodID(c, m, "()Z")); };
    Fix b;
    b.t = localTime;
    b.lat = d("getLatitude");
    b.lon = d("getLongitude");
    double alt = d("getAltitude"), accuracy = f("getAccuracy");
    double utc = env->CallLongMethod(loc, env->GetMethodID(c, "getTime", "()J")) / 1000.0;
    if ((fabs(b.lat) < 1e-4 && fabs(b.lon) < 1e-4) || fabs(b.lat) > 90 || fabs(b.lon) > 180) return false;
    LOCKED_HUB(false);
    double dt = b.t - h->last.t, dist = h->hasFix ? geoDistance(h->last.lat, h->last.lon, b.lat, b.lon) : 0;
    b.speed = z("hasSpeed") ? f("getSpeed") : h->hasFix && dt > 0 ? dist / dt : 0;
    b.heading = z("hasBearing") ? f("getBearing") : dist > 1 ? geoBearing(h->last.lat, h->last.lon, b.lat, b.lon) : h->last.heading;
    Session& s = h->s;
    if (h->hasFix && dt > 0 && s.running && s.mode >= 0 && !s.finished) timing(*h, h->last, b);
    double* v = h->base.data();
    v[ColUtc] = utc;
    v[ColLap] = s.lapNum;
    v[ColSector] = s.splitNum + 1;
    v[ColPredicted] = s.predicted;
    v[ColLat] = b.lat;
    v[ColLon] = b.lon;
    v[ColAlt] = alt;
    v[ColSpeed] = b.speed * 3.6;
    v[ColHeading] = b.heading < 0 ? 0 : b.heading;
    v[ColAccuracy] = accuracy;
    v[ColGpsUpdate] = 1;
    logRow(*h, b.t);
    v[ColGpsUpdate] = 0;
    h->last = b;
    h->hasFix = true;
    return true;
}

JNIEXPORT void JNICALL Java_core_DataHub_accelCalibrate(JNIEnv*, jobject)
{
    LOCKED_HUB();
    h->calibrate = true;
}

// Device m/s^2 to G along the car: Accel X longitudinal (+ braking), Accel Y lateral (+ left), Accel Z vertical. The
// calibration takes the reading at rest as up, and the device's back (the camera side) as forward.
JNIEXPORT jboolean JNICALL Java_core_DataHub_accelUpdate(JNIEnv*, jobject, jfloat x, jfloat y, jfloat z)
{
    LOCKED_HUB(false);
    double a[3] = {x, y, z}, n = sqrt(dot(a, a));
    if (h->calibrate && n > 1) {
        h->calibrate = false;
        double* u = h->up;
        double* fw = h->fwd;
        for (int i = 0; i < 3; i++) u[i] = a[i] / n;
        double c[3] = {0, 0, -1};
        if (fabs(u[2]) > 0.9) {   // lying flat: the device's top is forward
            c[1] = 1;
            c[2] = 0;
        }
        double k = dot(c, u), m;
        for (int i = 0; i < 3; i++) fw[i] = c[i] - k * u[i];
        m = sqrt(dot(fw, fw));
        for (int i = 0; i < 3; i++) fw[i] /= m;
        h->left[0] = u[1] * fw[2] - u[2] * fw[1];
        h->left[1] = u[2] * fw[0] - u[0] * fw[2];
        h->left[2] = u[0] * fw[1] - u[1] * fw[0];
    }
    h->base[ColAccelX] = -dot(a, h->fwd) / 9.80665;
    h->base[ColAccelY] = dot(a, h->left) / 9.80665;
    h->base[ColAccelZ] = dot(a, h->up) / 9.80665;
    logRow(*h, nowSeconds());
    return true;
}

JNIEXPORT void JNICALL Java_core_DataHub_barometerInit(JNIEnv*, jobject, jboolean available)
{
    LOCKED_HUB();
    if (!available || h->baroIndex >= 0) return;
    h->baroIndex = h->extNames.size();
    h->extNames.push_back("Barometer (mbar)");
    h->extValues.push_back(0);
    h->layoutVersion++;
}

JNIEXPORT void JNICALL Java_core_DataHub_barometerUpdate(JNIEnv*, jobject, jdouble pressure)
{
    LOCKED_HUB();
    if (h->baroIndex >= 0) h->extValues[h->baroIndex] = pressure;
}

JNIEXPORT void JNICALL Java_core_DataHub_obdInit(JNIEnv* env, jobject, jobjectArray channels, jobjectArray units,
    jobjectArray, jstring protocol, jstring vin, jstring cvns, jstring osids)
{
    LOCKED_HUB();
    h->obdNames.clear();
    for (jsize i = 0; channels && i < env->GetArrayLength(channels); i++) {
        jstring u = units && i < env->GetArrayLength(units) ? (jstring)env->GetObjectArrayElement(units, i) : nullptr;
        jstring c = (jstring)env->GetObjectArrayElement(channels, i);
        std::string unit = u ? jstr(env, u) : "";
        h->obdNames.push_back(jstr(env, c) + (unit.empty() ? "" : " (" + unit + ")"));
        env->DeleteLocalRef(u);
        env->DeleteLocalRef(c);
    }
    h->obdValues.assign(h->obdNames.size(), 0);
    h->protocol = jstr(env, protocol);
    h->vin = jstr(env, vin);
    h->cvns = jstr(env, cvns);
    h->osids = jstr(env, osids);
    h->layoutVersion++;
}

JNIEXPORT void JNICALL Java_core_DataHub_obdUpdate(JNIEnv* env, jobject, jfloatArray values)
{
    LOCKED_HUB();
    jsize n = std::min<jsize>(values ? env->GetArrayLength(values) : 0, h->obdValues.size());
    std::vector<float> v(n);
    if (n) env->GetFloatArrayRegion(values, 0, n, v.data());
    std::copy(v.begin(), v.end(), h->obdValues.begin());
    h->obdFlag = true;
    logRow(*h, nowSeconds());
    h->obdFlag = false;
}

JNIEXPORT jobject JNICALL Java_core_DataHub_getLapInfo(JNIEnv* env, jobject)
{
    LOCKED_HUB(nullptr);
    Session& s = h->s;
    if (!s.exists) return nullptr;
    double theo = 0;      // the sum of the best sectors, when every one has a time
    for (double t : s.bestSectors) theo = t > 0 && theo >= 0 ? theo + t : -1;
    if (s.mode != 0 || s.splits.empty() || theo < 0) theo = 0;
    jclass cls = env->FindClass("core/DataHub$LapInfo");
    jmethodID ctor = env->GetMethodID(cls, "<init>", "(IDDIDZIDIDIDDD)V");
    return env->NewObject(cls, ctor, (jint)s.lapNum, s.lapStart, s.lapDist, (jint)s.splitNum, s.splitStart,
        (jboolean)s.splitCrossed, (jint)s.prevSplit, s.prevSplitTime, (jint)s.prevLap, s.prevLapTime, (jint)s.bestLap,
        s.bestTime, s.predicted, theo);
}

JNIEXPORT jint JNICALL Java_core_DataHub_sessionGetPitStatus(JNIEnv*, jobject)
{
    LOCKED_HUB(0);
    Session& s = h->s;
    if (!s.running || s.mode != 0 || !s.track.pitEntry.set()) return 0;
    return !s.inPit ? 1 : h->last.speed * 3.6 > s.pitLimit ? 3 : 2;
}

JNIEXPORT jstring JNICALL Java_core_DataHub_getDataChannelLabel(JNIEnv* env, jobject, jint ch)
{
    LOCKED_HUB(nullptr);
    auto n = names(*h, h->metric, h->obdNames.size(), h->extNames.size());
    return jnew(env, ch >= 0 && ch < (jint)n.size() ? n[ch] : "");
}

// The channel with that label, in any case and either units ("Speed (MPH)" finds "Speed (km/h)")
JNIEXPORT jint JNICALL Java_core_DataHub_getDataChannelFromLabel(JNIEnv* env, jobject, jstring label, jboolean, jboolean)
{
    LOCKED_HUB(-1);
    auto plain = [](std::string s) {
        s = s.substr(0, s.find(" ("));
        std::transform(s.begin(), s.end(), s.begin(), ::tolower);
        return s;
    };
    std::string l = jstr(env, label);
    auto n = names(*h, h->metric, h->obdNames.size(), h->extNames.size());
    for (size_t i = 0; i < n.size(); i++)
        if (plain(n[i]) == plain(l)) return i;
    return -1;
}

JNIEXPORT jstring JNICALL Java_core_DataHub_getDataChannelDynamicDisplayLabel(JNIEnv* env, jobject, jint)
{
    return jnew(env, "");
}

JNIEXPORT jint JNICALL Java_core_DataHub_getDataChannelDynamicColor(JNIEnv*, jobject, jint)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_core_DataHub_getDataChannelLayoutVersion(JNIEnv*, jobject)
{
    LOCKED_HUB(0);
    return h->layoutVersion;
}

JNIEXPORT jdouble JNICALL Java_core_DataHub_getDataValue(JNIEnv*, jobject, jint ch)
{
    LOCKED_HUB(0);
    if (h->s.running) h->base[ColTime] = nowSeconds() - h->s.t0;
    auto v = values(*h, h->metric, h->obdNames.size(), h->extNames.size());
    return ch >= 0 && ch < (jint)v.size() ? v[ch] : 0;
}

JNIEXPORT void JNICALL Java_core_DataHub_nbpStartProxy(JNIEnv*, jobject)
{
    LOCKED_HUB();
    nbpStopLocked(*h);
    h->nbpStatus = StatusConnected;
}

JNIEXPORT void JNICALL Java_core_DataHub_nbpStartTcp(JNIEnv* env, jobject, jstring host, jint port)
{
    LOCKED_HUB();
    nbpStopLocked(*h);
    h->nbpStatus = StatusConnecting;
    std::thread(nbpTcp, jstr(env, host), (int)port, g_nbpGen).detach();
}

JNIEXPORT void JNICALL Java_core_DataHub_nbpStop(JNIEnv*, jobject)
{
    LOCKED_HUB();
    nbpStopLocked(*h);
}

JNIEXPORT jint JNICALL Java_core_DataHub_nbpGetStatus(JNIEnv*, jobject)
{
    LOCKED_HUB(StatusNotConnected);
    return h->nbpStatus;
}

JNIEXPORT jstring JNICALL Java_core_DataHub_nbpGetName(JNIEnv* env, jobject)
{
    LOCKED_HUB(jnew(env, ""));
    return jnew(env, h->nbpName);
}

JNIEXPORT void JNICALL Java_core_DataHub_nbpProcessData(JNIEnv* env, jobject thiz, jstring data)
{
    std::string out;
    {
        LOCKED_HUB();
        out = nbpText(*h, jstr(env, data));
    }
    if (out.empty()) return;
    jmethodID m = env->GetMethodID(env->GetObjectClass(thiz), "nbpOutputData", "(Ljava/lang/String;)V");
    env->CallVoidMethod(thiz, m, jnew(env, out));
}

JNIEXPORT jboolean JNICALL Java_core_DataHub_sessionStart(JNIEnv* env, jobject, jstring sessionName, jstring logRateStr,
    jint pitLimit, jint distUnits, jdouble startDist, jboolean autoStart, jdouble tol, jboolean timingEnabled)
{
    LOCKED_HUB(false);
    if (h->s.running) return false;
    Session s;
    std::string base = jstr(env, sessionName);
    if (!sessionNameParse(base + ".csv", s.data.dateTime, s.data.title)) return false;
    s.csv = fopen((base + ".csv").c_str(), "w");
    s.tad = fopen((base + ".tad").c_str(), "w");
    if (!s.csv || !s.tad) {
        if (s.csv) fclose(s.csv);
        if (s.tad) fclose(s.tad);
        return false;
    }
    s.rate = atof(jstr(env, logRateStr).c_str());
    if (!(s.rate > 0)) s.rate = 10;
    s.data.metric = distUnits != 0;
    if (pitLimit > 0) s.pitLimit = pitLimit;
    s.tol = tol > 0 ? tol : trackTolMeters(1);
    s.dragLen = startDist;
    s.autoStart = autoStart;
    s.hasTrack = timingEnabled && startDist <= 0 && timingTrack(s.trackType, s.trackIndex, s.track);
    s.mode = !timingEnabled ? -1 : startDist > 0 ? 2 : !s.hasTrack || s.trackType == 0 ? 0 : s.trackType == 1 ? 1 : 3;
    if (s.hasTrack) s.data.track = s.track.name;
    s.data.mode = s.mode;
    for (const TrackPoint& p : s.track.points)
        if (s.hasTrack && p.set()) s.splits.push_back(p);
    for (double m : kDragMarks)
        if (s.mode == 2 && m < startDist) s.marks.push_back(m);
    s.bestSectors.assign(s.splits.size() + 1, 0);
    s.t0 = s.lapStart = nowSeconds();
    s.exists = s.running = true;
    h->s = s;
    return true;
}

JNIEXPORT jboolean JNICALL Java_core_DataHub_sessionIsRunning(JNIEnv*, jobject)
{
    LOCKED_HUB(false);
    return h->s.running;
}

JNIEXPORT void JNICALL Java_core_DataHub_sessionStop(JNIEnv*, jobject)
{
    LOCKED_HUB();
    stop(*h);
    h->s.exists = false;
}

JNIEXPORT void JNICALL Java_core_DataHub_sessionWriteHeader(JNIEnv*, jobject)
{
    LOCKED_HUB();
    if (h->s.running && !h->s.headerDone) writeHeader(*h);
}

JNIEXPORT void JNICALL Java_core_DataHub_sessionMarkVideoStart(JNIEnv*, jobject, jint milliSeconds, jint delaySeconds)
{
    LOCKED_HUB();
    if (h->s.running) event(*h, "#Video," + num(nowSeconds() - h->s.t0 + delaySeconds - milliSeconds / 1000.0));
}

// Timing starts now: a circuit's start/finish line is set where the last fix is (across its heading); a segment or
// trail run starts. False when nothing was started
JNIEXPORT jboolean JNICALL Java_core_DataHub_sessionStartTimingManual(JNIEnv*, jobject)
{
    LOCKED_HUB(false);
    Session& s = h->s;
    if (!s.running || s.mode == -1 || s.mode == 2 || (s.mode != 0 && s.lapNum > 0) || (s.mode == 0 && !h->hasFix))
        return false;
    if (s.mode == 0) {
        s.track.finish.lat = h->last.lat;
        s.track.finish.lon = h->last.lon;
        s.track.finish.heading = h->last.heading;
        s.track.finish.tol = 0;
    }
    lapEvent(*h, nowSeconds());
    return true;
}

JNIEXPORT jint JNICALL Java_core_DataHub_rrdvCreateInput(JNIEnv*, jobject, jboolean firstFrame)
{
    int lap = mapInput();
    return lap < 0 ? -1 : firstFrame && lap < 2 ? 200 : 0;
}

JNIEXPORT jint JNICALL Java_core_DataHub_rrdvUpdateInput(JNIEnv*, jobject)
{
    return mapInput() < 0 ? -1 : 0;
}

JNIEXPORT jstring JNICALL Java_core_DataHub_getVehicleVin(JNIEnv* env, jobject)
{
    LOCKED_HUB(jnew(env, ""));
    return jnew(env, h->vin);
}

JNIEXPORT jstring JNICALL Java_core_DataHub_getVehicleCvns(JNIEnv* env, jobject)
{
    LOCKED_HUB(jnew(env, ""));
    return jnew(env, h->cvns);
}

JNIEXPORT jstring JNICALL Java_core_DataHub_getVehicleOsids(JNIEnv* env, jobject)
{
    LOCKED_HUB(jnew(env, ""));
    return jnew(env, h->osids);
}

JNIEXPORT jstring JNICALL Java_core_DataHub_getVehicleProtocol(JNIEnv* env, jobject)
{
    LOCKED_HUB(jnew(env, ""));
    return jnew(env, h->protocol);
}

// The vehicle's make and model are not known from what the OBD link gives (protocol, VIN, CVNs, OS ids)
JNIEXPORT jstring JNICALL Java_core_DataHub_getVehicleDescription(JNIEnv* env, jobject, jboolean, jboolean)
{
    return jnew(env, "Unknown Make/Model");
}

}
