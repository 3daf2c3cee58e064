// native-lib: core.TrackRecord and core.LocationTracks — the user's tracks, one file per type, and the
// predefined tracks of tracks.txt
#include "common.h"

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <cstdlib>
#include <fstream>
#include <mutex>

static const int kMaxTracks = 100;
static std::mutex g_fileLock;                   // the track files are written from the UI and the timing thread
static int g_timingType = -1, g_timingIndex = -1;

bool TrackPoint::set() const
{
    return fabs(lat) >= 0.0001 || fabs(lon) >= 0.0001;
}

double trackTolMeters(int tol)
{
    switch (tol) {
    case 1: return 20;   // standard
    case 2: return 10;   // narrow
    case 3: return 35;   // wide
    }
    return 0;
}

// ---- Text form ----
// A track is one line of ';'-separated fields:
//   name;flags;bestLapTime;bestLapTimestamp;finish;start;pitEntry;pitExit;split0;...;split15
// a point is "lat,lon,heading,tol", or empty when it is unset. Texts are %XX-escaped where they hold
// '%', ';', '+', '=' or control characters, so the line never holds '+' or '=': the QR share turns '-'
// into '+' and the scanner '+' into '=', which the importer turns back.

static std::string escape(const std::string& s)
{
    std::string r;
    for (unsigned char c : s) {
        if (c == '%' || c == ';' || c == '+' || c == '=' || c < ' ') {
            char b[4];
            snprintf(b, sizeof(b), "%%%02X", c);
            r += b;
        } else {
            r += (char)c;
        }
    }
    return r;
}

static std::string unescape(const std::string& s)
{
    std::string r;
    for (size_t i = 0; i < s.size(); i++) {
        if (s[i] == '%' && i + 2 < s.size()) {
            r += (char)strtol(s.substr(i + 1, 2).c_str(), nullptr, 16);
            i += 2;
        } else {
            r += s[i];
        }
    }
    return r;
}

static std::string pointText(const TrackPoint& p)
{
    if (!p.set() && p.tol == 0) return "";
    char b[96];
    snprintf(b, sizeof(b), "%.7f,%.7f,%.1f,%d", p.lat, p.lon, p.heading, p.tol);
    return b;
}

static TrackPoint parsePoint(const std::string& s)
{
    TrackPoint p;
    std::vector<std::string> v = split(s, ',');
    if (v.size() == 4) {
        p.lat = atof(v[0].c_str());
        p.lon = atof(v[1].c_str());
        p.heading = atof(v[2].c_str());
        p.tol = atoi(v[3].c_str());
    }
    return p;
}

static std::string trackText(const Track& t)
{
    char b[32];
    snprintf(b, sizeof(b), "%.4f", t.bestLapTime);
    std::string s = escape(t.name) + ";" + std::to_string(t.flags) + ";" + b + ";" + escape(t.bestLapTimestamp);
    for (const TrackPoint* p : {&t.finish, &t.start, &t.pitEntry, &t.pitExit})
        s += ";" + pointText(*p);
    for (const TrackPoint& p : t.points)
        s += ";" + pointText(p);
    return s;
}

// Reads the fields of trackText from f[at]; false when there are too few of them
static bool parseTrack(const std::vector<std::string>& f, size_t at, Track& t)
{
    if (f.size() < at + 24) return false;
    t.name = unescape(f[at]);
    t.flags = atoi(f[at + 1].c_str());
    t.bestLapTime = atof(f[at + 2].c_str());
    t.bestLapTimestamp = unescape(f[at + 3]);
    t.finish = parsePoint(f[at + 4]);
    t.start = parsePoint(f[at + 5]);
    t.pitEntry = parsePoint(f[at + 6]);
    t.pitExit = parsePoint(f[at + 7]);
    for (int i = 0; i < 16; i++)
        t.points[i] = parsePoint(f[at + 8 + i]);
    return true;
}

// ---- The track files ----

static std::string trackFile(int type)
{
    return g_dataPath + "/mytracks" + std::to_string(type) + ".txt";
}

static std::vector<Track> loadTracks(int type)
{
    std::vector<Track> tracks;
    std::ifstream in(trackFile(type));
    std::string line;
    while (std::getline(in, line)) {
        Track t;
        if (parseTrack(split(line, ';'), 0, t)) tracks.push_back(t);
    }
    return tracks;
}

static void saveTracks(int type, const std::vector<Track>& tracks)
{
    std::ofstream out(trackFile(type), std::ios::trunc);
    for (const Track& t : tracks)
        out << trackText(t) << "\n";
}

// Loads the file of a type, lets f change track index, and writes the file back
template <class F> static bool editInFile(int type, int index, F f)
{
    std::lock_guard<std::mutex> lock(g_fileLock);
    std::vector<Track> tracks = loadTracks(type);
    if (index < 0 || index >= (int)tracks.size()) return false;
    f(tracks[index]);
    saveTracks(type, tracks);
    return true;
}

bool timingTrack(int& type, int& index, Track& out)
{
    std::lock_guard<std::mutex> lock(g_fileLock);
    if (g_timingType < 0) return false;
    std::vector<Track> tracks = loadTracks(g_timingType);
    if (g_timingIndex < 0 || g_timingIndex >= (int)tracks.size()) return false;
    type = g_timingType;
    index = g_timingIndex;
    out = tracks[index];
    return true;
}

bool trackSetBestLap(int type, int index, double lapTime, const std::string& timestamp)
{
    return editInFile(type, index, [&](Track& t) {
        t.bestLapTime = lapTime;
        t.bestLapTimestamp = timestamp;
    });
}

// ---- The predefined tracks ----
// tracks.txt (copied from res/raw by OurApp), one line per track, '#' for comments:
//   name,type,lat,lon,tol,pitEntryLat,pitEntryLon,pitEntryTol,pitExitLat,pitExitLon,pitExitTol[,lat,lon,tol]...
// type as LocationTracks.Track_*; lat,lon,tol is the finish line, the trailing triples the sector points.
struct Predef {
    std::string name;
    int type = 0;
    TrackPoint finish, pitEntry, pitExit;
    std::vector<TrackPoint> sectors;
    double distance = 0;
};

static TrackPoint triple(const std::vector<std::string>& f, size_t at)
{
    TrackPoint p;
    p.lat = atof(f[at].c_str());
    p.lon = atof(f[at + 1].c_str());
    p.tol = atoi(f[at + 2].c_str());
    return p;
}

static std::vector<Predef> loadPredefined()
{
    std::vector<Predef> r;
    std::ifstream in(g_dataPath + "/tracks.txt");
    std::string line;
    while (std::getline(in, line)) {
        std::vector<std::string> f = split(line, ',');
        if (line.empty() || line[0] == '#' || f.size() < 11) continue;
        Predef p;
        p.name = f[0];
        p.type = atoi(f[1].c_str());
        p.finish = triple(f, 2);
        p.pitEntry = triple(f, 5);
        p.pitExit = triple(f, 8);
        for (size_t i = 11; i + 2 < f.size() && p.sectors.size() < 16; i += 3)
            p.sectors.push_back(triple(f, i));
        r.push_back(p);
    }
    return r;
}

// The points that TrackNewActivity copies from a predefined track of a session of the given track type:
// finish; in segment and trail types a first sector point as the start line; the splits; the pits
static Track predefTrack(const Predef& p, int type)
{
    Track t;
    t.name = p.name;
    t.finish = p.finish;
    size_t first = 0;
    if (type != 0 && !p.sectors.empty() && p.sectors[0].tol != 0 && p.sectors[0].set())
        t.start = p.sectors[first++];
    for (size_t i = first; i < p.sectors.size() && p.sectors[i].tol != 0 && p.sectors[i].set(); i++)
        t.points[i - first] = p.sectors[i];
    if (p.pitEntry.tol != 0 && p.pitEntry.set() && p.pitExit.tol != 0 && p.pitExit.set()) {
        t.pitEntry = p.pitEntry;
        t.pitExit = p.pitExit;
    }
    return t;
}

static bool samePoint(const TrackPoint& a, const TrackPoint& b)
{
    return fabs(a.lat - b.lat) < 1e-6 && fabs(a.lon - b.lon) < 1e-6 && a.tol == b.tol;
}

// ---- JNI ----

static TrackPoint* pointById(Track& t, int id)
{
    switch (id) {
    case -1: return &t.finish;
    case -2: return &t.start;
    case -3: return &t.pitEntry;
    case -4: return &t.pitExit;
    }
    return id >= 0 && id < 16 ? &t.points[id] : nullptr;
}

// A tolerance below 0 keeps the point's own, or standard for a point that has none
static void setPoint(Track& t, double lat, double lon, double heading, int tol, int id)
{
    TrackPoint* p = pointById(t, id);
    if (!p) return;
    if (tol < 0) tol = p->tol > 0 ? p->tol : 1;
    p->lat = lat;
    p->lon = lon;
    p->heading = heading;
    p->tol = tol;
}

static jobject trackData(JNIEnv* env, const Track& t)
{
    jclass c = env->FindClass("core/TrackRecord$TrackData");
    jmethodID ctor = env->GetMethodID(c, "<init>",
        "(Ljava/lang/String;DLjava/lang/String;IDDDIDDDIDDIDDI[Ljava/lang/String;[D[D[D[I)V");
    jdoubleArray lat = env->NewDoubleArray(16), lon = env->NewDoubleArray(16), hdg = env->NewDoubleArray(16);
    jintArray tol = env->NewIntArray(16);
    for (jsize i = 0; i < 16; i++) {
        const TrackPoint& p = t.points[i];
        env->SetDoubleArrayRegion(lat, i, 1, &p.lat);
        env->SetDoubleArrayRegion(lon, i, 1, &p.lon);
        env->SetDoubleArrayRegion(hdg, i, 1, &p.heading);
        env->SetIntArrayRegion(tol, i, 1, &p.tol);
    }
    return env->NewObject(c, ctor, jnew(env, t.name), t.bestLapTime, jnew(env, t.bestLapTimestamp), t.flags,
        t.finish.lat, t.finish.lon, t.finish.heading, t.finish.tol,
        t.start.lat, t.start.lon, t.start.heading, t.start.tol,
        t.pitEntry.lat, t.pitEntry.lon, t.pitEntry.tol, t.pitExit.lat, t.pitExit.lon, t.pitExit.tol,
        nullptr, lat, lon, hdg, tol);
}

struct TrackDb {
    int type;
    std::vector<Track> tracks;
    bool valid(int index) const { return index >= 0 && index < (int)tracks.size(); }
};

static TrackDb* db(JNIEnv* env, jobject obj)
{
    return (TrackDb*)getHandle(env, obj);
}

extern "C" {

JNIEXPORT jobject JNICALL Java_core_TrackRecord_loadFromFile(JNIEnv* env, jclass, jint index, jint type)
{
    std::vector<Track> tracks;
    {
        std::lock_guard<std::mutex> lock(g_fileLock);
        tracks = loadTracks(type);
        g_timingType = type;
        g_timingIndex = index;
        if (index < 0 || index >= (int)tracks.size()) return nullptr;
    }
    return trackData(env, tracks[index]);
}

JNIEXPORT jboolean JNICALL Java_core_TrackRecord_setNameInFile(JNIEnv* env, jclass, jint index, jint type, jstring name)
{
    std::string s = jstr(env, name);
    return editInFile(type, index, [&](Track& t) { t.name = s; });
}

JNIEXPORT jboolean JNICALL Java_core_TrackRecord_resetBestLapInFile(JNIEnv*, jclass, jint index, jint type)
{
    return trackSetBestLap(type, index, 0, "");
}

JNIEXPORT void JNICALL Java_core_TrackRecord_autoCustom(JNIEnv*, jclass, jint index, jint type)
{
    editInFile(type, index, [](Track& t) { t.flags |= 1; });
}

// True when the predefined tracks hold other points for a track of this name that is not marked
// custom; with settle, apply takes them over and no apply keeps the track's own, marked custom (an edit)
JNIEXPORT jboolean JNICALL Java_core_TrackRecord_autoUpdate(JNIEnv*, jclass, jint index, jint type, jboolean apply, jboolean settle)
{
    std::vector<Predef> predefs = loadPredefined();
    bool differs = false;
    editInFile(type, index, [&](Track& t) {
        if (t.flags & 1) return;
        for (const Predef& p : predefs) {
            if (p.name != t.name) continue;
            Track u = predefTrack(p, type);
            differs = !samePoint(u.finish, t.finish) || !samePoint(u.start, t.start) ||
                !samePoint(u.pitEntry, t.pitEntry) || !samePoint(u.pitExit, t.pitExit);
            for (int i = 0; i < 16; i++)
                differs = differs || !samePoint(u.points[i], t.points[i]);
            if (differs && settle && apply) {
                u.bestLapTime = t.bestLapTime;
                u.bestLapTimestamp = t.bestLapTimestamp;
                t = u;
            } else if (differs && settle)
                t.flags |= 1;
            return;
        }
    });
    return differs;
}

JNIEXPORT jboolean JNICALL Java_core_TrackRecord_setPointInFile(JNIEnv*, jclass, jint index, jint type,
    jdouble lat, jdouble lon, jfloat heading, jint tol, jint id)
{
    return editInFile(type, index, [&](Track& t) { setPoint(t, lat, lon, heading, tol, id); });
}

// Imports a text of exportData at index 0; the Import_* codes
JNIEXPORT jint JNICALL Java_core_TrackRecord_newImportInFile(JNIEnv* env, jclass, jint type, jstring data)
{
    std::string s = jstr(env, data);
    std::replace(s.begin(), s.end(), '=', '-');
    std::vector<std::string> f = split(s, ';');
    if (f.size() < 2 || f[0] != "TA1") return -2;
    Track t;
    if (!parseTrack(f, 2, t) || t.name.empty()) return -1;
    if (atoi(f[1].c_str()) != type) return -3;
    std::lock_guard<std::mutex> lock(g_fileLock);
    std::vector<Track> tracks = loadTracks(type);
    for (const Track& o : tracks)
        if (o.name == t.name) return -4;
    if ((int)tracks.size() >= kMaxTracks) return -1;
    tracks.insert(tracks.begin(), t);
    saveTracks(type, tracks);
    return 0;
}

JNIEXPORT void JNICALL Java_core_TrackRecord_init(JNIEnv* env, jobject obj, jint type)
{
    TrackDb* d = new TrackDb{type, {}};
    {
        std::lock_guard<std::mutex> lock(g_fileLock);
        d->tracks = loadTracks(type);
    }
    setHandle(env, obj, (jlong)d);
}

JNIEXPORT void JNICALL Java_core_TrackRecord_release(JNIEnv* env, jobject obj)
{
    delete db(env, obj);
    setHandle(env, obj, 0);
}

JNIEXPORT void JNICALL Java_core_TrackRecord_save(JNIEnv* env, jobject obj)
{
    TrackDb* d = db(env, obj);
    std::lock_guard<std::mutex> lock(g_fileLock);
    saveTracks(d->type, d->tracks);
}

JNIEXPORT jint JNICALL Java_core_TrackRecord_getCount(JNIEnv* env, jobject obj)
{
    return (jint)db(env, obj)->tracks.size();
}

JNIEXPORT jobject JNICALL Java_core_TrackRecord_getData(JNIEnv* env, jobject obj, jint index)
{
    TrackDb* d = db(env, obj);
    return d->valid(index) ? trackData(env, d->tracks[index]) : nullptr;
}

// A blank track at index 0; false when the list is full
JNIEXPORT jboolean JNICALL Java_core_TrackRecord_insertNew(JNIEnv* env, jobject obj)
{
    TrackDb* d = db(env, obj);
    if ((int)d->tracks.size() >= kMaxTracks) return false;
    d->tracks.insert(d->tracks.begin(), Track());
    return true;
}

JNIEXPORT void JNICALL Java_core_TrackRecord_delete(JNIEnv* env, jobject obj, jint index)
{
    TrackDb* d = db(env, obj);
    if (d->valid(index)) d->tracks.erase(d->tracks.begin() + index);
}

JNIEXPORT void JNICALL Java_core_TrackRecord_setName(JNIEnv* env, jobject obj, jint index, jstring name)
{
    TrackDb* d = db(env, obj);
    if (d->valid(index)) d->tracks[index].name = jstr(env, name);
}

JNIEXPORT void JNICALL Java_core_TrackRecord_setPoint(JNIEnv* env, jobject obj, jint index,
    jdouble lat, jdouble lon, jfloat heading, jint tol, jint id)
{
    TrackDb* d = db(env, obj);
    if (d->valid(index)) setPoint(d->tracks[index], lat, lon, heading, tol, id);
}

// Orders the tracks by the distance of their finish (or start) line from lat,lon; tracks without
// either come first, so a new blank track stays at index 0. Returns the new index of track index.
JNIEXPORT jint JNICALL Java_core_TrackRecord_sort(JNIEnv* env, jobject obj, jint index, jdouble lat, jdouble lon)
{
    TrackDb* d = db(env, obj);
    std::vector<std::pair<double, int>> order;
    for (int i = 0; i < (int)d->tracks.size(); i++) {
        const Track& t = d->tracks[i];
        const TrackPoint& p = t.finish.set() ? t.finish : t.start;
        order.push_back({p.set() ? geoDistance(lat, lon, p.lat, p.lon) : -1, i});
    }
    std::stable_sort(order.begin(), order.end(),
        [](const std::pair<double, int>& a, const std::pair<double, int>& b) { return a.first < b.first; });
    std::vector<Track> sorted;
    int newIndex = -1;
    for (const auto& o : order) {
        if (o.second == index) newIndex = (int)sorted.size();
        sorted.push_back(d->tracks[o.second]);
    }
    d->tracks = sorted;
    return newIndex;
}

// The text that newImportInFile reads: "TA1;<type>;" and the track's line without its best lap
JNIEXPORT jstring JNICALL Java_core_TrackRecord_exportData(JNIEnv* env, jobject obj, jint index)
{
    TrackDb* d = db(env, obj);
    if (!d->valid(index)) return nullptr;
    Track t = d->tracks[index];
    t.bestLapTime = 0;
    t.bestLapTimestamp = "";
    return jnew(env, "TA1;" + std::to_string(d->type) + ";" + trackText(t));
}

JNIEXPORT jdouble JNICALL Java_core_LocationTracks_getTolMeters(JNIEnv*, jclass, jint tol)
{
    return trackTolMeters(tol);
}

static const double kNearby = 160000;   // metres

// The predefined tracks within kNearby of lat,lon, or those whose name holds the search text, nearest
// first. Without calcSectors, circuits come without their sector points.
JNIEXPORT void JNICALL Java_core_LocationTracks_init(JNIEnv* env, jobject obj, jdouble lat, jdouble lon,
    jboolean, jboolean calcSectors, jstring searchText)
{
    auto lower = [](std::string s) {
        for (char& c : s) c = (char)tolower((unsigned char)c);
        return s;
    };
    std::string search = lower(jstr(env, searchText));
    std::vector<Predef>* found = new std::vector<Predef>;
    for (Predef& p : loadPredefined()) {
        p.distance = geoDistance(lat, lon, p.finish.lat, p.finish.lon);
        if (search.empty() ? p.distance > kNearby : lower(p.name).find(search) == std::string::npos) continue;
        if (!calcSectors && p.type != 4) p.sectors.clear();
        found->push_back(p);
    }
    std::stable_sort(found->begin(), found->end(),
        [](const Predef& a, const Predef& b) { return a.distance < b.distance; });
    setHandle(env, obj, (jlong)found);
}

JNIEXPORT void JNICALL Java_core_LocationTracks_release(JNIEnv* env, jobject obj)
{
    delete (std::vector<Predef>*)getHandle(env, obj);
    setHandle(env, obj, 0);
}

JNIEXPORT jint JNICALL Java_core_LocationTracks_getCount(JNIEnv* env, jobject obj)
{
    return (jint)((std::vector<Predef>*)getHandle(env, obj))->size();
}

JNIEXPORT jobject JNICALL Java_core_LocationTracks_getData(JNIEnv* env, jobject obj, jint index)
{
    std::vector<Predef>* found = (std::vector<Predef>*)getHandle(env, obj);
    if (index < 0 || index >= (jint)found->size()) return nullptr;
    const Predef& p = (*found)[index];
    jsize n = (jsize)p.sectors.size();
    jdoubleArray lat = env->NewDoubleArray(n), lon = env->NewDoubleArray(n);
    jintArray tol = env->NewIntArray(n);
    for (jsize i = 0; i < n; i++) {
        env->SetDoubleArrayRegion(lat, i, 1, &p.sectors[i].lat);
        env->SetDoubleArrayRegion(lon, i, 1, &p.sectors[i].lon);
        env->SetIntArrayRegion(tol, i, 1, &p.sectors[i].tol);
    }
    jclass c = env->FindClass("core/LocationTracks$TrackInfo");
    jmethodID ctor = env->GetMethodID(c, "<init>", "(Ljava/lang/String;IDDIDDDIDDI[Ljava/lang/String;[D[D[I)V");
    return env->NewObject(c, ctor, jnew(env, p.name), p.type, p.finish.lat, p.finish.lon, p.finish.tol, p.distance,
        p.pitEntry.lat, p.pitEntry.lon, p.pitEntry.tol, p.pitExit.lat, p.pitExit.lon, p.pitExit.tol,
        nullptr, lat, lon, tol);
}

}
