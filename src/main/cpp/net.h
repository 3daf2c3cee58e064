// native-lib: small socket helpers and handle tables for the network parts (race, telemetry, extcamera, obd)
#pragma once

#include "common.h"

#include <atomic>
#include <cerrno>
#include <cstdlib>
#include <map>
#include <mutex>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

// Native objects behind a Java mHandle: the handle is a number, never a pointer, so a second release
// or a call racing a release finds nothing; a worker keeps its object alive through its shared_ptr.
template <class T> struct Handles {
    std::mutex m;
    std::map<jlong, std::shared_ptr<T>> map;
    jlong next = 1;
    jlong add(std::shared_ptr<T> p) { std::lock_guard<std::mutex> l(m); map[next] = p; return next++; }
    std::shared_ptr<T> get(jlong h) { std::lock_guard<std::mutex> l(m); auto i = map.find(h); return i == map.end() ? nullptr : i->second; }
    std::shared_ptr<T> take(jlong h) { std::lock_guard<std::mutex> l(m); auto p = map[h]; map.erase(h); return p; }
};

// Waits until fd can be read (or written); false on timeout, on cancel, or on error. timeoutMs < 0 waits
// for ever (still seeing cancel every 200 ms).
inline bool netWait(int fd, bool write, int timeoutMs, const std::atomic<bool>* cancel = nullptr)
{
    for (int waited = 0; timeoutMs < 0 || waited < timeoutMs; waited += 200) {
        if (cancel && *cancel) return false;
        pollfd p{fd, (short)(write ? POLLOUT : POLLIN), 0};
        int r = poll(&p, 1, 200);
        if (r < 0) return false;
        if (r > 0) return true;
    }
    return false;
}

// A TCP connection to host:port, or -1 when nobody answers within timeoutMs
inline int netConnect(const std::string& host, int port, int timeoutMs)
{
    addrinfo hints{}, *res = nullptr;
    hints.ai_socktype = SOCK_STREAM;
    if (host.empty() || port <= 0 || getaddrinfo(host.c_str(), std::to_string(port).c_str(), &hints, &res) != 0) return -1;
    int fd = -1;
    for (addrinfo* a = res; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, SOCK_STREAM | SOCK_NONBLOCK, 0);
        if (fd < 0) continue;
        int err = 0;
        socklen_t len = sizeof(err);
        if (connect(fd, a->ai_addr, a->ai_addrlen) != 0 &&
            (errno != EINPROGRESS || !netWait(fd, true, timeoutMs) ||
             getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err != 0)) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

// "host:port" as the settings give it
inline int netConnect(const std::string& hostPort, int timeoutMs)
{
    size_t c = hostPort.rfind(':');
    if (c == std::string::npos) return -1;
    return netConnect(hostPort.substr(0, c), atoi(hostPort.c_str() + c + 1), timeoutMs);
}

inline bool netSend(int fd, const void* data, size_t size, const std::atomic<bool>* cancel = nullptr)
{
    const char* p = (const char*)data;
    while (size > 0) {
        if (!netWait(fd, true, 30000, cancel)) return false;
        ssize_t n = send(fd, p, size, MSG_NOSIGNAL);
        if (n <= 0 && errno != EAGAIN) return false;
        if (n > 0) { p += n; size -= n; }
    }
    return true;
}

inline bool netSend(int fd, const std::string& s, const std::atomic<bool>* cancel = nullptr)
{
    return netSend(fd, s.data(), s.size(), cancel);
}

// Reads up to n bytes (at least one); 0 on close, timeout or cancel
inline size_t netRead(int fd, void* buf, size_t n, int timeoutMs, const std::atomic<bool>* cancel = nullptr)
{
    if (!netWait(fd, false, timeoutMs, cancel)) return 0;
    ssize_t r = recv(fd, buf, n, 0);
    return r > 0 ? r : 0;
}

// One line without its '\n'; false on close, timeout or cancel. Reads byte by byte, so the bytes that
// follow the line stay in the socket.
inline bool netReadLine(int fd, std::string& line, int timeoutMs, const std::atomic<bool>* cancel = nullptr)
{
    line.clear();
    char c;
    while (netRead(fd, &c, 1, timeoutMs, cancel) == 1) {
        if (c == '\n') return true;
        if (line.size() > 4096) return false;
        line += c;
    }
    return false;
}

// A request line to host:port and its one-line answer ("" when none comes)
inline std::string netRequest(const std::string& hostPort, const std::string& request, int timeoutMs)
{
    int fd = netConnect(hostPort, timeoutMs);
    std::string answer;
    if (fd < 0) return answer;
    if (!netSend(fd, request + "\n") || !netReadLine(fd, answer, timeoutMs)) answer.clear();
    close(fd);
    return answer;
}
