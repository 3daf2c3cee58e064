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

static std::vector<std::string> split(const std::string& s, char sep)
{
    std::vector<std::string> r(1);
    for (char c : s) {
        if (c == sep) r.emplace_back();
        else r.back() += c;
    }
    return r;
}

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
