// native-lib: JNI helpers shared by every part
#include "common.h"

JavaVM* g_vm = nullptr;

JNIEXPORT jint JNI_OnLoad(JavaVM* vm, void*)
{
    g_vm = vm;
    return JNI_VERSION_1_6;
}

std::string jstr(JNIEnv* env, jstring s)
{
    if (!s) return "";
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r(c ? c : "");
    if (c) env->ReleaseStringUTFChars(s, c);
    return r;
}

jstring jnew(JNIEnv* env, const std::string& s)
{
    return env->NewStringUTF(s.c_str());
}

JNIEnv* threadEnv(bool* attached)
{
    JNIEnv* env = nullptr;
    *attached = false;
    if (g_vm->GetEnv((void**)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        g_vm->AttachCurrentThread((void**)&env, nullptr);
        *attached = true;
    }
    return env;
}

void threadDone(bool attached)
{
    if (attached) g_vm->DetachCurrentThread();
}

jlong getHandle(JNIEnv* env, jobject obj, const char* field)
{
    jfieldID f = env->GetFieldID(env->GetObjectClass(obj), field, "J");
    return env->GetLongField(obj, f);
}

void setHandle(JNIEnv* env, jobject obj, jlong value, const char* field)
{
    jfieldID f = env->GetFieldID(env->GetObjectClass(obj), field, "J");
    env->SetLongField(obj, f, value);
}

std::vector<std::string> split(const std::string& s, char sep)
{
    std::vector<std::string> r(1);
    for (char c : s) {
        if (c == sep) r.emplace_back();
        else r.back() += c;
    }
    return r;
}
