// native-lib: core.LiveTelemetry and the live stream of a running session (DataHub.sessionSetLive,
// getSessionLiveStream*), over a small text protocol to the telemetry server, one request line each:
//   "NEWID <previous id> <previous passcode>"  ->  "OK <id> <public id> <passcode>" or "ERR"
//   "DELETE <id> <passcode>"                   ->  "OK" or "ERR"
//   "STREAM <id> <passcode> <delay s>"         ->  "OK", then the stream's lines: "F\t<column>\t..." (the
//                                                 column names, again when they change), "S\t<value>\t..."
// The server is found through the Java system property "telemetry.server" ("host:port"); with none set
// there is no server. The ID in use is kept in the core's data folder (telemetry.id) for the stream.
#include "net.h"

#include <chrono>
#include <condition_variable>
#include <deque>
#include <thread>

static std::string serverAddress(JNIEnv* env)
{
    jclass system = env->FindClass("java/lang/System");
    jmethodID get = env->GetStaticMethodID(system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return jstr(env, (jstring)env->CallStaticObjectMethod(system, get, jnew(env, "telemetry.server")));
}

// ---- The ID in use ----

static std::mutex g_idLock;
static int g_id = 0, g_passcode = 0;   // the copy in memory, for a core without a data folder

static void saveId(int id, int passcode)
{
    std::lock_guard<std::mutex> l(g_idLock);
    g_id = id;
    g_passcode = passcode;
    if (g_dataPath.empty()) return;
    std::string path = g_dataPath + "/telemetry.id";
    FILE* f = id ? fopen(path.c_str(), "w") : nullptr;
    if (f) {
        fprintf(f, "%d %d\n", id, passcode);
        fclose(f);
    } else {
        remove(path.c_str());
    }
}

static void loadId(int& id, int& passcode)
{
    std::lock_guard<std::mutex> l(g_idLock);
    id = g_id;
    passcode = g_passcode;
    FILE* f = g_dataPath.empty() ? nullptr : fopen((g_dataPath + "/telemetry.id").c_str(), "r");
    if (f) {
        if (fscanf(f, "%d %d", &id, &passcode) != 2) id = passcode = 0;
        fclose(f);
    }
}

// ---- The live stream ----

static struct {
    std::mutex m;
    std::condition_variable cv;
    bool on = false, worker = false;
    std::string server, fields;      // fields: the "F" line of the current columns
    int delay = 0;
    double interval = 0, last = 0;   // seconds between samples sent, time of the last one
    std::deque<std::string> lines;   // waiting to be sent
    std::atomic<bool> connected{false};
} g_live;

// Connects (again every 2 s while that fails) and sends the waiting lines until the stream is turned off
static void liveWorker()
{
    int fd = -1;
    std::unique_lock<std::mutex> l(g_live.m);
    while (g_live.on) {
        if (fd < 0) {
            std::string server = g_live.server, fields = g_live.fields, answer;
            int delay = g_live.delay, id, passcode;
            l.unlock();
            loadId(id, passcode);
            fd = netConnect(server, 3000);
            if (fd >= 0 && (!netSend(fd, "STREAM " + std::to_string(id) + " " + std::to_string(passcode) + " " +
                                         std::to_string(delay) + "\n") ||
                            !netReadLine(fd, answer, 5000) || answer != "OK" || !netSend(fd, fields))) {
                close(fd);
                fd = -1;
            }
            g_live.connected = fd >= 0;
            l.lock();
            if (fd < 0) g_live.cv.wait_for(l, std::chrono::seconds(2), [] { return !g_live.on; });
            continue;
        }
        if (g_live.lines.empty()) {
            g_live.cv.wait_for(l, std::chrono::seconds(1));
            continue;
        }
        std::string line = g_live.lines.front();
        g_live.lines.pop_front();
        l.unlock();
        if (!netSend(fd, line)) {
            close(fd);
            fd = -1;
            g_live.connected = false;
        }
        l.lock();
    }
    g_live.worker = false;
    g_live.connected = false;
    l.unlock();
    if (fd >= 0) close(fd);
}

void liveStreamSample(const std::vector<std::string>& fields, const std::vector<double>& row)
{
    std::lock_guard<std::mutex> l(g_live.m);
    double now = nowSeconds();
    if (!g_live.on || now < g_live.last + g_live.interval) return;
    g_live.last = now;
    std::string f = "F", s = "S";
    for (auto& name : fields) f += "\t" + name;
    f += "\n";
    if (f != g_live.fields) g_live.lines.push_back(g_live.fields = f);
    char value[32];
    for (double v : row) {
        snprintf(value, sizeof(value), "\t%.9g", v);
        s += value;
    }
    g_live.lines.push_back(s + "\n");
    while (g_live.lines.size() > 200) g_live.lines.pop_front();   // offline: the newest samples only
    g_live.cv.notify_one();
}

void liveStreamEnd()
{
    std::lock_guard<std::mutex> l(g_live.m);
    g_live.on = false;
    g_live.lines.clear();
    g_live.fields.clear();
    g_live.cv.notify_one();
}

extern "C" {

// ---- core.LiveTelemetry ----

// The "Auth" value of the account page, 0..999999999, from the private ID and passcode
JNIEXPORT jint JNICALL Java_core_LiveTelemetry_loginHash(JNIEnv*, jclass, jint id, jint passcode)
{
    uint32_t h = (uint32_t)id * 2654435761u ^ ((uint32_t)passcode * 40503u + 0x9e3779b9u);
    return h % 1000000000u;
}

// A new ID from the server, replacing the previous one; null when the server can't be reached or refuses
JNIEXPORT jobject JNICALL Java_core_LiveTelemetry_getNewID(JNIEnv* env, jclass, jint previousId, jint previousPasscode)
{
    std::string answer = netRequest(serverAddress(env), "NEWID " + std::to_string(previousId) + " " +
                                                            std::to_string(previousPasscode), 5000);
    int id, publicId, passcode;
    if (sscanf(answer.c_str(), "OK %d %d %d", &id, &publicId, &passcode) != 3) return nullptr;
    saveId(id, passcode);
    jclass c = env->FindClass("core/LiveTelemetry$NewID");
    return env->NewObject(c, env->GetMethodID(c, "<init>", "(III)V"), id, publicId, passcode);
}

JNIEXPORT void JNICALL Java_core_LiveTelemetry_deleteID(JNIEnv* env, jclass, jint id, jint passcode)
{
    netRequest(serverAddress(env), "DELETE " + std::to_string(id) + " " + std::to_string(passcode), 5000);
    saveId(0, 0);
}

// ---- core.DataHub: the live stream ----

// Streams the running session at rate samples per second (0 turns it off), viewers delayed by delay s
JNIEXPORT void JNICALL Java_core_DataHub_sessionSetLive(JNIEnv* env, jobject, jint delay, jint rate, jboolean, jboolean)
{
    std::lock_guard<std::mutex> l(g_live.m);
    g_live.on = rate > 0;
    g_live.server = serverAddress(env);
    g_live.delay = delay;
    g_live.interval = rate > 0 ? 1.0 / rate : 0;
    if (g_live.on && !g_live.worker) {
        g_live.worker = true;
        std::thread(liveWorker).detach();
    }
    g_live.cv.notify_one();
}

JNIEXPORT jboolean JNICALL Java_core_DataHub_getSessionLiveStream(JNIEnv*, jobject)
{
    std::lock_guard<std::mutex> l(g_live.m);
    return g_live.on;
}

JNIEXPORT jboolean JNICALL Java_core_DataHub_getSessionLiveStreamIsConnected(JNIEnv*, jobject)
{
    return g_live.connected;
}

}
