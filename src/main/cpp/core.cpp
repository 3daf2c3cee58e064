// native-lib: core.Core — set-up, clock, time texts and GPS maths (session files are in session.cpp)
#include "common.h"

#include <chrono>
#include <cmath>
#include <ctime>
#include <sys/stat.h>

std::string g_dataPath, g_deviceModel;

static const double kEarthRadius = 6371000.0;
static const double kDeg = M_PI / 180.0;

double nowSeconds()
{
    using namespace std::chrono;
    return duration<double>(steady_clock::now().time_since_epoch()).count();
}

double geoDistance(double lat1, double lon1, double lat2, double lon2)
{
    double dLat = (lat2 - lat1) * kDeg, dLon = (lon2 - lon1) * kDeg;
    double a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1 * kDeg) * cos(lat2 * kDeg) * sin(dLon / 2) * sin(dLon / 2);
    return 2 * kEarthRadius * atan2(sqrt(a), sqrt(1 - a));
}

double geoBearing(double lat1, double lon1, double lat2, double lon2)
{
    double y = sin((lon2 - lon1) * kDeg) * cos(lat2 * kDeg);
    double x = cos(lat1 * kDeg) * sin(lat2 * kDeg) - sin(lat1 * kDeg) * cos(lat2 * kDeg) * cos((lon2 - lon1) * kDeg);
    return fmod(atan2(y, x) / kDeg + 360.0, 360.0);
}

// A duration as "[h:]m:ss.ddd" with the given number of decimals; style 1 leaves out a zero minute
// ("59.12"), style 2 always shows it ("0:59.12")
std::string timeText(double seconds, int decimals, int style)
{
    if (decimals < 0) decimals = 0;
    if (decimals > 3) decimals = 3;
    bool negative = seconds < 0;
    double scale = pow(10.0, decimals);
    long long units = llround(fabs(seconds) * scale);
    long long whole = units / (long long)scale;
    long long frac = units % (long long)scale;
    long long h = whole / 3600, m = (whole / 60) % 60, s = whole % 60;
    char buf[64];
    int n;
    if (h > 0)
        n = snprintf(buf, sizeof(buf), "%s%lld:%02lld:%02lld", negative ? "-" : "", h, m, s);
    else if (m > 0 || style >= 2)
        n = snprintf(buf, sizeof(buf), "%s%lld:%02lld", negative ? "-" : "", m, s);
    else
        n = snprintf(buf, sizeof(buf), "%s%lld", negative ? "-" : "", s);
    if (decimals > 0)
        snprintf(buf + n, sizeof(buf) - n, ".%0*lld", (int)decimals, frac);
    return buf;
}

// "YYYYMMDD[-HHMMSS]" as a readable date, with the time when it is given
std::string dateText(const std::string& s)
{
    static const char* months[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    int y, mo, d, h, mi;
    if (s.size() < 8 || sscanf(s.c_str(), "%4d%2d%2d", &y, &mo, &d) != 3 || mo < 1 || mo > 12)
        return s;
    char buf[64];
    int n = snprintf(buf, sizeof(buf), "%s %d, %d", months[mo - 1], d, y);
    if (s.size() >= 13 && sscanf(s.c_str() + 9, "%2d%2d", &h, &mi) == 2)
        snprintf(buf + n, sizeof(buf) - n, " %02d:%02d", h, mi);
    return buf;
}

extern "C" {

JNIEXPORT void JNICALL Java_core_Core_init(JNIEnv* env, jobject, jstring dataPath, jstring, jstring, jstring model, jstring)
{
    g_dataPath = jstr(env, dataPath);
    g_deviceModel = jstr(env, model);
    mkdir(g_dataPath.c_str(), 0700);
}

JNIEXPORT void JNICALL Java_core_Core_end(JNIEnv*, jobject)
{
}

JNIEXPORT jdouble JNICALL Java_core_Core_timeGetSeconds(JNIEnv*, jclass)
{
    return nowSeconds();
}

// Local date and time as "YYYYMMDD-HHMMSS"
JNIEXPORT jstring JNICALL Java_core_Core_timeGetDateTime(JNIEnv* env, jclass)
{
    time_t t = time(nullptr);
    struct tm lt;
    localtime_r(&t, &lt);
    char buf[32];
    strftime(buf, sizeof(buf), "%Y%m%d-%H%M%S", &lt);
    return jnew(env, buf);
}

JNIEXPORT jstring JNICALL Java_core_Core_timeSecondsToString(JNIEnv* env, jclass, jdouble seconds, jint decimals, jint style)
{
    return jnew(env, timeText(seconds, decimals, style));
}

JNIEXPORT jstring JNICALL Java_core_Core_timeFormatDateTime(JNIEnv* env, jclass, jstring dateTime, jboolean)
{
    return jnew(env, dateText(jstr(env, dateTime)));
}

JNIEXPORT jdouble JNICALL Java_core_Core_gpsCalcDist2D(JNIEnv*, jclass, jdouble lat1, jdouble lon1, jdouble lat2, jdouble lon2)
{
    return geoDistance(lat1, lon1, lat2, lon2);
}

// Degrees of latitude for a distance in metres northwards
JNIEXPORT jdouble JNICALL Java_core_Core_gpsGetLatDegrees(JNIEnv*, jclass, jdouble metres, jdouble)
{
    return metres / (kEarthRadius * kDeg);
}

// Degrees of longitude for a distance in metres eastwards, at the given latitude
JNIEXPORT jdouble JNICALL Java_core_Core_gpsGetLonDegrees(JNIEnv*, jclass, jdouble metres, jdouble latitude)
{
    double c = cos(latitude * kDeg);
    return metres / (kEarthRadius * kDeg * (fabs(c) < 1e-9 ? 1e-9 : c));
}

// Compass text for a heading in degrees, 8 points (the caller passes no allowSharp); "--" when there is none
JNIEXPORT jstring JNICALL Java_core_Core_gpsHeadingToString(JNIEnv* env, jclass, jfloat heading, jboolean)
{
    static const char* names[] = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    if (heading < 0) return jnew(env, "--");
    return jnew(env, names[(int)floor(fmod(heading, 360.0) / 45.0 + 0.5) % 8]);
}

}
