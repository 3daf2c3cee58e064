// native-lib: core.RRDV — session files in input slots, laps, statistics, track lines and text reports
// (the renderer is in render.cpp)
#include "rrdv.h"

#include <algorithm>
#include <cmath>
#include <cstring>
#include <fstream>
#include <mutex>
#include <strings.h>

static std::mutex g_inputLock;
static std::shared_ptr<Input> g_inputs[2];           // 0 the session (or the live one), 1 the comparison
static int g_units = 0;                              // Unit_Imperial 0, Unit_Metric 1
static int g_gearAdjust = 0;

static const double kG = 9.80665;
static const char* kPseudo[] = {"(Time Gap)", "(Boost)", "(Accel XY)", "(Pitch)"};
static const int kPseudoBase = 0x10000;              // field index of kPseudo[0]; real columns come first

static std::string trim(const std::string& s)
{
    size_t a = s.find_first_not_of(" \t"), b = s.find_last_not_of(" \t");
    return a == std::string::npos ? "" : s.substr(a, b - a + 1);
}

// ---- The session file (format in common.h) ----

bool sessionRead(const std::string& path, SessionData& out)
{
    std::ifstream in(path);
    std::string line;
    while (in && std::getline(in, line)) {
        if (!line.empty() && line.back() == '\r') line.pop_back();
        if (line.empty()) continue;
        double t;
        int n;
        if (line[0] == '#') {
            size_t colon = line.find(':');
            if (sscanf(line.c_str(), "#Lap,%lf", &t) == 1)
                out.laps.push_back(t);
            else if (sscanf(line.c_str(), "#Sector,%lf,%d", &t, &n) == 2)
                out.sectors.push_back({t, n});
            else if (sscanf(line.c_str(), "#Video,%lf", &t) == 1)
                out.videoStart = t;
            else if (colon != std::string::npos) {
                std::string key = trim(line.substr(1, colon - 1)), value = trim(line.substr(colon + 1));
                if (key == "Title") out.title = value;
                else if (key == "Date") out.dateTime = value;
                else if (key == "Mode") out.mode = atoi(value.c_str());
                else if (key == "Units") out.metric = value != "imperial";
                else if (key == "Track") out.track = value;
                else if (key == "Vehicle" && !value.empty()) out.vehicle = value;
            }
            continue;
        }
        std::vector<std::string> cells = split(line, ',');
        for (std::string& c : cells) c = trim(c);
        if (out.fields.empty()) {
            if (cells[0] != "Time") return false;
            out.fields = cells;
            continue;
        }
        char* end;
        strtod(cells[0].c_str(), &end);
        if (end == cells[0].c_str()) return false;
        std::vector<double> row(out.fields.size());
        for (size_t i = 0; i < row.size(); i++)     // an empty cell keeps the value of the row before
            row[i] = i < cells.size() && !cells[i].empty() ? atof(cells[i].c_str()) : out.rows.empty() ? 0 : out.rows.back()[i];
        out.rows.push_back(row);
    }
    return !out.rows.empty();
}

// ---- Inputs ----

static int findColumn(const SessionData& d, const char* part)
{
    for (size_t i = 0; i < d.fields.size(); i++)
        if (strcasestr(d.fields[i].c_str(), part)) return (int)i;
    return -1;
}

void rrdvSetInput(int slot, std::shared_ptr<SessionData> data)
{
    std::shared_ptr<Input> in;
    if (data) {
        in = std::make_shared<Input>();
        const SessionData& d = *data;
        in->d = data;
        in->cLat = findColumn(d, "Latitude");
        in->cLon = findColumn(d, "Longitude");
        in->cAlt = findColumn(d, "Altitude");
        in->cHead = findColumn(d, "Heading");
        in->cAcc = findColumn(d, "Accuracy");
        in->cGear = findColumn(d, "Gear");
        in->cPitch = findColumn(d, "Pitch");
        in->cBoost = findColumn(d, "Boost");
        int cSpeed = findColumn(d, "Speed"), cAx = findColumn(d, "Accel X"), cAy = findColumn(d, "Accel Y");
        auto feet = [&](int c) { return c >= 0 ? strstr(d.fields[c].c_str(), "(ft)") != nullptr : !d.metric; };
        in->altScale = feet(in->cAlt) ? 0.3048 : 1;
        in->accScale = feet(in->cAcc) ? 0.3048 : 1;
        double speedScale = (cSpeed >= 0 ? strcasestr(d.fields[cSpeed].c_str(), "mph") != nullptr : !d.metric) ? 0.44704 : 1 / 3.6;
        size_t n = d.rows.size();
        in->t.resize(n); in->dist.resize(n); in->speed.resize(n); in->gx.resize(n); in->gy.resize(n); in->alt.resize(n);
        in->fix.resize(n);
        for (size_t i = 0; cAx >= 0 && cAy >= 0 && i < n; i++)
            in->accel = in->accel || d.rows[i][cAx] != 0 || d.rows[i][cAy] != 0;
        int last = -1;                                // the last row with a position
        double course = 0, courseTime = -1;           // the last course measured, and when (-1: none yet)
        for (size_t i = 0; i < n; i++) {
            const std::vector<double>& r = d.rows[i];
            in->t[i] = r[0];
            in->fix[i] = in->cLat >= 0 && in->cLon >= 0 && (r[in->cLat] != 0 || r[in->cLon] != 0);
            in->alt[i] = in->cAlt >= 0 ? r[in->cAlt] * in->altScale : 0;
            double step = 0, turnRate = 0;            // degrees a second since the last course
            if (in->fix[i] && last >= 0) {
                const std::vector<double>& p = d.rows[last];
                step = geoDistance(p[in->cLat], p[in->cLon], r[in->cLat], r[in->cLon]);
                if (step > 0.5) {
                    double c = geoBearing(p[in->cLat], p[in->cLon], r[in->cLat], r[in->cLon]);
                    if (courseTime >= 0 && r[0] > courseTime)
                        turnRate = (fmod(c - course + 540.0, 360.0) - 180.0) / (r[0] - courseTime);
                    course = c;
                    courseTime = r[0];
                }
            }
            if (in->fix[i]) last = (int)i;
            double dt = i > 0 ? r[0] - in->t[i - 1] : 0;
            in->dist[i] = (i > 0 ? in->dist[i - 1] : 0) + step;
            in->speed[i] = cSpeed >= 0 ? r[cSpeed] * speedScale : dt > 0 ? step / dt : 0;
            // Without accelerometer values the G forces come from the GPS track
            if (in->accel) {
                in->gx[i] = r[cAx];
                in->gy[i] = r[cAy];
            } else if (dt > 0) {
                in->gx[i] = -(in->speed[i] - in->speed[i - 1]) / dt / kG;
                in->gy[i] = -in->speed[i] * turnRate * M_PI / 180.0 / kG;
            }
        }
    }
    std::lock_guard<std::mutex> lock(g_inputLock);
    if (slot >= 0 && slot < 2) g_inputs[slot] = in;
}

std::shared_ptr<Input> rrdvInput(int slot)
{
    std::lock_guard<std::mutex> lock(g_inputLock);
    return slot >= 0 && slot < 2 ? g_inputs[slot] : nullptr;
}

int Input::rowAt(double time) const
{
    int i = (int)(std::upper_bound(t.begin(), t.end(), time) - t.begin()) - 1;
    return i < 0 ? 0 : i;
}

double Input::at(const std::vector<double>& v, double time) const
{
    int i = rowAt(time);
    if (i + 1 >= rows() || time <= t[i]) return v[i];
    double f = (time - t[i]) / (t[i + 1] - t[i]);
    return v[i] + (v[i + 1] - v[i]) * f;
}

double Input::col(int c, double time) const
{
    if (c < 0 || c >= (int)d->fields.size()) return 0;
    int i = rowAt(time);
    double v = d->rows[i][c];
    if (i + 1 >= rows() || time <= t[i]) return v;
    return v + (d->rows[i + 1][c] - v) * (time - t[i]) / (t[i + 1] - t[i]);
}

double Input::lapStart(int lap) const
{
    return lap >= 1 && lap <= lapCount() ? d->laps[lap - 1] : 0;
}

double Input::lapTime(int lap) const
{
    if (lap < 0 || lap > lapCount()) return 0;
    double end = lap < lapCount() ? lapStart(lap + 1) : length();
    return std::max(0.0, end - lapStart(lap));
}

int Input::lapAt(double time) const
{
    return (int)(std::upper_bound(d->laps.begin(), d->laps.end(), time) - d->laps.begin());
}

// The time behind (+) or ahead of the reference lap at the same distance into the lap
static double timeGap(const Input& in, double time)
{
    double start = in.lapStart(in.lapAt(time)), refStart = in.lapStart(in.refLap);
    double target = in.at(in.dist, refStart) + in.at(in.dist, time) - in.at(in.dist, start);
    int i = (int)(std::lower_bound(in.dist.begin() + in.rowAt(refStart), in.dist.end(), target) - in.dist.begin());
    if (i >= in.rows() || i == 0) return 0;
    double span = in.dist[i] - in.dist[i - 1];
    double refTime = in.t[i - 1] + (span > 0 ? (target - in.dist[i - 1]) / span : 0) * (in.t[i] - in.t[i - 1]);
    if (refTime > refStart + in.lapTime(in.refLap)) return 0;
    return (time - start) - (refTime - refStart);
}

double Input::field(int f, double time) const
{
    switch (f - kPseudoBase) {
    case 0: return timeGap(*this, time);
    case 1: return col(cBoost, time);
    case 2: return hypot(at(gx, time), at(gy, time));
    case 3: return col(cPitch, time);
    }
    return col(f, time);
}

static int bestLap(const Input& in)
{
    int best = 0;
    for (int i = 1; i < in.lapCount(); i++)
        if (best == 0 || in.lapTime(i) < in.lapTime(best)) best = i;
    return best;
}

void Input::range(int lap, double& start, double& end) const
{
    bool valid = lap >= 0 && lap <= lapCount();
    start = valid ? lapStart(lap) : 0;
    end = valid ? start + lapTime(lap) : length();
}

// Times of the sector starts inside start..end, after start itself
static std::vector<double> sectorStarts(const Input& in, double start, double end)
{
    std::vector<double> r{start};
    for (const SessionData::Split& s : in.d->sectors)
        if (s.time > start && s.time < end) r.push_back(s.time);
    return r;
}

static double speedFactor(bool metric)
{
    return metric ? 3.6 : 2.2369362920544025;
}

int rrdvColorForSector(int sector)
{
    static const int colors[] = {0xff4040, 0x40c0ff, 0xffd020, 0x40e040, 0xff40ff, 0xff9020, 0x4060ff, 0xa0a0a0};
    return colors[((sector - 1) % 8 + 8) % 8];
}

int rrdvBlend(int c1, int c2, double ratio1)
{
    ratio1 = std::min(1.0, std::max(0.0, ratio1));
    int r = 0;
    for (int shift = 0; shift < 24; shift += 8)
        r |= (int)lround(((c1 >> shift) & 255) * ratio1 + ((c2 >> shift) & 255) * (1 - ratio1)) << shift;
    return r;
}

// Speeds of a time range: duration, distance and speeds in m/s
struct Span { double time, dist, start, end, avg, min, max; };

static Span span(const Input& in, double start, double end)
{
    Span s{end - start, in.at(in.dist, end) - in.at(in.dist, start), in.at(in.speed, start), in.at(in.speed, end), 0, 0, 0};
    s.min = std::min(s.start, s.end);
    s.max = std::max(s.start, s.end);
    for (int i = in.rowAt(start); i < in.rows() && in.t[i] <= end; i++)
        if (in.t[i] >= start) {
            s.min = std::min(s.min, in.speed[i]);
            s.max = std::max(s.max, in.speed[i]);
        }
    s.avg = s.time > 0 ? s.dist / s.time : 0;
    return s;
}

static jdoubleArray doubles(JNIEnv* env, const std::vector<double>& v)
{
    jdoubleArray a = env->NewDoubleArray((jsize)v.size());
    env->SetDoubleArrayRegion(a, 0, (jsize)v.size(), v.data());
    return a;
}

extern "C" {

// ---- Project settings ----

JNIEXPORT void JNICALL Java_core_RRDV_projectNew(JNIEnv*, jclass)
{
    g_units = 0;
    g_gearAdjust = 0;
}

JNIEXPORT void JNICALL Java_core_RRDV_projectClose(JNIEnv* env, jclass cls)
{
    Java_core_RRDV_projectNew(env, cls);
}

JNIEXPORT void JNICALL Java_core_RRDV_projectSetUnits(JNIEnv*, jclass, jint unit)
{
    g_units = unit;
}

// GPS speed is the only speed source here
JNIEXPORT void JNICALL Java_core_RRDV_projectSetSpeedType(JNIEnv*, jclass, jint)
{
}

JNIEXPORT void JNICALL Java_core_RRDV_projectSetGearAdjust(JNIEnv*, jclass, jint gearAdjust)
{
    g_gearAdjust = gearAdjust;
}

// ---- Input slots ----

// Opens a session file into a slot: the slot number, or -1 for a file that is not a session, -2 for a bad slot
JNIEXPORT jint JNICALL Java_core_RRDV_inputHandlerOpen(JNIEnv* env, jclass, jint slot, jstring path)
{
    if (slot < 0 || slot > 1) return -2;
    auto data = std::make_shared<SessionData>();
    if (!sessionRead(jstr(env, path), *data)) data.reset();   // a failed open leaves the slot empty
    rrdvSetInput(slot, data);
    return data ? slot : -1;
}

JNIEXPORT void JNICALL Java_core_RRDV_inputHandlerClose(JNIEnv*, jclass, jint slot)
{
    rrdvSetInput(slot, nullptr);
}

JNIEXPORT jdouble JNICALL Java_core_RRDV_inputHandlerGetLength(JNIEnv*, jclass, jint slot)
{
    auto in = rrdvInput(slot);
    return in ? in->length() : 0;
}

JNIEXPORT jobject JNICALL Java_core_RRDV_inputHandlerGetDataFeatures(JNIEnv* env, jclass, jint slot)
{
    auto in = rrdvInput(slot);
    if (!in) return nullptr;
    bool gps = std::find(in->fix.begin(), in->fix.end(), true) != in->fix.end();
    jclass cls = env->FindClass("core/RRDV$DataFeatures");
    return env->NewObject(cls, env->GetMethodID(cls, "<init>", "(ZZZZZZZZZ)V"), in->lapCount() > 0, gps, gps || in->accel,
                          findColumn(*in->d, "RPM") >= 0, findColumn(*in->d, "Throttle") >= 0, in->cGear >= 0,
                          findColumn(*in->d, "Roll") >= 0, in->cPitch >= 0, in->cBoost >= 0);
}

// ---- Data fields: the session's columns, then the pseudo-fields ----

JNIEXPORT jstring JNICALL Java_core_RRDV_inputHandlerGetDataFieldName(JNIEnv* env, jclass, jint slot, jint field)
{
    auto in = rrdvInput(slot);
    if (!in) return jnew(env, "");
    if (field == 0x70000000) return jnew(env, in->d->vehicle);
    if (field >= kPseudoBase && field < kPseudoBase + 4) return jnew(env, kPseudo[field - kPseudoBase]);
    return jnew(env, field >= 0 && field < (int)in->d->fields.size() ? in->d->fields[field] : "");
}

JNIEXPORT jint JNICALL Java_core_RRDV_inputHandlerGetDataFieldIndex(JNIEnv* env, jclass, jint slot, jstring name)
{
    auto in = rrdvInput(slot);
    std::string s = jstr(env, name);
    if (!in) return -1;
    for (size_t i = 0; i < in->d->fields.size(); i++)
        if (in->d->fields[i] == s) return (jint)i;
    for (int i = 0; i < 4; i++)
        if (s == kPseudo[i]) return kPseudoBase + i;
    return -1;
}

JNIEXPORT jdouble JNICALL Java_core_RRDV_inputHandlerGetDataFieldValue2(JNIEnv*, jclass, jint slot, jdouble time, jint field, jboolean)
{
    auto in = rrdvInput(slot);
    return in && field >= 0 ? in->field(field, time) : 0;
}

// The DFT_ values callers read; x is a session time, or a lap number for the lap queries
JNIEXPORT jdouble JNICALL Java_core_RRDV_inputHandlerGetDataTypeValue(JNIEnv*, jclass, jint slot, jdouble x, jint type)
{
    auto in = rrdvInput(slot);
    if (!in) return 0;
    int lap = (int)lround(x);
    switch (type) {
    case 1: return in->col(in->cLon, x);
    case 2: return in->col(in->cLat, x);
    case 8: return in->lapCount();
    case 9: return in->lapStart(lap);
    case 10: return in->lapTime(lap);
    case 13: return bestLap(*in);
    case 15: return (double)sectorStarts(*in, in->lapStart(in->lapAt(x)), x + 1e-9).size();
    case 22: return in->at(in->speed, x) * speedFactor(g_units == 1);
    case 24: return in->col(in->cHead, x);
    case 26: return in->cGear >= 0 ? lround(in->col(in->cGear, x)) + g_gearAdjust : 0;
    case 28: return in->at(in->gx, x);
    case 29: return in->at(in->gy, x);
    case 37: return in->d->mode;
    }
    return 0;
}

JNIEXPORT void JNICALL Java_core_RRDV_inputHandlerSetDataRefLap(JNIEnv*, jclass, jint slot, jint lap)
{
    auto in = rrdvInput(slot);
    if (in) in->refLap = lap;
}

// ---- Lap statistics ----

JNIEXPORT jobject JNICALL Java_core_RRDV_inputHandlerGetDataLapStats(JNIEnv* env, jclass, jint slot, jint lap, jint field1, jint field2)
{
    auto inp = rrdvInput(slot);
    if (!inp) {
        inp = std::make_shared<Input>();
        inp->d = std::make_shared<SessionData>();
    }
    const Input& in = *inp;
    double start, end;
    in.range(lap, start, end);
    Span all = in.rows() ? span(in, start, end) : Span{0, 0, 0, 0, 0, 0, 0};
    const double big = 1e300;
    double box[4] = {big, big, -big, -big};           // minX (lon), minY (lat), maxX, maxY
    double alt[4] = {big, -big, 0, 0};                // min, max, ascent, descent
    double gps[2] = {0, 0}, accel[4] = {big, -big, big, -big}, data[2][3] = {{0, big, -big}, {0, big, -big}};
    double state[6] = {0}, gear[4] = {0}, total = 0;  // straight accel/decel/neutral, corner accel/decel/neutral
    int rows = 0, gearChanges = 0, lastGear = 0, fields[2] = {field1, field2};
    for (int i = in.rowAt(start); i < in.rows() && in.t[i] <= end; i++) {
        if (in.t[i] < start) continue;
        const std::vector<double>& r = in.d->rows[i];
        if (in.fix[i]) {
            box[0] = std::min(box[0], r[in.cLon]); box[2] = std::max(box[2], r[in.cLon]);
            box[1] = std::min(box[1], r[in.cLat]); box[3] = std::max(box[3], r[in.cLat]);
        }
        alt[0] = std::min(alt[0], in.alt[i]); alt[1] = std::max(alt[1], in.alt[i]);
        if (rows > 0) {
            double climb = in.alt[i] - in.alt[i - 1];
            alt[climb > 0 ? 2 : 3] += fabs(climb);
        }
        double acc = in.cAcc >= 0 ? r[in.cAcc] * in.accScale : 0;
        gps[0] += acc; gps[1] = std::max(gps[1], acc);
        accel[0] = std::min(accel[0], in.gx[i]); accel[1] = std::max(accel[1], in.gx[i]);
        accel[2] = std::min(accel[2], in.gy[i]); accel[3] = std::max(accel[3], in.gy[i]);
        for (int k = 0; k < 2; k++)
            if (fields[k] >= 0) {
                double v = in.field(fields[k], in.t[i]);
                data[k][0] += v; data[k][1] = std::min(data[k][1], v); data[k][2] = std::max(data[k][2], v);
            }
        double dt = i + 1 < in.rows() ? std::min(in.t[i + 1], end) - in.t[i] : 0;
        int g = in.cGear >= 0 ? (int)lround(r[in.cGear]) + g_gearAdjust : 0;
        state[(fabs(in.gy[i]) < 0.4 ? 0 : 3) + (in.gx[i] < -0.1 ? 0 : in.gx[i] > 0.1 ? 1 : 2)] += dt;
        if (g >= 1 && g <= 4) gear[g - 1] += dt;
        if (g > 0 && lastGear > 0 && g != lastGear) gearChanges++;
        if (g > 0) lastGear = g;
        total += dt;
        rows++;
    }
    if (rows == 0) {
        std::fill(alt, alt + 2, 0);
        std::fill(accel, accel + 4, 0);
    }
    if (box[0] > box[2]) std::fill(box, box + 4, 0);
    for (int k = 0; k < 2; k++) {
        if (data[k][1] > data[k][2]) data[k][1] = data[k][2] = 0;
        data[k][0] = rows ? data[k][0] / rows : 0;
    }
    std::vector<double> sector[7];                    // time, distance, speed start, end, average, min, max
    std::vector<double> starts = sectorStarts(in, start, end);
    for (size_t k = 0; k < starts.size(); k++) {
        Span s = in.rows() ? span(in, starts[k], k + 1 < starts.size() ? starts[k + 1] : end) : Span{0, 0, 0, 0, 0, 0, 0};
        double v[7] = {s.time, s.dist, s.start, s.end, s.avg, s.min, s.max};
        for (int j = 0; j < 7; j++) sector[j].push_back(v[j]);
    }
    jclass cls = env->FindClass("core/RRDV$DataLapStats");
    jmethodID ctor = env->GetMethodID(cls, "<init>", "(DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDIDDDDD[D[D[D[D[D[D[D)V");
    return env->NewObject(cls, ctor, all.time, all.dist, all.start, all.end, all.avg, all.min, all.max,
                          box[0], box[1], box[2], box[3],
                          rows ? in.at(in.alt, start) : 0.0, rows ? in.at(in.alt, end) : 0.0, alt[0], alt[1], alt[2], alt[3],
                          rows ? gps[0] / rows : 0.0, gps[1],
                          accel[0], accel[1], accel[2], accel[3],
                          data[0][0], data[0][1], data[0][2], data[1][0], data[1][1], data[1][2],
                          state[0], state[1], state[2], state[3], state[4], state[5],
                          gearChanges, gear[0], gear[1], gear[2], gear[3], total,
                          doubles(env, sector[0]), doubles(env, sector[1]), doubles(env, sector[2]), doubles(env, sector[3]),
                          doubles(env, sector[4]), doubles(env, sector[5]), doubles(env, sector[6]));
}

// ---- Map lines and markers ----

JNIEXPORT jobject JNICALL Java_core_RRDV_inputHandlerGetTrackPoints(JNIEnv* env, jclass, jint slot, jdouble start, jdouble end, jboolean,
        jdouble, jdouble, jint mode, jint dataField, jdouble dataMin, jdouble dataMax, jdouble speedMin, jdouble speedMax,
        jdouble altMin, jdouble altMax, jint lineSize, jboolean comparison)
{
    auto in = rrdvInput(slot);
    if (!in || in->cLat < 0) return nullptr;
    auto scale = [](double v, double lo, double hi, int cLo, int cHi) { return rrdvBlend(cHi, cLo, hi > lo ? (v - lo) / (hi - lo) : 0.5); };
    std::vector<double> time, lat, lon;
    std::vector<jint> color;
    for (int i = in->rowAt(start); i < in->rows() && in->t[i] <= end; i++) {
        if (in->t[i] < start || !in->fix[i]) continue;
        double t = in->t[i], gx = in->gx[i];
        int c = 0x30a0ff;
        if (comparison) c = 0xff9020;
        else if (mode == 2) c = gx > 0.1 ? 0xff2020 : gx < -0.1 ? 0x20e020 : 0xffff40;
        else if (mode == 3) c = scale(in->speed[i], speedMin, speedMax, 0xff2020, 0x20e020);
        else if (mode == 4) c = scale(fabs(in->gy[i]), 0, 1.5, 0x20e020, 0xff2020);
        else if (mode == 5) c = scale(in->alt[i], altMin, altMax, 0x2040ff, 0xff2020);
        else if (mode == 6) c = rrdvColorForSector((int)sectorStarts(*in, in->lapStart(in->lapAt(t)), t + 1e-9).size());
        else if (mode == 7) c = rrdvColorForSector(in->cGear >= 0 ? (int)lround(in->d->rows[i][in->cGear]) : 8);
        else if (mode == 8) c = scale(in->field(dataField, t), dataMin, dataMax, 0x2040ff, 0xff2020);
        time.push_back(t);
        lat.push_back(in->d->rows[i][in->cLat]);
        lon.push_back(in->d->rows[i][in->cLon]);
        color.push_back(c);
    }
    std::vector<jint> sizes(time.size(), lineSize);
    jintArray sizeArray = env->NewIntArray((jsize)sizes.size()), colorArray = env->NewIntArray((jsize)color.size());
    env->SetIntArrayRegion(sizeArray, 0, (jsize)sizes.size(), sizes.data());
    env->SetIntArrayRegion(colorArray, 0, (jsize)color.size(), color.data());
    jclass cls = env->FindClass("core/RRDV$TrackPoints");
    return env->NewObject(cls, env->GetMethodID(cls, "<init>", "([D[D[D[I[II)V"), doubles(env, time), doubles(env, lat),
                          doubles(env, lon), sizeArray, colorArray, mode);
}

// Row i holds the largest value of sign*v within 4 s around it (inside start..end), rising by minRise
static bool peak(const Input& in, const std::vector<double>& v, int i, double sign, double minRise, double start, double end)
{
    double x = sign * v[i], low = x;
    for (int j = i - 1; j >= 0 && in.t[j] >= std::max(start, in.t[i] - 4); j--) {
        if (sign * v[j] >= x) return false;
        low = std::min(low, sign * v[j]);
    }
    for (int j = i + 1; j < in.rows() && in.t[j] <= std::min(end, in.t[i] + 4); j++) {
        if (sign * v[j] > x) return false;
        low = std::min(low, sign * v[j]);
    }
    return x - low >= minRise;
}

JNIEXPORT jobject JNICALL Java_core_RRDV_inputHandlerGetTrackMarkersForLap(JNIEnv* env, jclass, jint slot, jint lap)
{
    auto in = rrdvInput(slot);
    if (!in || in->cLat < 0) return nullptr;
    double start, end;
    in->range(lap, start, end);
    std::vector<double> lat, lon;
    std::vector<float> speed, lateral;
    std::vector<jint> sector;
    std::vector<jbyte> type;
    auto add = [&](double t, int kind, int n) {
        lat.push_back(in->col(in->cLat, t));
        lon.push_back(in->col(in->cLon, t));
        speed.push_back((float)in->at(in->speed, t));
        lateral.push_back((float)fabs(in->at(in->gy, t)));
        sector.push_back(n);
        type.push_back((jbyte)kind);
    };
    for (int i = in->rowAt(start); i < in->rows() && in->t[i] <= end; i++) {
        if (in->t[i] < start || !in->fix[i]) continue;
        if (peak(*in, in->speed, i, 1, 2, start, end)) add(in->t[i], 1, 0);
        if (peak(*in, in->speed, i, -1, 2, start, end)) add(in->t[i], 2, 0);
        if (fabs(in->gy[i]) >= 0.3 && peak(*in, in->gy, i, in->gy[i] > 0 ? 1 : -1, 0, start, end)) add(in->t[i], in->gy[i] > 0 ? 3 : 4, 0);
    }
    for (const SessionData::Split& s : in->d->sectors)
        if (s.time > start && s.time < end) add(s.time, 5, s.sector);
    jsize n = (jsize)type.size();
    jfloatArray speedArray = env->NewFloatArray(n), lateralArray = env->NewFloatArray(n);
    jintArray sectorArray = env->NewIntArray(n);
    jbyteArray typeArray = env->NewByteArray(n);
    env->SetFloatArrayRegion(speedArray, 0, n, speed.data());
    env->SetFloatArrayRegion(lateralArray, 0, n, lateral.data());
    env->SetIntArrayRegion(sectorArray, 0, n, sector.data());
    env->SetByteArrayRegion(typeArray, 0, n, type.data());
    jclass cls = env->FindClass("core/RRDV$TrackMarkers");
    return env->NewObject(cls, env->GetMethodID(cls, "<init>", "([D[D[F[F[I[B)V"), doubles(env, lat), doubles(env, lon),
                          speedArray, lateralArray, sectorArray, typeArray);
}

// The time into lap lapB of slot slotB where it passes nearest (within 50 m) to where slotA is at timeA; -1 when none
JNIEXPORT jdouble JNICALL Java_core_RRDV_inputHandlerSyncToLocation(JNIEnv*, jclass, jint slotA, jdouble timeA, jint slotB, jint lapB)
{
    auto a = rrdvInput(slotA), b = rrdvInput(slotB);
    if (!a || !b || a->cLat < 0 || b->cLat < 0) return -1;
    double lat = a->col(a->cLat, timeA), lon = a->col(a->cLon, timeA), start, end, best = 50, r = -1;
    b->range(lapB, start, end);
    for (int i = b->rowAt(start); i < b->rows() && b->t[i] <= end; i++) {
        double d = geoDistance(lat, lon, b->d->rows[i][b->cLat], b->d->rows[i][b->cLon]);
        if (b->t[i] >= start && b->fix[i] && d < best) {
            best = d;
            r = b->t[i] - start;
        }
    }
    return r;
}

// ---- Text reports ----

JNIEXPORT jint JNICALL Java_core_RRDV_inputHandlerGetColorForSector(JNIEnv*, jclass, jint sector)
{
    return rrdvColorForSector(sector);
}

JNIEXPORT jint JNICALL Java_core_RRDV_blendColorsRGB(JNIEnv*, jclass, jint c1, jint c2, jfloat ratio1)
{
    return rrdvBlend(c1, c2, ratio1);
}

// The sector times of a lap ("S1: 25.123  S2: ..."), or for a drag run one line a split with its speed; "" without splits
JNIEXPORT jstring JNICALL Java_core_RRDV_inputHandlerGetSectorTimes(JNIEnv* env, jclass, jint slot, jint lap, jint decimals, jboolean metric, jboolean drag)
{
    auto in = rrdvInput(slot);
    if (!in) return jnew(env, "");
    double start, end;
    in->range(lap, start, end);
    std::vector<double> starts = sectorStarts(*in, start, end);
    std::string r;
    char buf[96];
    for (size_t k = 1; k < starts.size() && drag; k++) {
        snprintf(buf, sizeof(buf), "%sSplit %d: %s @ %.1f %s", k > 1 ? "<br>" : "", (int)k, timeText(starts[k] - start, decimals, 1).c_str(),
                 in->at(in->speed, starts[k]) * speedFactor(metric), metric ? "km/h" : "MPH");
        r += buf;
    }
    for (size_t k = 0; starts.size() > 1 && !drag && k < starts.size(); k++)
        r += (k ? "  S" : "S") + std::to_string(k + 1) + ": " + timeText((k + 1 < starts.size() ? starts[k + 1] : end) - starts[k], decimals, 1);
    return jnew(env, r);
}

// The sum of the best sector times of the full laps with the most sectors; "" without sectors
JNIEXPORT jstring JNICALL Java_core_RRDV_inputHandlerGetTheoreticalLapText(JNIEnv* env, jclass, jint slot, jint decimals)
{
    auto in = rrdvInput(slot);
    std::vector<double> best;
    for (int lap = 1; in && lap < in->lapCount(); lap++) {
        double start = in->lapStart(lap), end = start + in->lapTime(lap);
        std::vector<double> s = sectorStarts(*in, start, end);
        s.push_back(end);
        if (s.size() - 1 > best.size()) best.assign(s.size() - 1, 1e300);
        for (size_t k = 0; s.size() - 1 == best.size() && k < best.size(); k++) best[k] = std::min(best[k], s[k + 1] - s[k]);
    }
    if (best.size() < 2) return jnew(env, "");
    double sum = 0;
    for (double t : best) sum += t;
    return jnew(env, timeText(sum, decimals, 1));
}

// The session's figures for the lap list's STATISTICS block
JNIEXPORT jstring JNICALL Java_core_RRDV_inputHandlerGetDataSpeedStatsText(JNIEnv* env, jclass, jint slot, jboolean metric)
{
    auto in = rrdvInput(slot);
    if (!in || in->rows() == 0) return jnew(env, "");
    Span s = span(*in, 0, in->length());
    double lateral = 0;
    for (double g : in->gy) lateral = std::max(lateral, fabs(g));
    const char* unit = metric ? "km/h" : "MPH";
    char buf[256];
    snprintf(buf, sizeof(buf), "Top Speed: %.1f %s\nAverage: %.1f %s\nDistance: %.2f %s\nPeak Lateral: %.2f G",
             s.max * speedFactor(metric), unit, s.avg * speedFactor(metric), unit,
             s.dist * (metric ? 0.001 : 0.0006213727366498068), metric ? "km" : "miles", lateral);
    return jnew(env, buf);
}

// Speeds at turn-in, apex and exit, the times between them and the peak forces in the turn
JNIEXPORT jstring JNICALL Java_core_RRDV_inputHandlerGetTurnAnalysisText(JNIEnv* env, jclass, jint slot, jdouble tIn, jdouble tApex, jdouble tOut, jboolean metric)
{
    auto in = rrdvInput(slot);
    if (!in || in->rows() == 0) return jnew(env, "");
    double lateral = 0, braking = 0, f = speedFactor(metric);
    for (int i = in->rowAt(tIn); i < in->rows() && in->t[i] <= tOut; i++) {
        lateral = std::max(lateral, fabs(in->gy[i]));
        braking = std::max(braking, in->gx[i]);
    }
    char buf[256];
    snprintf(buf, sizeof(buf), "Entry %.1f, Apex %.1f, Exit %.1f %s\nEntry to Apex %.2f s, Apex to Exit %.2f s\nPeak Lateral %.2f G, Peak Braking %.2f G",
             in->at(in->speed, tIn) * f, in->at(in->speed, tApex) * f, in->at(in->speed, tOut) * f, metric ? "km/h" : "MPH",
             tApex - tIn, tOut - tApex, lateral, braking);
    return jnew(env, buf);
}

}
