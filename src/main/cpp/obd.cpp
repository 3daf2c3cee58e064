// native-lib: core.OBD — a client for ELM327-style OBD-II adapters (AT set-up, SAE J1979 requests) over
// TCP: a WiFi adapter at "host:port", or the app's Java proxies (ObdBtProxy, BleObdProxy, UsbProxyServer)
// that carry a Bluetooth, BLE or USB adapter to a loopback port 60089..60098. Also the core.Mpvi2 stand-in
// and DataHub.hptObdGetStatus.
#include "net.h"

#include <algorithm>
#include <atomic>
#include <cctype>
#include <cerrno>
#include <cmath>
#include <cstring>
#include <mutex>
#include <thread>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

// OBD.ObdStat_* and OBD.ObdDev_*
enum { NoConnect = 0, Search, ConnDeviceA, ConnDeviceB, ConnVehicleA, ConnVehicleB, ConnVehicleC, ConnVehicleD, Ready = 99 };
enum { DevElmWifi = 1, DevElmBt = 3, DevElmBle = 4, DevElmUsb = 5 };

static const jlong kSaeFlag = 0x1000000;               // channel id = SAE PID | kSaeFlag (ObdActivity)
static const char kCloseSequence[] = "+++CLOSE###";    // + its NUL: the proxies end the link on it

// ---- Mode 01 PIDs the client decodes: value = (A, or 256A+B with two bytes) * scale + offset, metric ----
// Names follow what DashSetupActivity reads from "<name> (<unit>)" (rpm, speed, temp, pressure, throttle ...).
enum { ConvNone, ConvTemp, ConvDistance, ConvPressure, ConvVolume };
struct PidInfo { int pid; const char* name; const char* shortName; const char* unit; const char* unitImperial; int conv, bytes; double scale, offset; };
static const PidInfo kPids[] = {
    {0x04, "Engine Load", "Load", "%", "%", ConvNone, 1, 100 / 255.0, 0},
    {0x05, "Coolant Temp", "Coolant", "°C", "°F", ConvTemp, 1, 1, -40},
    {0x06, "Short Term Fuel Trim B1", "STFT 1", "%", "%", ConvNone, 1, 100 / 128.0, -100},
    {0x07, "Long Term Fuel Trim B1", "LTFT 1", "%", "%", ConvNone, 1, 100 / 128.0, -100},
    {0x08, "Short Term Fuel Trim B2", "STFT 2", "%", "%", ConvNone, 1, 100 / 128.0, -100},
    {0x09, "Long Term Fuel Trim B2", "LTFT 2", "%", "%", ConvNone, 1, 100 / 128.0, -100},
    {0x0A, "Fuel Pressure", "Fuel P", "kPa", "psi", ConvPressure, 1, 3, 0},
    {0x0B, "Absolute Manifold Pressure", "MAP", "kPa", "psi", ConvPressure, 1, 1, 0},
    {0x0C, "Engine RPM", "RPM", "RPM", "RPM", ConvNone, 2, 0.25, 0},
    {0x0D, "Vehicle Speed", "Speed", "km/h", "MPH", ConvDistance, 1, 1, 0},
    {0x0E, "Timing Advance", "Timing", "°", "°", ConvNone, 1, 0.5, -64},
    {0x0F, "Intake Air Temp", "IAT", "°C", "°F", ConvTemp, 1, 1, -40},
    {0x10, "Mass Air Flow", "MAF", "g/s", "g/s", ConvNone, 2, 0.01, 0},
    {0x11, "Throttle Position", "Throttle", "%", "%", ConvNone, 1, 100 / 255.0, 0},
    {0x1F, "Run Time Since Start", "Run Time", "s", "s", ConvNone, 2, 1, 0},
    {0x21, "Distance with MIL On", "MIL Dist", "km", "mi", ConvDistance, 2, 1, 0},
    {0x2F, "Fuel Level", "Fuel", "%", "%", ConvNone, 1, 100 / 255.0, 0},
    {0x31, "Distance Since Codes Cleared", "Clr Dist", "km", "mi", ConvDistance, 2, 1, 0},
    {0x33, "Barometric Pressure", "Baro", "kPa", "psi", ConvPressure, 1, 1, 0},
    {0x42, "Control Module Voltage", "Volts", "V", "V", ConvNone, 2, 0.001, 0},
    {0x43, "Absolute Load", "Abs Load", "%", "%", ConvNone, 2, 100 / 255.0, 0},
    {0x44, "Commanded Air/Fuel Equivalence Ratio", "Lambda", "", "", ConvNone, 2, 1 / 32768.0, 0},
    {0x45, "Relative Throttle Position", "Rel Throttle", "%", "%", ConvNone, 1, 100 / 255.0, 0},
    {0x46, "Ambient Air Temp", "Ambient", "°C", "°F", ConvTemp, 1, 1, -40},
    {0x47, "Absolute Throttle Position B", "Throttle B", "%", "%", ConvNone, 1, 100 / 255.0, 0},
    {0x49, "Accelerator Pedal Position D", "Pedal D", "%", "%", ConvNone, 1, 100 / 255.0, 0},
    {0x4A, "Accelerator Pedal Position E", "Pedal E", "%", "%", ConvNone, 1, 100 / 255.0, 0},
    {0x4C, "Commanded Throttle Actuator", "Cmd Throttle", "%", "%", ConvNone, 1, 100 / 255.0, 0},
    {0x5A, "Relative Accelerator Pedal Position", "Pedal", "%", "%", ConvNone, 1, 100 / 255.0, 0},
    {0x5C, "Engine Oil Temp", "Oil Temp", "°C", "°F", ConvTemp, 1, 1, -40},
    {0x5E, "Engine Fuel Rate", "Fuel Rate", "L/h", "gal/h", ConvVolume, 2, 0.05, 0},
};

static const PidInfo* pidInfo(jlong channel)
{
    if ((channel & ~0xFFLL) != kSaeFlag) return nullptr;
    for (const PidInfo& p : kPids)
        if (p.pid == (int)(channel & 0xFF)) return &p;
    return nullptr;
}

static double toUnits(const PidInfo& p, double metric, bool imperial)
{
    if (!imperial) return metric;
    switch (p.conv) {
    case ConvTemp: return metric * 1.8 + 32;
    case ConvDistance: return metric / 1.609344;
    case ConvPressure: return metric * 0.145038;
    case ConvVolume: return metric / 3.785412;
    }
    return metric;
}

// ---- Trouble code texts (SAE J2012 groups, a few common generic codes by name) ----
static std::string dtcText(const std::string& code)
{
    static const struct { const char* code; const char* text; } known[] = {
        {"P0101", "Mass air flow sensor range/performance"}, {"P0113", "Intake air temperature sensor high input"},
        {"P0128", "Coolant temperature below thermostat regulating temperature"},
        {"P0171", "System too lean (bank 1)"}, {"P0172", "System too rich (bank 1)"},
        {"P0174", "System too lean (bank 2)"}, {"P0300", "Random/multiple cylinder misfire detected"},
        {"P0420", "Catalyst system efficiency below threshold (bank 1)"},
        {"P0430", "Catalyst system efficiency below threshold (bank 2)"},
        {"P0442", "Evaporative emission system leak detected (small leak)"},
        {"P0455", "Evaporative emission system leak detected (large leak)"}, {"P0500", "Vehicle speed sensor"},
    };
    for (auto& k : known)
        if (code == k.code) return k.text;
    if (code.compare(0, 3, "P03") == 0 && code[3] == '0' && code[4] >= '1' && code[4] <= '9')
        return std::string("Cylinder ") + code[4] + " misfire detected";
    static const char* p0[] = {"Fuel and air metering, auxiliary emission controls", "Fuel and air metering",
        "Fuel and air metering (injector circuit)", "Ignition system or misfire", "Auxiliary emission controls",
        "Vehicle speed, idle control and auxiliary inputs", "Computer and output circuit", "Transmission",
        "Transmission", "Transmission"};
    std::string generic = code[1] == '0' || (code[1] == '2' && code[0] == 'P') || (code[1] == '3' && code[0] == 'U')
        ? "generic" : "manufacturer specific";
    switch (code[0]) {
    case 'P': return code[1] == '0' && isdigit((unsigned char)code[2]) ? p0[code[2] - '0'] : "Powertrain, " + generic;
    case 'C': return "Chassis, " + generic;
    case 'B': return "Body, " + generic;
    }
    return "Network, " + generic;
}

// ---- The client ----
struct Obd {
    int devType = 0;
    std::vector<jlong> chans;                 // exFunc: the channels polled, in onObdUpdate order
    bool allProt = true, kwp = true, iso = true, canHS = true, canFast = true, passive = false;
    std::string devId;
    jobject self = nullptr;                   // global ref to the Java OBD
    jmethodID onUpdate = nullptr;
    std::thread worker;
    std::atomic<bool> stopping{false};
    std::atomic<int> status{NoConnect};
    // Values are reported in the unit system of the last label/unit query: the app asks with its units
    // setting before it reads values (ChannelAdapter, and the names/units handed to DataHub.obdInit).
    std::atomic<bool> imperial{false};

    std::mutex io;                            // one exchange with the adapter at a time
    int fd = -1;
    bool proxy = false;
    int protocol = 0;                         // ELM protocol number (ATDPN); 6..C are CAN

    std::mutex m;                             // the vehicle facts below
    bool supported[256] = {};
    std::string info, vin, protocolText;
};

static void setInfo(Obd* o, const std::string& s)
{
    std::lock_guard<std::mutex> l(o->m);
    o->info = s;
}

// Waits for the socket until the deadline, in short slices so stop() is not held up
static bool waitFd(Obd* o, int fd, short events, double deadline)
{
    while (!o->stopping) {
        double left = deadline - nowSeconds();
        if (left <= 0) return false;
        pollfd p = {fd, events, 0};
        int r = poll(&p, 1, left > 0.1 ? 100 : (int)(left * 1000) + 1);
        if (r > 0) return true;
        if (r < 0 && errno != EINTR) return false;
    }
    return false;
}

static bool waitFor(Obd* o, double seconds)
{
    double end = nowSeconds() + seconds;
    while (!o->stopping && nowSeconds() < end) std::this_thread::sleep_for(std::chrono::milliseconds(20));
    return !o->stopping;
}

static int tcpConnect(Obd* o, const std::string& host, int port, std::string& err)
{
    addrinfo hints = {}, *res = nullptr;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host.c_str(), std::to_string(port).c_str(), &hints, &res) != 0 || !res) {
        err = "unknown address";
        return -1;
    }
    int fd = socket(res->ai_family, SOCK_STREAM, 0);
    fcntl(fd, F_SETFL, O_NONBLOCK);
    int r = connect(fd, res->ai_addr, res->ai_addrlen), e = r < 0 ? errno : 0;
    freeaddrinfo(res);
    if (e == EINPROGRESS) {
        e = ETIMEDOUT;
        if (waitFd(o, fd, POLLOUT, nowSeconds() + 5)) {
            socklen_t len = sizeof(e);
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &e, &len);
        }
    }
    if (e) {
        err = strerror(e);
        close(fd);
        return -1;
    }
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
    return fd;
}

// Ends the link (the proxies are told with their close sequence). Caller holds io.
static void dropLink(Obd* o)
{
    if (o->fd < 0) return;
    if (o->proxy) netSend(o->fd, kCloseSequence, sizeof(kCloseSequence));
    close(o->fd);
    o->fd = -1;
}

// Sends one command and gives the adapter's answer up to its '>' prompt, lines joined by '\r' (echo,
// NULs and blank lines dropped). A dead or silent link is dropped and gives false.
static bool ask(Obd* o, const std::string& cmd, std::string& answer, double timeout = 3)
{
    std::lock_guard<std::mutex> l(o->io);
    answer.clear();
    if (o->fd < 0) return false;
    char buf[512];
    while (recv(o->fd, buf, sizeof(buf), MSG_DONTWAIT) > 0) {}   // a late answer to an earlier command
    std::string text = cmd + "\r";
    if (!netSend(o->fd, text)) { dropLink(o); return false; }
    text.clear();
    double deadline = nowSeconds() + timeout;
    while (text.find('>') == std::string::npos) {
        ssize_t n = waitFd(o, o->fd, POLLIN, deadline) ? recv(o->fd, buf, sizeof(buf), 0) : -1;
        if (n <= 0) { dropLink(o); return false; }
        text.append(buf, n);
    }
    text.erase(text.find('>'));
    std::replace(text.begin(), text.end(), '\n', '\r');
    for (std::string line : split(text, '\r')) {
        line.erase(std::remove(line.begin(), line.end(), '\0'), line.end());
        while (!line.empty() && line.back() == ' ') line.pop_back();
        if (!line.empty() && line != cmd) answer += (answer.empty() ? "" : "\r") + line;
    }
    return true;
}

// The ECU messages in an answer as bytes, one per line; a CAN multi-frame answer ("014", "0:...",
// "1:...") is joined into one message of the given length. Lines that are not hex data are skipped.
static std::vector<std::vector<uint8_t>> messages(const std::string& answer)
{
    std::vector<std::vector<uint8_t>> out;
    std::vector<size_t> length;               // of multi-frame messages, 0 for single lines
    bool multi = false;
    for (std::string line : split(answer, '\r')) {
        line.erase(std::remove(line.begin(), line.end(), ' '), line.end());
        size_t colon = line.find(':');
        bool frame = multi && colon == 1;
        std::string hex = frame ? line.substr(2) : line;
        if (hex.empty() || hex.find_first_not_of("0123456789ABCDEFabcdef") != std::string::npos) { multi = false; continue; }
        if (!frame && hex.size() == 3) {        // length of a multi-frame message
            out.emplace_back();
            length.push_back(std::stoul(hex, nullptr, 16));
            multi = true;
            continue;
        }
        if (hex.size() % 2) continue;
        if (!frame) { out.emplace_back(); length.push_back(0); multi = false; }
        for (size_t i = 0; i < hex.size(); i += 2) out.back().push_back((uint8_t)std::stoul(hex.substr(i, 2), nullptr, 16));
    }
    for (size_t i = 0; i < out.size(); i++)
        if (length[i] && out[i].size() > length[i]) out[i].resize(length[i]);
    return out;
}

// One mode 01 reading in the reporting units
static bool readPid(Obd* o, const PidInfo& p, float& value)
{
    char cmd[8];
    snprintf(cmd, sizeof(cmd), "01%02X", p.pid);
    std::string a;
    if (!ask(o, cmd, a)) return false;
    for (auto& msg : messages(a)) {
        if (msg.size() < 2u + p.bytes || msg[0] != 0x41 || msg[1] != p.pid) continue;
        double raw = p.bytes == 2 ? msg[2] * 256 + msg[3] : msg[2];
        value = (float)toUnits(p, raw * p.scale + p.offset, o->imperial);
        return true;
    }
    return false;
}

// Marks the PIDs that a support answer (41 00/20/40... + 4 bitmap bytes) lists; false when there is none
static bool markSupported(const std::string& answer, int base, bool* supported)
{
    bool any = false;
    for (auto& msg : messages(answer)) {
        if (msg.size() < 6 || msg[0] != 0x41 || msg[1] != base) continue;
        any = true;
        for (int i = 0; i < 32; i++)
            if ((msg[2 + i / 8] & (0x80 >> (i % 8))) && base + i + 1 < 256) supported[base + i + 1] = true;
    }
    if (any) supported[base] = true;
    return any;
}

// The link to the adapter: the WiFi address, or the first proxy port that answers with its status line
static bool openLink(Obd* o, std::string& where)
{
    std::string err;
    int fd = -1;
    if (o->devType == DevElmWifi) {
        where = "WiFi " + o->devId;
        size_t colon = o->devId.rfind(':');
        std::string host = o->devId.substr(0, colon);
        int port = colon == std::string::npos ? 35000 : atoi(o->devId.c_str() + colon + 1);
        if (host.empty()) err = "no address set";
        else fd = tcpConnect(o, host, port, err);
    } else {
        where = o->devType == DevElmBt ? "Bluetooth" : o->devType == DevElmBle ? "Bluetooth LE" : "USB";
        for (int port = 60089; port < 60099 && fd < 0 && !o->stopping; port++) fd = tcpConnect(o, "127.0.0.1", port, err);
        if (fd < 0) err = "link service not running";
    }
    if (fd < 0) {
        setInfo(o, where + ": no connection (" + err + ")");
        return false;
    }
    o->status = ConnDeviceA;
    if (o->devType != DevElmWifi) {
        // "[BT WAIT]", "[BT NOT FOUND]", "[BT CONNECT: (address) "name"]", "[USB ...]" the same way
        std::string line;
        char c;
        double deadline = nowSeconds() + 30;
        while (line.size() < 200 && waitFd(o, fd, POLLIN, deadline) && recv(fd, &c, 1, 0) == 1 && c != '\n')
            if (c != '\r') line += c;
        size_t at = line.find("CONNECT:");
        if (line.empty() || line[0] != '[' || at == std::string::npos) {
            setInfo(o, where + ": " + (line.find("NOT FOUND") != std::string::npos ? "adapter not found"
                : line.find("WAIT") != std::string::npos ? "waiting before the next try" : "no answer from the link service"));
            close(fd);
            return false;
        }
        std::string device = line.substr(at + 8, line.rfind(']') - at - 8);
        where += device.find_first_not_of(' ') == std::string::npos ? "" : " " + device.substr(device.find_first_not_of(' '));
    }
    std::lock_guard<std::mutex> l(o->io);
    o->fd = fd;
    o->proxy = o->devType != DevElmWifi;
    return true;
}

// Adapter set-up and vehicle discovery; true when Ready
static bool setUp(Obd* o, const std::string& where)
{
    std::string a, id;
    if (!ask(o, "ATZ", a, 5)) { setInfo(o, where + ": no answer from the adapter"); return false; }
    id = a.substr(a.rfind('\r') + 1);
    for (size_t i = 0, e; i < a.size(); i = e + 1) {
        e = a.find('\r', i);
        if (e == std::string::npos) e = a.size();
        if (a.compare(i, 3, "ELM") == 0) id = a.substr(i, e - i);
    }
    o->status = ConnDeviceB;
    for (const char* cmd : {"ATE0", "ATL0", "ATS0", "ATH0"})
        if (!ask(o, cmd, a)) { setInfo(o, where + ": " + id + ", set-up failed"); return false; }

    o->status = ConnVehicleA;
    std::vector<std::string> protocols;       // ELM protocol numbers to try; 0 = automatic search
    if (!o->allProt) {
        if (o->canHS) protocols.insert(protocols.end(), {"6", "7"});
        if (o->canFast) protocols.insert(protocols.end(), {"8", "9"});
        if (o->kwp) protocols.insert(protocols.end(), {"5", "4"});
        if (o->iso) protocols.push_back("3");
    }
    if (protocols.empty()) protocols.push_back("0");
    bool supported[256] = {};
    bool found = false;
    for (auto& p : protocols)
        if (ask(o, "ATSP" + p, a) && ask(o, "0100", a, 20) && markSupported(a, 0, supported)) { found = true; break; }
    if (!found) { setInfo(o, where + ": " + id + ", no answer from the vehicle" + (a.empty() ? "" : " (" + a + ")")); return false; }

    o->status = ConnVehicleB;
    std::string protocolText;
    if (ask(o, "ATDPN", a)) o->protocol = (int)strtol(a.c_str() + (a[0] == 'A'), nullptr, 16);
    if (ask(o, "ATDP", a)) protocolText = a.compare(0, 6, "AUTO, ") == 0 ? a.substr(6) : a;

    o->status = ConnVehicleC;
    for (int base = 0x20; base <= 0xE0 && supported[base]; base += 0x20) {
        char cmd[8];
        snprintf(cmd, sizeof(cmd), "01%02X", base);
        if (!ask(o, cmd, a) || !markSupported(a, base, supported)) break;
    }

    o->status = ConnVehicleD;
    std::string vin;
    if (!o->passive && ask(o, "0902", a, 5)) {
        // CAN: one message 49 02 01 + 17 characters; others: lines of 49 02 nn + 4 bytes, zero padded
        for (auto& msg : messages(a))
            if (msg.size() > 3 && msg[0] == 0x49 && msg[1] == 0x02)
                for (size_t i = 3; i < msg.size(); i++)
                    if (isalnum(msg[i])) vin += (char)msg[i];
        if (vin.size() > 17) vin.erase(0, vin.size() - 17);
    }
    if (o->fd < 0) { setInfo(o, where + ": link lost"); return false; }

    std::lock_guard<std::mutex> l(o->m);
    memcpy(o->supported, supported, sizeof(supported));
    o->vin = vin;
    o->protocolText = protocolText;
    o->info = where + ": " + id + (protocolText.empty() ? "" : ", " + protocolText);
    return true;
}

// Reads the polled channels round after round and hands each round to OBD.onObdUpdate
static void pollChannels(Obd* o, JNIEnv* env)
{
    std::vector<float> values(o->chans.size(), 0);
    while (!o->stopping && o->fd >= 0) {
        bool any = false;
        for (size_t i = 0; i < o->chans.size() && o->fd >= 0; i++) {
            const PidInfo* p = pidInfo(o->chans[i]);
            bool ok;
            {
                std::lock_guard<std::mutex> l(o->m);
                ok = p && o->supported[p->pid];
            }
            if (ok) { any = true; readPid(o, *p, values[i]); }
        }
        if (any && o->fd >= 0) {
            jfloatArray arr = env->NewFloatArray(values.size());
            env->SetFloatArrayRegion(arr, 0, values.size(), values.data());
            env->CallVoidMethod(o->self, o->onUpdate, arr);
            if (env->ExceptionCheck()) env->ExceptionClear();
            env->DeleteLocalRef(arr);
        }
        // At most 20 rounds a second; with nothing to poll, only watch that the link stays up
        waitFor(o, any ? 0.05 : 0.25);
        if (!any) {
            std::lock_guard<std::mutex> l(o->io);
            char c;
            pollfd pf = {o->fd, POLLIN, 0};
            if (o->fd >= 0 && poll(&pf, 1, 0) > 0 && ((pf.revents & (POLLHUP | POLLERR)) || recv(o->fd, &c, 1, MSG_PEEK) == 0))
                dropLink(o);
        }
    }
}

static void run(Obd* o)
{
    bool attached;
    JNIEnv* env = threadEnv(&attached);
    while (!o->stopping) {
        o->status = Search;
        std::string where;
        if (openLink(o, where)) {
            if (setUp(o, where)) {
                o->status = Ready;
                pollChannels(o, env);
                if (!o->stopping) setInfo(o, where + ": link lost");
            }
            std::lock_guard<std::mutex> l(o->io);
            dropLink(o);
        }
        o->status = NoConnect;
        waitFor(o, 2);
    }
    threadDone(attached);
}

// A call from another thread (a DTC read, the status tiles) keeps the client alive while stop() runs. The table is
// never destroyed: a client still running when the process exits is left to the exit, not ended by a destructor
static Handles<Obd>& g_obds = *new Handles<Obd>();

static std::shared_ptr<Obd> obdOf(JNIEnv* env, jobject self)
{
    return g_obds.get(getHandle(env, self));
}

static bool ready(const std::shared_ptr<Obd>& o)
{
    return o && o->status == Ready;
}

extern "C" {

JNIEXPORT jboolean JNICALL Java_core_OBD_start(JNIEnv* env, jobject self, jint deviceType, jlongArray exFunc, jboolean allProt,
    jboolean kwp, jboolean iso, jboolean canHS, jboolean canFast, jboolean passive, jstring devId)
{
    if (deviceType != DevElmWifi && deviceType != DevElmBt && deviceType != DevElmBle && deviceType != DevElmUsb) return false;
    auto o = std::make_shared<Obd>();
    o->devType = deviceType;
    if (exFunc) {
        o->chans.resize(env->GetArrayLength(exFunc));
        env->GetLongArrayRegion(exFunc, 0, o->chans.size(), o->chans.data());
    }
    o->allProt = allProt; o->kwp = kwp; o->iso = iso; o->canHS = canHS; o->canFast = canFast; o->passive = passive;
    o->devId = jstr(env, devId);
    o->self = env->NewGlobalRef(self);
    o->onUpdate = env->GetMethodID(env->GetObjectClass(self), "onObdUpdate", "([F)V");
    setHandle(env, self, g_obds.add(o));
    o->worker = std::thread(run, o.get());
    return true;
}

JNIEXPORT void JNICALL Java_core_OBD_stop(JNIEnv* env, jobject self)
{
    std::shared_ptr<Obd> o = g_obds.take(getHandle(env, self));
    if (!o) return;
    setHandle(env, self, 0);
    o->stopping = true;
    o->worker.join();
    env->DeleteGlobalRef(o->self);
}

JNIEXPORT jint JNICALL Java_core_OBD_getStatus(JNIEnv* env, jobject self)
{
    auto o = obdOf(env, self);
    return o ? o->status.load() : NoConnect;
}

// The polled channels, in the order of the values that onObdUpdate hands over
JNIEXPORT jlongArray JNICALL Java_core_OBD_getChans(JNIEnv* env, jobject self)
{
    auto o = obdOf(env, self);
    size_t n = o ? o->chans.size() : 0;
    jlongArray arr = env->NewLongArray(n);
    if (n) env->SetLongArrayRegion(arr, 0, n, o->chans.data());
    return arr;
}

// Stored trouble codes (mode 03): "P0301, P0420" and one "code: text" line each; null when the read failed
JNIEXPORT jobject JNICALL Java_core_OBD_getDTC(JNIEnv* env, jobject self)
{
    auto o = obdOf(env, self);
    std::string a;
    if (!ready(o) || !ask(o.get(), "03", a, 5)) return nullptr;
    auto msgs = messages(a);
    if (msgs.empty() && a.find("NO DATA") == std::string::npos) return nullptr;
    std::string codes, desc;
    for (auto& msg : msgs) {
        if (msg.empty() || msg[0] != 0x43) continue;
        for (size_t i = o->protocol >= 6 ? 2 : 1; i + 1 < msg.size(); i += 2) {
            if (!msg[i] && !msg[i + 1]) continue;
            char code[8];
            snprintf(code, sizeof(code), "%c%d%X%02X", "PCBU"[msg[i] >> 6], (msg[i] >> 4) & 3, msg[i] & 15, msg[i + 1]);
            if (codes.find(code) != std::string::npos) continue;
            codes += (codes.empty() ? "" : ", ") + std::string(code);
            desc += (desc.empty() ? "" : "\n") + std::string(code) + ": " + dtcText(code);
        }
    }
    jclass cls = env->FindClass("core/OBD$DtcReturn");
    return env->NewObject(cls, env->GetMethodID(cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V"), jnew(env, codes), jnew(env, desc));
}

// Clears codes and diagnostic data (mode 04)
JNIEXPORT jboolean JNICALL Java_core_OBD_resetDTC(JNIEnv* env, jobject self)
{
    auto o = obdOf(env, self);
    std::string a;
    if (!ready(o) || !ask(o.get(), "04", a, 5)) return false;
    for (auto& msg : messages(a))
        if (!msg.empty() && msg[0] == 0x44) return true;
    return false;
}

JNIEXPORT jobject JNICALL Java_core_OBD_getData(JNIEnv* env, jobject self, jlong chan)
{
    auto o = obdOf(env, self);
    const PidInfo* p = pidInfo(chan);
    float value = 0;
    bool ok = ready(o) && p && readPid(o.get(), *p, value);
    jclass cls = env->FindClass("core/OBD$DataReturn");
    return env->NewObject(cls, env->GetMethodID(cls, "<init>", "(ZF)V"), (jboolean)ok, value);
}

JNIEXPORT jstring JNICALL Java_core_OBD_getLastAttemptInfo(JNIEnv* env, jobject self)
{
    auto o = obdOf(env, self);
    if (!o) return jnew(env, "");
    std::lock_guard<std::mutex> l(o->m);
    return jnew(env, o->info);
}

// Callers pass (channelId, getVehicleCompat()[, imperial[, withUnit]])
JNIEXPORT jstring JNICALL Java_core_OBD_getChannelName(JNIEnv* env, jobject, jlong chan, jlong)
{
    const PidInfo* p = pidInfo(chan);
    return jnew(env, p ? p->name : "");
}

JNIEXPORT jstring JNICALL Java_core_OBD_getChannelUnit(JNIEnv* env, jobject self, jlong chan, jlong, jboolean imperial)
{
    auto o = obdOf(env, self);
    if (o) o->imperial = imperial;
    const PidInfo* p = pidInfo(chan);
    return jnew(env, p ? (imperial ? p->unitImperial : p->unit) : "");
}

// "Engine RPM (RPM)" with the unit, the short dash name ("RPM") without; empty for a channel not decoded
JNIEXPORT jstring JNICALL Java_core_OBD_getChannelLabel(JNIEnv* env, jobject self, jlong chan, jlong, jboolean imperial, jboolean withUnit)
{
    auto o = obdOf(env, self);
    if (o) o->imperial = imperial;
    const PidInfo* p = pidInfo(chan);
    if (!p) return jnew(env, "");
    const char* unit = imperial ? p->unitImperial : p->unit;
    return jnew(env, !withUnit ? p->shortName : *unit ? std::string(p->name) + " (" + unit + ")" : p->name);
}

// The ELM protocol number of the vehicle link, 0 before one is found
JNIEXPORT jlong JNICALL Java_core_OBD_getVehicleCompat(JNIEnv* env, jobject self)
{
    auto o = obdOf(env, self);
    return ready(o) ? o->protocol : 0;
}

JNIEXPORT jboolean JNICALL Java_core_OBD_isSaePidSupported(JNIEnv* env, jobject self, jlong pid)
{
    auto o = obdOf(env, self);
    if (!o || pid < 0 || pid > 255) return false;
    std::lock_guard<std::mutex> l(o->m);
    return o->supported[pid];
}

// Manufacturer channels are not read by this client
JNIEXPORT jlongArray JNICALL Java_core_OBD_getExtendedIDs(JNIEnv* env, jobject)
{
    return env->NewLongArray(0);
}

JNIEXPORT jstring JNICALL Java_core_OBD_getVehicleVIN(JNIEnv* env, jobject self)
{
    auto o = obdOf(env, self);
    if (!o) return jnew(env, "");
    std::lock_guard<std::mutex> l(o->m);
    return jnew(env, o->vin);
}

JNIEXPORT jstring JNICALL Java_core_OBD_getProtocol(JNIEnv* env, jobject self)
{
    auto o = obdOf(env, self);
    if (!o) return jnew(env, "");
    std::lock_guard<std::mutex> l(o->m);
    return jnew(env, o->protocolText);
}

// The MPVI path (hptObdStart) is never active here: InputDeviceStatus_Invalid
JNIEXPORT jint JNICALL Java_core_DataHub_hptObdGetStatus(JNIEnv*, jobject)
{
    return -999;
}

// ---- core.Mpvi2: a STAND-IN. The MPVI2 speaks its maker's own protocol, which the code does not show;
// this answers as an interface that is not connected, so the setup wizard and the DTC screen take their
// failure paths. ----
static const char kMpviNotConnected[] = "Not connected: no MPVI2 interface is available.";

JNIEXPORT void JNICALL Java_core_Mpvi2_init(JNIEnv*, jobject, jboolean, jboolean) {}
JNIEXPORT void JNICALL Java_core_Mpvi2_end(JNIEnv*, jobject) {}
JNIEXPORT jstring JNICALL Java_core_Mpvi2_getDTCs(JNIEnv* env, jobject, jboolean) { return jnew(env, kMpviNotConnected); }
JNIEXPORT jstring JNICALL Java_core_Mpvi2_clearDTCs(JNIEnv* env, jobject) { return jnew(env, kMpviNotConnected); }
JNIEXPORT jboolean JNICALL Java_core_Mpvi2_isOpen(JNIEnv*, jobject) { return false; }
JNIEXPORT jboolean JNICALL Java_core_Mpvi2_open(JNIEnv*, jobject) { return false; }
JNIEXPORT jboolean JNICALL Java_core_Mpvi2_resync(JNIEnv*, jobject) { return false; }
JNIEXPORT void JNICALL Java_core_Mpvi2_close(JNIEnv*, jobject) {}
JNIEXPORT jboolean JNICALL Java_core_Mpvi2_isScanningSupported(JNIEnv*, jobject) { return false; }

}
