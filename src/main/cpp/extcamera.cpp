// native-lib: core.ExtCamera — the WiFi action camera that records while a session records. The camera
// answers at the "host:port" that init's config names (OurApp passes the system property
// "extcamera.address"), one request line and one answer line per connection:
//   "STATUS"                     ->  "OK <firmware supported 0|1> <ready 0|1> <recording 0|1> <battery 0..1> <free minutes>"
//   "START", "STOP"              ->  "OK"
// Status codes: 0 no camera (type Camera_Off), -1 not connected (nothing answers), 1 connected.
// The camera is a device: this plain protocol is its stand-in's (stubs/extcamera/ActionCamera.java).
#include "net.h"

struct Camera {
    int type = 0;
    std::string address;
    std::atomic<bool> capture{false};   // recording asked for by startCapture
};
static Handles<Camera> g_cameras;

static std::shared_ptr<Camera> camera(JNIEnv* env, jobject obj)
{
    return g_cameras.get(getHandle(env, obj));
}

static bool command(Camera& c, const char* request)
{
    return c.type != 0 && netRequest(c.address, request, 1000) == "OK";
}

struct CameraStatus { int code = 0, firmware = 0, ready = 0, recording = 0; double battery = 0, minutes = 0; };

static CameraStatus status(Camera& c)
{
    CameraStatus s;
    if (c.type == 0) return s;
    std::string answer = netRequest(c.address, "STATUS", 1000);
    s.code = sscanf(answer.c_str(), "OK %d %d %d %lf %lf", &s.firmware, &s.ready, &s.recording, &s.battery, &s.minutes) == 5 ? 1 : -1;
    if (s.code < 0) s = {-1};
    return s;
}

extern "C" {

JNIEXPORT void JNICALL Java_core_ExtCamera_init(JNIEnv* env, jobject obj, jint type, jstring config)
{
    auto c = std::make_shared<Camera>();
    c->type = type;
    c->address = jstr(env, config);
    setHandle(env, obj, g_cameras.add(c));
}

JNIEXPORT void JNICALL Java_core_ExtCamera_release(JNIEnv* env, jobject obj)
{
    g_cameras.take(getHandle(env, obj));
    setHandle(env, obj, 0);
}

JNIEXPORT jobject JNICALL Java_core_ExtCamera_getStatus(JNIEnv* env, jobject obj)
{
    auto c = camera(env, obj);
    CameraStatus s = c ? status(*c) : CameraStatus();
    jclass cls = env->FindClass("core/ExtCamera$Status");
    return env->NewObject(cls, env->GetMethodID(cls, "<init>", "(IZZZDD)V"), s.code, (jboolean)s.firmware,
                          (jboolean)s.ready, (jboolean)s.recording, s.battery, s.minutes);
}

// Starts or stops the camera's recording again when it differs from what startCapture/stopCapture asked
JNIEXPORT void JNICALL Java_core_ExtCamera_enforceStatus(JNIEnv* env, jobject obj)
{
    auto c = camera(env, obj);
    if (!c) return;
    CameraStatus s = status(*c);
    if (s.code == 1 && (s.recording != 0) != c->capture) command(*c, c->capture ? "START" : "STOP");
}

// The Core clock time at which the camera started recording, -1 when it didn't
JNIEXPORT jdouble JNICALL Java_core_ExtCamera_startCapture(JNIEnv* env, jobject obj)
{
    auto c = camera(env, obj);
    if (!c) return -1;
    c->capture = true;
    return command(*c, "START") ? nowSeconds() : -1;
}

JNIEXPORT void JNICALL Java_core_ExtCamera_stopCapture(JNIEnv* env, jobject obj)
{
    auto c = camera(env, obj);
    if (!c) return;
    c->capture = false;
    command(*c, "STOP");
}

}
