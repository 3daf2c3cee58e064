// native-lib: core.Core — session file names and the conversions of a session's .tad file
//
// The .tad file is written by the recorder (datahub.cpp) beside the session's .csv: the same layout as the .csv
// (common.h), always in metric units.
#include "session.h"

#include <cmath>
#include <cstdlib>
#include <cstring>
#include <ctime>

std::string columnName(int col, bool metric)
{
    static const char* names[] = {"Time", "UTC Time", "Lap", "Sector", "Predicted Lap Time", "Latitude", "Longitude",
        "Altitude", "Speed", "Heading", "Accuracy", "Accel X", "Accel Y", "Accel Z", "GPS_Update"};
    if (col == ColAlt || col == ColAccuracy) return std::string(names[col]) + (metric ? " (m)" : " (ft)");
    if (col == ColSpeed) return std::string(names[col]) + (metric ? " (km/h)" : " (MPH)");
    return names[col];
}

double columnValue(int col, double v, bool metric)
{
    if (metric) return v;
    if (col == ColAlt || col == ColAccuracy) return v * 3.28084;
    return col == ColSpeed ? v * 0.621371 : v;
}

bool sessionNameParse(const std::string& path, std::string& dateTime, std::string& title)
{
    std::string n = path.substr(path.rfind('/') + 1);
    if (n.size() < 19 || n.compare(0, 4, "Log-") != 0 || n[12] != '-' || (n.size() > 19 && n[19] != ' ' && n[19] != '.'))
        return false;
    for (int i = 4; i < 19; i++)
        if (i != 12 && !isdigit((unsigned char)n[i])) return false;
    int mo = atoi(n.substr(8, 2).c_str()), d = atoi(n.substr(10, 2).c_str());
    int h = atoi(n.substr(13, 2).c_str()), mi = atoi(n.substr(15, 2).c_str()), s = atoi(n.substr(17, 2).c_str());
    if (mo < 1 || mo > 12 || d < 1 || d > 31 || h > 23 || mi > 59 || s > 59) return false;
    dateTime = n.substr(4, 15);
    size_t dot = n.rfind('.');
    title = n.substr(19, dot != std::string::npos && dot >= 19 ? dot - 19 : std::string::npos);
    size_t a = title.find_first_not_of(' '), b = title.find_last_not_of(' ');
    title = a == std::string::npos ? "" : title.substr(a, b - a + 1);
    return true;
}

void writeRow(FILE* f, const std::vector<double>& row)
{
    for (size_t i = 0; i < row.size(); i++) {
        char buf[320];                                // any double in %.7f
        int n = snprintf(buf, sizeof(buf), "%.7f", row[i]);
        while (n > 1 && buf[n - 1] == '0') buf[--n] = 0;
        if (buf[n - 1] == '.') buf[--n] = 0;
        fputs(strcmp(buf, "-0") == 0 ? "0" : buf, f);
        fputc(i + 1 < row.size() ? ',' : '\n', f);
    }
}

namespace {

std::string xmlText(const std::string& s)
{
    std::string r;
    for (char c : s)
        r += c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;" : std::string(1, c);
    return r;
}

// The rows that hold a GPS fix
std::vector<const std::vector<double>*> fixes(const SessionData& t)
{
    std::vector<const std::vector<double>*> r;
    for (auto& row : t.rows)
        if (row[ColGpsUpdate] > 0.5) r.push_back(&row);
    return r;
}

// One row every 1/rate s from the first sample to the last, each column interpolated linearly between the samples
// around it (the heading the short way round; lap, sector and update flags taken from the sample before)
void writeInterpolated(FILE* f, const SessionData& t, bool metric, double rate)
{
    for (size_t i = 0; i < t.fields.size(); i++)
        fprintf(f, "%s%c", (i < ColCount ? columnName(i, metric) : t.fields[i]).c_str(), i + 1 < t.fields.size() ? ',' : '\n');
    double t0 = t.rows.front()[ColTime], t1 = t.rows.back()[ColTime];
    size_t j = 0;
    std::vector<double> out(t.fields.size());
    for (long n = 0; t0 + n / rate <= t1 + 1e-9; n++) {
        double x = t0 + n / rate;
        while (j + 1 < t.rows.size() && t.rows[j + 1][ColTime] <= x) j++;
        const auto& a = t.rows[j];
        const auto& b = t.rows[j + 1 < t.rows.size() ? j + 1 : j];
        double k = b[ColTime] > a[ColTime] ? (x - a[ColTime]) / (b[ColTime] - a[ColTime]) : 0;
        for (size_t i = 0; i < out.size(); i++) {
            bool step = i == ColLap || i == ColSector || i == ColGpsUpdate || t.fields[i].find("_Update") != std::string::npos;
            double d = i == ColHeading ? fmod(b[i] - a[i] + 540.0, 360.0) - 180.0 : b[i] - a[i];
            out[i] = step ? a[i] : a[i] + k * d;
            if (i == ColHeading) out[i] = fmod(out[i] + 360.0, 360.0);
            if (i < ColCount) out[i] = columnValue(i, out[i], metric);
        }
        out[ColTime] = x;
        writeRow(f, out);
    }
}

void writeGpx(FILE* f, const SessionData& t)
{
    fprintf(f, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
               "<gpx version=\"1.1\" creator=\"native-lib\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
               "<trk><name>%s</name><trkseg>\n", xmlText(t.title).c_str());
    for (auto* r : fixes(t)) {
        time_t s = (time_t)floor((*r)[ColUtc]);
        struct tm u;
        gmtime_r(&s, &u);
        char when[32];
        strftime(when, sizeof(when), "%Y-%m-%dT%H:%M:%S", &u);
        fprintf(f, "<trkpt lat=\"%.7f\" lon=\"%.7f\"><ele>%.1f</ele><time>%s.%03dZ</time></trkpt>\n", (*r)[ColLat],
            (*r)[ColLon], (*r)[ColAlt], when, (int)(((*r)[ColUtc] - s) * 1000));
    }
    fprintf(f, "</trkseg></trk>\n</gpx>\n");
}

void writeKml(FILE* f, const SessionData& t)
{
    std::string name = xmlText(t.title);
    fprintf(f, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
               "<name>%s</name>\n<Placemark><name>%s</name><LineString><altitudeMode>absolute</altitudeMode><coordinates>\n",
        name.c_str(), name.c_str());
    for (auto* r : fixes(t))
        fprintf(f, "%.7f,%.7f,%.1f\n", (*r)[ColLon], (*r)[ColLat], (*r)[ColAlt]);
    fprintf(f, "</coordinates></LineString></Placemark></Document></kml>\n");
}

// VBO: latitude and longitude in minutes (longitude positive to the west), UTC time as HHMMSS.SS, km/h. With a
// video, the [avi] section names it (the user adds "_0001" to that file name) and each row gives its time in it.
void writeVbo(FILE* f, const SessionData& t, const std::string& video)
{
    const std::string& d = t.dateTime;
    fprintf(f, "File created on %s/%s/%s @ %s:%s:%s\n\n[header]\ntime\nlatitude\nlongitude\nvelocity kmh\nheading\nheight\n",
        d.substr(6, 2).c_str(), d.substr(4, 2).c_str(), d.substr(0, 4).c_str(), d.substr(9, 2).c_str(),
        d.substr(11, 2).c_str(), d.substr(13, 2).c_str());
    if (!video.empty()) fprintf(f, "avifileindex\navisynctime\n");
    fprintf(f, "\n[comments]\n%s\n", t.title.c_str());
    if (!video.empty()) fprintf(f, "\n[avi]\n%s\nmp4\n", video.substr(0, video.rfind('.')).c_str());
    fprintf(f, "\n[column names]\ntime lat long velocity heading height%s\n\n[data]\n", video.empty() ? "" : " avifileindex avitime");
    for (auto* r : fixes(t)) {
        double utc = fmod((*r)[ColUtc], 86400.0);
        int h = (int)(utc / 3600), m = (int)fmod(utc / 60, 60);
        fprintf(f, "%02d%02d%05.2f %+012.5f %+012.5f %07.3f %06.2f %+09.2f", h, m, fmod(utc, 60.0), (*r)[ColLat] * 60,
            -(*r)[ColLon] * 60, (*r)[ColSpeed], (*r)[ColHeading], (*r)[ColAlt]);
        if (!video.empty()) fprintf(f, " 0001 %010ld", std::lround(((*r)[ColTime] - t.videoStart) * 1000));
        fputc('\n', f);
    }
}

}

extern "C" {

// Title and date label of a session from its file name; "Unrecognized ..." texts when the name isn't a session's
JNIEXPORT jobject JNICALL Java_core_Core_getSessionInfo(JNIEnv* env, jclass, jstring fileName)
{
    std::string dateTime, title;
    bool ok = sessionNameParse(jstr(env, fileName), dateTime, title);
    jclass cls = env->FindClass("core/Core$SessionInfo");
    jmethodID ctor = env->GetMethodID(cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    return env->NewObject(cls, ctor, jnew(env, ok ? title : "Unrecognized Session"),
        jnew(env, ok ? dateText(dateTime) : "Unrecognized Date"));
}

// The file name of a session after a rename: same date part and extension, the new title (characters that file
// names can't hold become '_', ':' becomes '.'). A name that isn't a session's comes back unchanged.
JNIEXPORT jstring JNICALL Java_core_Core_getSessionRenamed(JNIEnv* env, jclass, jstring oldName, jstring newTitle)
{
    std::string old = jstr(env, oldName), dateTime, title, clean;
    if (!sessionNameParse(old, dateTime, title)) return jnew(env, old);
    for (char c : jstr(env, newTitle))
        clean += c == ':' ? '.' : strchr("/\\*?\"<>|", c) ? '_' : c;
    size_t dot = old.rfind('.');
    return jnew(env, "Log-" + dateTime + " " + clean + (dot != std::string::npos && dot >= 19 ? old.substr(dot) : ""));
}

// Writes the session's .tad as fmt (Core.TADL_FileFormat_*): 0 an interpolated CSV at rateHz (-1: 10 Hz) in
// imperial units when imperial is set, 1 GPX, 2 KML, 3 VBO linked to the video file videoName (null: none)
JNIEXPORT jboolean JNICALL Java_core_Core_tadlConvert(JNIEnv* env, jclass, jstring srcPath, jint fmt, jstring destPath,
    jboolean imperial, jdouble rateHz, jstring videoName)
{
    SessionData t;
    if (fmt < 0 || fmt > 3 || !sessionRead(jstr(env, srcPath), t) || t.fields.size() < ColCount || t.dateTime.size() != 15)
        return false;
    FILE* f = fopen(jstr(env, destPath).c_str(), "w");
    if (!f) return false;
    if (fmt == 0) writeInterpolated(f, t, !imperial, rateHz > 0 ? rateHz : 10.0);
    else if (fmt == 1) writeGpx(f, t);
    else if (fmt == 2) writeKml(f, t);
    else writeVbo(f, t, jstr(env, videoName));
    return fclose(f) == 0;
}

}
