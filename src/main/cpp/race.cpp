// native-lib: core.RaceSender and core.RaceReceiver — a recorded session sent to another phone on the
// local network.
//
// Discovery (UDP port kDiscoveryPort): the sender sends "RACE?" to the broadcast address of every
// interface, the loopback one included (so two instances on one machine find each other); each listening
// receiver answers "RACE\t<tcp port>\t<name>\t<app>\t<instance>" to the sender.
// Transfer (TCP to that port), text lines and then bytes:
//   sender:   "OFFER\t<sender name>\t<session name>\t<file count>\n", then "<file name>\t<size>\n" per file
//   receiver: asks the user through RaceReceiver.onConnection, then "ACCEPT\t<free bytes>\n" or "REFUSE\n"
//   sender:   per file "<file name>\t<size>\n" and its bytes, then "END\n"
//   receiver: "DONE\n" once every file is written into its documents folder
// The files are the data file and its siblings of the same base name, and the video (as <base>.mp4) when
// asked; the session name is that base name without "Log-".
#include "net.h"

#include <algorithm>
#include <arpa/inet.h>
#include <cstring>
#include <dirent.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <random>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <thread>

static const int kDiscoveryPort = 47811;
static const char* kAppName = "TrackAddict";

// Result codes of sendSession (RaceSender.Result_*) and receiver states (RaceReceiver.sRaceReceive_*)
enum { kFailure = -1, kSuccess = 0, kNoChunks = 1 };
enum { kStopped = 0, kListen = 1, kTransfer = 2, kComplete = 3, kCancel = 4, kError = 5, kErrorWrite = 6 };

static std::string deviceName()
{
    if (!g_deviceModel.empty()) return g_deviceModel;
    char host[256] = "";
    gethostname(host, sizeof(host) - 1);
    return host;
}

static long long fileSize(const std::string& path)
{
    struct stat st;
    return stat(path.c_str(), &st) == 0 && S_ISREG(st.st_mode) ? st.st_size : -1;
}

// ---- Sender ----

struct Peer { std::string ip, name, app, instance; int port; };

struct Sender {
    std::mutex m;
    std::vector<Peer> peers;
    std::atomic<bool> scanComplete{false}, cancel{false};
    std::atomic<float> progress{0};
};
static Handles<Sender> g_senders;

// The broadcast address of every IPv4 interface that is up; the loopback one made from its netmask
static std::vector<sockaddr_in> broadcastAddresses()
{
    std::vector<sockaddr_in> out;
    ifaddrs* list = nullptr;
    if (getifaddrs(&list) != 0) return out;
    for (ifaddrs* i = list; i; i = i->ifa_next) {
        if (!i->ifa_addr || i->ifa_addr->sa_family != AF_INET || !(i->ifa_flags & IFF_UP)) continue;
        sockaddr_in a = *(sockaddr_in*)i->ifa_addr;
        if ((i->ifa_flags & IFF_BROADCAST) && i->ifa_broadaddr)
            a = *(sockaddr_in*)i->ifa_broadaddr;
        else if ((i->ifa_flags & IFF_LOOPBACK) && i->ifa_netmask)
            a.sin_addr.s_addr |= ~((sockaddr_in*)i->ifa_netmask)->sin_addr.s_addr;
        else
            continue;
        a.sin_port = htons(kDiscoveryPort);
        out.push_back(a);
    }
    freeifaddrs(list);
    return out;
}

// Asks three times over 1.5 s and gathers the answers; a receiver heard on several interfaces is listed
// once, under its LAN address rather than the loopback one
static bool scan(Sender& s)
{
    int fd = socket(AF_INET, SOCK_DGRAM, 0), on = 1;
    setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &on, sizeof(on));
    std::vector<sockaddr_in> targets = broadcastAddresses();
    double start = nowSeconds(), next = start;
    while (fd >= 0 && nowSeconds() < start + 1.5) {
        if (nowSeconds() >= next) {
            for (auto& t : targets) sendto(fd, "RACE?\n", 6, 0, (sockaddr*)&t, sizeof(t));
            next += 0.5;
        }
        pollfd p{fd, POLLIN, 0};
        if (poll(&p, 1, 100) <= 0) continue;
        char buf[512], ip[INET_ADDRSTRLEN];
        sockaddr_in from{};
        socklen_t len = sizeof(from);
        ssize_t n = recvfrom(fd, buf, sizeof(buf), 0, (sockaddr*)&from, &len);
        if (n <= 1) continue;
        auto f = split(std::string(buf, n - 1), '\t');
        if (f.size() < 5 || f[0] != "RACE") continue;
        inet_ntop(AF_INET, &from.sin_addr, ip, sizeof(ip));
        std::lock_guard<std::mutex> l(s.m);
        auto i = std::find_if(s.peers.begin(), s.peers.end(), [&](const Peer& p) { return p.instance == f[4]; });
        if (i == s.peers.end())
            s.peers.push_back({ip, f[2], f[3], f[4], atoi(f[1].c_str())});
        else if (i->ip.compare(0, 4, "127.") == 0)
            i->ip = ip;
    }
    if (fd >= 0) close(fd);
    s.scanComplete = true;
    std::lock_guard<std::mutex> l(s.m);
    return !s.peers.empty();
}

struct OutFile { std::string path, name; long long size; bool video; };

static int sendFiles(Sender& s, int fd, const std::string& session, const std::vector<OutFile>& files)
{
    std::string offer = "OFFER\t" + deviceName() + "\t" + session + "\t" + std::to_string(files.size()) + "\n", answer;
    long long total = 0, data = 0, sent = 0;
    for (auto& f : files) {
        offer += f.name + "\t" + std::to_string(f.size) + "\n";
        total += f.size;
        if (!f.video) data += f.size;
    }
    if (!netSend(fd, offer, &s.cancel) || !netReadLine(fd, answer, -1, &s.cancel)) return kFailure;
    auto a = split(answer, '\t');
    if (a.size() < 2 || a[0] != "ACCEPT") return kFailure;
    long long videoRoom = atoll(a[1].c_str()) - data;
    bool cut = false;
    std::vector<char> buf(65536);
    for (auto& f : files) {
        long long size = f.size;
        if (f.video && size > videoRoom) {
            cut = true;
            if ((size = videoRoom) <= 0) continue;
        }
        FILE* in = fopen(f.path.c_str(), "rb");
        bool ok = in && netSend(fd, f.name + "\t" + std::to_string(size) + "\n", &s.cancel);
        for (long long left = size; ok && left > 0;) {
            size_t n = fread(buf.data(), 1, std::min<long long>(left, buf.size()), in);
            ok = n > 0 && netSend(fd, buf.data(), n, &s.cancel);
            left -= n;
            sent += n;
            s.progress = (float)sent / total;
        }
        if (in) fclose(in);
        if (!ok) return kFailure;
    }
    if (!netSend(fd, "END\n", &s.cancel) || !netReadLine(fd, answer, 60000, &s.cancel) || answer != "DONE")
        return kFailure;
    s.progress = 1;
    return cut ? kNoChunks : kSuccess;
}

static int sendSession(Sender& s, const std::string& ip, int port, const std::string& path, bool sendVideo,
                       const std::string& videoPath)
{
    s.cancel = false;
    s.progress = 0;
    size_t slash = path.rfind('/');
    std::string dir = slash == std::string::npos ? "." : path.substr(0, slash), file = path.substr(slash + 1);
    std::string base = file.substr(0, file.rfind('.'));
    if (fileSize(path) < 0) return kFailure;

    std::vector<OutFile> files;
    DIR* d = opendir(dir.c_str());
    for (dirent* e; d && (e = readdir(d));) {
        std::string n = e->d_name, p = dir + "/" + n;
        bool mp4 = n.size() > 4 && n.compare(n.size() - 4, 4, ".mp4") == 0;
        if (n.compare(0, base.size() + 1, base + ".") == 0 && !mp4 && fileSize(p) >= 0)
            files.push_back({p, n, fileSize(p), false});
    }
    if (d) closedir(d);
    size_t dot = videoPath.rfind('.');
    if (sendVideo && fileSize(videoPath) >= 0)
        files.push_back({videoPath, base + (dot == std::string::npos ? ".mp4" : videoPath.substr(dot)), fileSize(videoPath), true});

    int fd = netConnect(ip, port, 5000);
    if (fd < 0) return kFailure;
    int result = sendFiles(s, fd, base.compare(0, 4, "Log-") == 0 ? base.substr(4) : base, files);
    close(fd);
    return result;
}

// ---- Receiver ----

struct Receiver {
    std::string docs, instance;
    int port = 0;
    std::atomic<int> status{kStopped}, statusLast{kStopped};
    std::atomic<bool> stop{false}, cancel{false}, running{false};
    std::atomic<float> progress{0};
};
static Handles<Receiver> g_receivers;

// Takes the files of an accepted offer into the documents folder (each as a ".part" until all came); on any
// failure none of them stays, and a file of the same name already there is kept
static int receiveFiles(Receiver& r, int fd, long long total)
{
    struct statvfs vfs;
    long long room = statvfs(r.docs.c_str(), &vfs) == 0 ? (long long)vfs.f_bavail * vfs.f_frsize - (1 << 20) : 0;
    std::vector<std::string> written;
    std::vector<char> buf(65536);
    std::string line;
    long long got = 0;
    int result = netSend(fd, "ACCEPT\t" + std::to_string(room) + "\n") ? kComplete : kError;
    while (result == kComplete) {
        if (!netReadLine(fd, line, 30000, &r.cancel)) {
            result = r.cancel ? kCancel : kError;
            break;
        }
        if (line == "END") break;
        auto f = split(line, '\t');
        if (f.size() != 2 || f[0].empty() || f[0][0] == '.' || f[0].find('/') != std::string::npos) {
            result = kError;
            break;
        }
        std::string path = r.docs + "/" + f[0];
        FILE* out = fopen((path + ".part").c_str(), "wb");
        if (!out) {
            result = kErrorWrite;
            break;
        }
        written.push_back(path);
        for (long long left = atoll(f[1].c_str()); left > 0 && result == kComplete;) {
            size_t n = netRead(fd, buf.data(), std::min<long long>(left, buf.size()), 30000, &r.cancel);
            if (n == 0) result = r.cancel ? kCancel : kError;
            else if (fwrite(buf.data(), 1, n, out) != n) result = kErrorWrite;
            left -= n;
            got += n;
            r.progress = total > 0 ? (float)got / total : 0;
        }
        if (fclose(out) != 0 && result == kComplete) result = kErrorWrite;
    }
    bool done = result == kComplete && netSend(fd, "DONE\n");
    for (auto& p : written) done ? rename((p + ".part").c_str(), p.c_str()) : remove((p + ".part").c_str());
    if (done) r.progress = 1;
    return result;
}

// One incoming connection: reads the offer, asks the user through Java (which blocks until answered)
static void receive(Receiver& r, int fd, JNIEnv* env, jobject obj)
{
    std::string line;
    if (!netReadLine(fd, line, 5000)) return;
    auto offer = split(line, '\t');
    if (offer.size() < 4 || offer[0] != "OFFER") return;
    long long total = 0;
    for (int i = atoi(offer[3].c_str()); i > 0; i--) {
        if (!netReadLine(fd, line, 5000)) return;
        total += atoll(split(line, '\t').back().c_str());
    }
    sockaddr_in peer{};
    socklen_t len = sizeof(peer);
    char ip[INET_ADDRSTRLEN] = "";
    if (getpeername(fd, (sockaddr*)&peer, &len) == 0) inet_ntop(AF_INET, &peer.sin_addr, ip, sizeof(ip));

    r.progress = 0;
    r.cancel = false;
    r.status = kTransfer;
    jmethodID onConnection = env->GetMethodID(env->GetObjectClass(obj), "onConnection", "(Ljava/lang/String;Ljava/lang/String;)Z");
    bool accepted = env->CallBooleanMethod(obj, onConnection, jnew(env, offer[1] + " (" + ip + ")"), jnew(env, offer[2]));
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
        accepted = false;
    }
    if (accepted && !r.stop) {
        r.statusLast = receiveFiles(r, fd, total);
    } else {
        netSend(fd, "REFUSE\n");
        r.statusLast = kCancel;
    }
    r.status = r.stop ? kStopped : kListen;
}

// The listening worker: discovery answers and connections, one at a time, until stop
static void serve(std::shared_ptr<Receiver> r, int udp, int tcp, jobject obj)
{
    JNIEnv* env = nullptr;
    g_vm->AttachCurrentThreadAsDaemon((void**)&env, nullptr);
    std::string answer = "RACE\t" + std::to_string(r->port) + "\t" + deviceName() + "\t" + kAppName + "\t" + r->instance + "\n";
    while (!r->stop) {
        pollfd p[2] = {{udp, POLLIN, 0}, {tcp, POLLIN, 0}};
        if (poll(p, 2, 200) <= 0) continue;
        if (p[0].revents & POLLIN) {
            char buf[64];
            sockaddr_in from{};
            socklen_t len = sizeof(from);
            ssize_t n = recvfrom(udp, buf, sizeof(buf), 0, (sockaddr*)&from, &len);
            if (n >= 5 && memcmp(buf, "RACE?", 5) == 0)
                sendto(udp, answer.data(), answer.size(), 0, (sockaddr*)&from, len);
        }
        int fd = (p[1].revents & POLLIN) ? accept(tcp, nullptr, nullptr) : -1;
        if (fd >= 0) {
            env->PushLocalFrame(16);
            receive(*r, fd, env, obj);
            env->PopLocalFrame(nullptr);
            close(fd);
        }
    }
    close(udp);
    close(tcp);
    env->DeleteGlobalRef(obj);
    r->running = false;
    g_vm->DetachCurrentThread();
}

extern "C" {

// ---- core.RaceSender ----

JNIEXPORT jboolean JNICALL Java_core_RaceSender_init(JNIEnv* env, jobject obj)
{
    setHandle(env, obj, g_senders.add(std::make_shared<Sender>()));
    return true;
}

JNIEXPORT void JNICALL Java_core_RaceSender_release(JNIEnv* env, jobject obj)
{
    if (auto s = g_senders.take(getHandle(env, obj))) s->cancel = true;
    setHandle(env, obj, 0);
}

JNIEXPORT void JNICALL Java_core_RaceSender_cancel(JNIEnv* env, jobject obj)
{
    if (auto s = g_senders.get(getHandle(env, obj))) s->cancel = true;
}

JNIEXPORT void JNICALL Java_core_RaceSender_resetScan(JNIEnv* env, jobject obj)
{
    auto s = g_senders.get(getHandle(env, obj));
    if (!s) return;
    std::lock_guard<std::mutex> l(s->m);
    s->peers.clear();
    s->scanComplete = false;
}

JNIEXPORT jboolean JNICALL Java_core_RaceSender_scan(JNIEnv* env, jobject obj)
{
    auto s = g_senders.get(getHandle(env, obj));
    return s && scan(*s);
}

JNIEXPORT jboolean JNICALL Java_core_RaceSender_isScanComplete(JNIEnv* env, jobject obj)
{
    auto s = g_senders.get(getHandle(env, obj));
    return s && s->scanComplete;
}

JNIEXPORT jint JNICALL Java_core_RaceSender_getDeviceCount(JNIEnv* env, jobject obj)
{
    auto s = g_senders.get(getHandle(env, obj));
    if (!s) return 0;
    std::lock_guard<std::mutex> l(s->m);
    return s->peers.size();
}

static bool peer(JNIEnv* env, jobject obj, int i, Peer& out)
{
    auto s = g_senders.get(getHandle(env, obj));
    if (!s) return false;
    std::lock_guard<std::mutex> l(s->m);
    if (i < 0 || i >= (int)s->peers.size()) return false;
    out = s->peers[i];
    return true;
}

JNIEXPORT jstring JNICALL Java_core_RaceSender_getDeviceIP(JNIEnv* env, jobject obj, jint i)
{
    Peer p;
    return peer(env, obj, i, p) ? jnew(env, p.ip) : nullptr;
}

JNIEXPORT jint JNICALL Java_core_RaceSender_getDevicePort(JNIEnv* env, jobject obj, jint i)
{
    Peer p;
    return peer(env, obj, i, p) ? p.port : 0;
}

JNIEXPORT jstring JNICALL Java_core_RaceSender_getDeviceName(JNIEnv* env, jobject obj, jint i)
{
    Peer p;
    return peer(env, obj, i, p) ? jnew(env, p.name) : nullptr;
}

JNIEXPORT jstring JNICALL Java_core_RaceSender_getDeviceApp(JNIEnv* env, jobject obj, jint i)
{
    Peer p;
    return peer(env, obj, i, p) ? jnew(env, p.app) : nullptr;
}

JNIEXPORT jfloat JNICALL Java_core_RaceSender_getProgress(JNIEnv* env, jobject obj)
{
    auto s = g_senders.get(getHandle(env, obj));
    return s ? s->progress.load() : 0;
}

// Callers pass (ip, port, session file path, send the video, video file path)
JNIEXPORT jint JNICALL Java_core_RaceSender_sendSession(JNIEnv* env, jobject obj, jstring ip, jint port, jstring path,
                                                        jboolean sendVideo, jstring videoPath)
{
    auto s = g_senders.get(getHandle(env, obj));
    return s ? sendSession(*s, jstr(env, ip), port, jstr(env, path), sendVideo, jstr(env, videoPath)) : kFailure;
}

// ---- core.RaceReceiver ----

JNIEXPORT jboolean JNICALL Java_core_RaceReceiver_init(JNIEnv* env, jobject obj)
{
    auto r = std::make_shared<Receiver>();
    std::random_device random;
    r->instance = std::to_string(random()) + std::to_string(random());
    setHandle(env, obj, g_receivers.add(r));
    return true;
}

// Callers pass the documents folder that accepted sessions go into
JNIEXPORT jboolean JNICALL Java_core_RaceReceiver_start(JNIEnv* env, jobject obj, jstring docsDir)
{
    auto r = g_receivers.get(getHandle(env, obj));
    if (!r || r->running) return false;
    int udp = socket(AF_INET, SOCK_DGRAM, 0), tcp = socket(AF_INET, SOCK_STREAM, 0), on = 1;
    setsockopt(udp, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    sockaddr_in a{};
    a.sin_family = AF_INET;
    a.sin_addr.s_addr = htonl(INADDR_ANY);
    a.sin_port = htons(kDiscoveryPort);
    socklen_t len = sizeof(a);
    bool ok = udp >= 0 && tcp >= 0 && bind(udp, (sockaddr*)&a, sizeof(a)) == 0;
    a.sin_port = 0;
    ok = ok && bind(tcp, (sockaddr*)&a, sizeof(a)) == 0 && listen(tcp, 4) == 0 && getsockname(tcp, (sockaddr*)&a, &len) == 0;
    if (!ok) {
        if (udp >= 0) close(udp);
        if (tcp >= 0) close(tcp);
        return false;
    }
    r->port = ntohs(a.sin_port);
    r->docs = jstr(env, docsDir);
    r->stop = false;
    r->running = true;
    r->status = kListen;
    std::thread(serve, r, udp, tcp, env->NewGlobalRef(obj)).detach();
    return true;
}

JNIEXPORT void JNICALL Java_core_RaceReceiver_stop(JNIEnv* env, jobject obj)
{
    auto r = g_receivers.get(getHandle(env, obj));
    if (!r) return;
    r->stop = r->cancel = true;
    r->status = kStopped;
}

JNIEXPORT void JNICALL Java_core_RaceReceiver_release(JNIEnv* env, jobject obj)
{
    if (auto r = g_receivers.take(getHandle(env, obj))) {
        r->stop = r->cancel = true;
        r->status = kStopped;
    }
    setHandle(env, obj, 0);
}

JNIEXPORT void JNICALL Java_core_RaceReceiver_cancel(JNIEnv* env, jobject obj)
{
    if (auto r = g_receivers.get(getHandle(env, obj))) r->cancel = true;
}

JNIEXPORT jint JNICALL Java_core_RaceReceiver_getStatus(JNIEnv* env, jobject obj)
{
    auto r = g_receivers.get(getHandle(env, obj));
    return r ? r->status.load() : kStopped;
}

JNIEXPORT jint JNICALL Java_core_RaceReceiver_getStatusLast(JNIEnv* env, jobject obj)
{
    auto r = g_receivers.get(getHandle(env, obj));
    return r ? r->statusLast.load() : kStopped;
}

JNIEXPORT jfloat JNICALL Java_core_RaceReceiver_getProgress(JNIEnv* env, jobject obj)
{
    auto r = g_receivers.get(getHandle(env, obj));
    return r ? r->progress.load() : 0;
}

}
