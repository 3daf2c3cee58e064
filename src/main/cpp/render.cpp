// native-lib: core.RRDV renderer, plain: images of the requested size as [width, height, ARGB...] with a
// background, the data's line and a cursor (video overlay, live map, graphs, summary map)
#include "rrdv.h"

#include <algorithm>
#include <cmath>
#include <map>
#include <mutex>

struct Image {
    int w, h;
    std::vector<jint> px;

    Image(int width, int height, int argb) : w(std::max(width, 1)), h(std::max(height, 1)), px(w * h + 2, argb)
    {
        px[0] = w;
        px[1] = h;
    }
    void rect(int x0, int y0, int x1, int y1, int c)
    {
        for (int y = std::max(y0, 0); y < std::min(y1, h); y++)
            for (int x = std::max(x0, 0); x < std::min(x1, w); x++) px[2 + y * w + x] = c;
    }
    void line(double x0, double y0, double x1, double y1, int c, int width)
    {
        int steps = (int)std::max(fabs(x1 - x0), fabs(y1 - y0)) + 1;
        for (int k = 0; k <= steps; k++) {
            int x = (int)lround(x0 + (x1 - x0) * k / steps) - width / 2, y = (int)lround(y0 + (y1 - y0) * k / steps) - width / 2;
            rect(x, y, x + width, y + width, c);
        }
    }
    jintArray java(JNIEnv* env) const
    {
        jintArray a = env->NewIntArray((jsize)px.size());
        env->SetIntArrayRegion(a, 0, (jsize)px.size(), px.data());
        return a;
    }
};

// Positions of a time range fitted into a box of the image, north up
struct Frame {
    double lat0 = 0, lon0 = 0, k = 1, scale = 1, x = 0, y = 0;

    bool fit(const Input& in, double start, double end, int bx, int by, int bw, int bh)
    {
        double lat[2] = {1e9, -1e9}, lon[2] = {1e9, -1e9};
        for (int i = in.rowAt(start); i < in.rows() && in.t[i] <= end; i++)
            if (in.fix[i] && in.t[i] >= start) {
                const std::vector<double>& r = in.d->rows[i];
                lat[0] = std::min(lat[0], r[in.cLat]); lat[1] = std::max(lat[1], r[in.cLat]);
                lon[0] = std::min(lon[0], r[in.cLon]); lon[1] = std::max(lon[1], r[in.cLon]);
            }
        if (lat[0] > lat[1]) return false;
        k = cos((lat[0] + lat[1]) / 2 * M_PI / 180);
        double w = (lon[1] - lon[0]) * k, h = lat[1] - lat[0];
        scale = std::min(w > 0 ? bw / w : 1e12, h > 0 ? bh / h : 1e12);
        if (scale > 1e11) scale = 1;
        lat0 = lat[0];
        lon0 = lon[0];
        x = bx + (bw - w * scale) / 2;
        y = by + (bh + h * scale) / 2;
        return true;
    }
    double px(const Input& in, int i) const { return x + (in.d->rows[i][in.cLon] - lon0) * k * scale; }
    double py(const Input& in, int i) const { return y - (in.d->rows[i][in.cLat] - lat0) * scale; }
    void track(Image& img, const Input& in, double start, double end, int c, int width) const
    {
        int prev = -1;
        for (int i = in.rowAt(start); i < in.rows() && in.t[i] <= end; i++)
            if (in.fix[i] && in.t[i] >= start) {
                if (prev >= 0) img.line(px(in, prev), py(in, prev), px(in, i), py(in, i), c, width);
                prev = i;
            }
    }
    void cursor(Image& img, const Input& in, double t, int c, int r) const
    {
        int i = in.rowAt(t);
        if (in.fix[i]) img.rect((int)px(in, i) - r, (int)py(in, i) - r, (int)px(in, i) + r + 1, (int)py(in, i) + r + 1, c);
    }
};

static std::mutex g_renderLock;
static int g_kind = 0;                   // what overlayGetBitmap draws: 0 nothing, 1 the video overlay layout, 2 the live map
static int g_width = 1, g_height = 1;
static int g_style = 1, g_mapMode = 1, g_speedMode = 1;
static int g_nextObj = 1;
static jlong g_mapObj = -1;
static double g_mapCursor = -1;          // session time of the live map's car, from rrdvUpdateMapTelemetry
static std::map<int, int> g_summaries;   // summary map display objects: id to lap

static struct Graph {
    bool valid = false, gplot = false, dist = false;
    int w = 1, h = 1, fieldA[2] = {-1, -1}, lapA = 0, slotB = 0, fieldB[2] = {-1, -1}, lapB = 0;
    double maxTime = 0, lo[2] = {0, 0}, hi[2] = {0, 0};
} g_graph;

static Image overlayImage(double t)
{
    std::shared_ptr<Input> in = rrdvInput(0);
    int w = g_width, h = g_height;
    Frame f;
    if (g_kind == 2) {
        Image img(w, h, 0xff101820);
        if (in && in->rows() && f.fit(*in, 0, in->length(), 8, 8, w - 16, h - 16)) {
            f.track(img, *in, 0, in->length(), 0xffffffff, 2);
            if (g_mapCursor >= 0) f.cursor(img, *in, g_mapCursor, 0xffff3030, 4);
        }
        return img;
    }
    Image img(w, h, 0);
    if (!in || !in->rows() || g_style == 0) return img;
    t += in->d->videoStart;                           // callers pass the video's time
    int bar = std::max(h / 8, 4);
    img.rect(0, h - bar, w, h, 0x80000000);
    double top = *std::max_element(in->speed.begin(), in->speed.end());
    if (g_speedMode != 0 && top > 0)
        img.rect(bar / 4, h - bar * 3 / 4, bar / 4 + (int)((w - bar / 2) * in->at(in->speed, t) / top), h - bar / 4, 0xffffffff);
    int s = h / 3;
    if (g_mapMode != 0 && s > 16) {
        img.rect(w - s - 8, 8, w - 8, s + 8, 0x80000000);
        if (f.fit(*in, 0, in->length(), w - s - 4, 12, s - 8, s - 8)) {
            f.track(img, *in, 0, in->length(), 0xffffffff, 2);
            f.cursor(img, *in, t, 0xffff3030, 3);
        }
    }
    return img;
}

// The value range of a field over a lap of each slot
static void fieldRange(const Input* a, int lapA, int fieldA, const Input* b, int lapB, int fieldB, double& lo, double& hi)
{
    lo = 1e300;
    hi = -1e300;
    for (int k = 0; k < 2; k++) {
        const Input* in = k ? b : a;
        int field = k ? fieldB : fieldA;
        double start, end;
        if (!in || field < 0) continue;
        in->range(k ? lapB : lapA, start, end);
        for (int i = in->rowAt(start); i < in->rows() && in->t[i] <= end; i++) {
            double v = in->field(field, in->t[i]);
            lo = std::min(lo, v);
            hi = std::max(hi, v);
        }
    }
}

// The x of a session time on the graph: time or distance into the lap over the graph's width
static double graphX(const Input& in, int lap, double t, double xMax)
{
    double start = in.lapStart(lap);
    double x = g_graph.dist ? in.at(in.dist, t) - in.at(in.dist, start) : t - start;
    return xMax > 0 ? x / xMax * (g_graph.w - 1) : 0;
}

static void plot(Image& img, const Input& in, int lap, int field, double lo, double hi, double xMax, int c)
{
    double start, end, px = 0, py = 0;
    in.range(lap, start, end);
    for (int i = in.rowAt(start), n = 0; i < in.rows() && in.t[i] <= end; i++) {
        if (in.t[i] < start) continue;
        double x = graphX(in, lap, in.t[i], xMax);
        double y = (img.h - 1) * (hi > lo ? 1 - (in.field(field, in.t[i]) - lo) / (hi - lo) : 0.5);
        if (n++) img.line(px, py, x, y, c, 2);
        px = x;
        py = y;
    }
}

static Image graphImage(double timeA, double timeB)
{
    const Graph& g = g_graph;
    Image img(g.w, g.h, 0xff202428);
    std::shared_ptr<Input> a = rrdvInput(0), b = rrdvInput(g.slotB);
    if (!g.valid || !a) return img;
    bool compare = b && (g.slotB != 0 || g.lapB != g.lapA);
    if (g.gplot) {
        // Lateral G across (left to the left), longitudinal G down (braking to the bottom), 1.5 G to the edges
        auto x = [&](const Input& in, int i) { return g.w / 2.0 - in.gy[i] / 1.5 * g.w / 2; };
        auto y = [&](const Input& in, int i) { return g.h / 2.0 + in.gx[i] / 1.5 * g.h / 2; };
        img.rect(0, g.h / 2, g.w, g.h / 2 + 1, 0xff505860);
        img.rect(g.w / 2, 0, g.w / 2 + 1, g.h, 0xff505860);
        for (int k = compare ? 1 : 0; k >= 0; k--) {
            const Input& in = k ? *b : *a;
            double start, end, t = k ? timeB : timeA;
            in.range(k ? g.lapB : g.lapA, start, end);
            for (int i = in.rowAt(start); i < in.rows() && in.t[i] <= end; i++)
                if (in.t[i] >= start) img.rect((int)x(in, i), (int)y(in, i), (int)x(in, i) + 2, (int)y(in, i) + 2, k ? 0xffff9020 : 0xff30a0ff);
            int i = in.rowAt(t);
            img.rect((int)x(in, i) - 4, (int)y(in, i) - 4, (int)x(in, i) + 5, (int)y(in, i) + 5, k ? 0xffffd0a0 : 0xffffffff);
        }
        return img;
    }
    double xMax = g.maxTime;
    if (g.dist) {
        double start, end;
        a->range(g.lapA, start, end);
        xMax = a->at(a->dist, end) - a->at(a->dist, start);
        if (compare) {
            b->range(g.lapB, start, end);
            xMax = std::max(xMax, b->at(b->dist, end) - b->at(b->dist, start));
        }
    }
    for (int k = 0; k < 2; k++) {
        if (compare && g.fieldB[k] >= 0) plot(img, *b, g.lapB, g.fieldB[k], g.lo[k], g.hi[k], xMax, k ? 0xffc08030 : 0xffff9020);
        if (g.fieldA[k] >= 0) plot(img, *a, g.lapA, g.fieldA[k], g.lo[k], g.hi[k], xMax, k ? 0xff30e0a0 : 0xff30a0ff);
    }
    if (compare) img.line(graphX(*b, g.lapB, timeB, xMax), 0, graphX(*b, g.lapB, timeB, xMax), g.h, 0xffff9020, 1);
    img.line(graphX(*a, g.lapA, timeA, xMax), 0, graphX(*a, g.lapA, timeA, xMax), g.h, 0xffffffff, 1);
    return img;
}

extern "C" {

// The video overlay: the options first, then the size
JNIEXPORT void JNICALL Java_core_RRDV_layoutSetOptions(JNIEnv* env, jclass, jobject options, jobject features)
{
    std::lock_guard<std::mutex> lock(g_renderLock);
    jclass cls = env->GetObjectClass(options);
    g_style = env->GetIntField(options, env->GetFieldID(cls, "style", "I"));
    g_mapMode = env->GetIntField(options, env->GetFieldID(cls, "mapMode", "I"));
    g_speedMode = env->GetIntField(options, env->GetFieldID(cls, "speedMode", "I"));
    if (features && !env->GetBooleanField(features, env->GetFieldID(env->GetObjectClass(features), "hasGps", "Z")))
        g_mapMode = 0;
}

JNIEXPORT jboolean JNICALL Java_core_RRDV_layoutCreate(JNIEnv*, jclass, jint width, jint height)
{
    std::lock_guard<std::mutex> lock(g_renderLock);
    g_kind = 1;
    g_width = width;
    g_height = height;
    return true;
}

// The live map of slot 0, drawn by overlayGetBitmap
JNIEXPORT jboolean JNICALL Java_core_RRDV_mapCreate(JNIEnv*, jclass, jint width, jint height, jboolean, jboolean)
{
    std::lock_guard<std::mutex> lock(g_renderLock);
    g_kind = 2;
    g_width = width;
    g_height = height;
    g_mapObj = g_nextObj++;
    g_mapCursor = -1;
    return true;
}

JNIEXPORT jlong JNICALL Java_core_RRDV_mapGetDispObj(JNIEnv*, jclass)
{
    std::lock_guard<std::mutex> lock(g_renderLock);
    return g_mapObj;
}

// The live map's car goes to the newest sample of slot 0
JNIEXPORT void JNICALL Java_core_DataHub_rrdvUpdateMapTelemetry(JNIEnv*, jobject, jlong obj)
{
    std::shared_ptr<Input> in = rrdvInput(0);
    std::lock_guard<std::mutex> lock(g_renderLock);
    if (obj == g_mapObj && in) g_mapCursor = in->length();
}

JNIEXPORT jintArray JNICALL Java_core_RRDV_overlayGetBitmap(JNIEnv* env, jclass, jdouble t, jboolean)
{
    std::lock_guard<std::mutex> lock(g_renderLock);
    return g_kind ? overlayImage(t).java(env) : nullptr;
}

JNIEXPORT void JNICALL Java_core_RRDV_overlayRelease(JNIEnv*, jclass)
{
    std::lock_guard<std::mutex> lock(g_renderLock);
    g_kind = 0;
    g_mapObj = -1;
}

// Blends the overlay at time t into a frame of the layout's size (BT.601 colours, U and V from each 2x2 block's top left)
JNIEXPORT void JNICALL Java_core_RRDV_overlayCompositeIntoNV12(JNIEnv* env, jclass, jdouble t, jboolean, jbyteArray nv12, jboolean)
{
    std::lock_guard<std::mutex> lock(g_renderLock);
    if (g_kind != 1 || !nv12) return;
    Image img = overlayImage(t);
    int w = img.w, h = img.h;
    if (env->GetArrayLength(nv12) < w * h * 3 / 2) return;
    unsigned char* y = (unsigned char*)env->GetPrimitiveArrayCritical(nv12, nullptr);
    unsigned char* uv = y + w * h;
    auto mix = [](unsigned char& p, int v, int a) { p = (unsigned char)((v * a + p * (255 - a)) / 255); };
    for (int row = 0; row < h; row++)
        for (int col = 0; col < w; col++) {
            unsigned c = (unsigned)img.px[2 + row * w + col];
            int a = c >> 24, r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            if (a == 0) continue;
            mix(y[row * w + col], 16 + ((66 * r + 129 * g + 25 * b + 128) >> 8), a);
            if ((row | col) & 1) continue;
            mix(uv[row / 2 * w + col], 128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8), a);
            mix(uv[row / 2 * w + col + 1], 128 + ((112 * r - 94 * g - 18 * b + 128) >> 8), a);
        }
    env->ReleasePrimitiveArrayCritical(nv12, y, 0);
}

// Data fields of lap A (slot 0) and lap B (slotB) against time or distance; min > max asks for the data's range
JNIEXPORT jboolean JNICALL Java_core_RRDV_graphCreate(JNIEnv*, jclass, jint w, jint h, jboolean dist, jint fieldA1, jint fieldA2,
        jint lapA, jint slotB, jint fieldB1, jint fieldB2, jint lapB, jdouble maxTime, jdouble min1, jdouble max1, jdouble min2, jdouble max2)
{
    std::shared_ptr<Input> a = rrdvInput(0), b = rrdvInput(slotB);
    std::lock_guard<std::mutex> lock(g_renderLock);
    g_graph = Graph{a && a->rows() && (fieldA1 >= 0 || fieldA2 >= 0), false, (bool)dist, w, h, {fieldA1, fieldA2}, lapA, slotB,
                    {fieldB1, fieldB2}, lapB, maxTime, {min1, min2}, {max1, max2}};
    for (int k = 0; k < 2 && g_graph.valid; k++)
        if (g_graph.lo[k] > g_graph.hi[k])
            fieldRange(a.get(), lapA, g_graph.fieldA[k], b.get(), lapB, g_graph.fieldB[k], g_graph.lo[k], g_graph.hi[k]);
    return g_graph.valid;
}

// The G-force plot of lap A (slot 0) and lap B (slotB)
JNIEXPORT jboolean JNICALL Java_core_RRDV_graphCreateGPlot(JNIEnv*, jclass, jint w, jint h, jint lapA, jint slotB, jint lapB, jdouble maxTime)
{
    std::shared_ptr<Input> a = rrdvInput(0);
    std::lock_guard<std::mutex> lock(g_renderLock);
    g_graph = Graph{a && a->rows(), true, false, w, h, {-1, -1}, lapA, slotB, {-1, -1}, lapB, maxTime};
    return g_graph.valid;
}

// The graph with cursors at session times timeA (slot 0) and timeB (the comparison)
JNIEXPORT jintArray JNICALL Java_core_RRDV_graphGetBitmap(JNIEnv* env, jclass, jdouble timeA, jdouble timeB)
{
    std::lock_guard<std::mutex> lock(g_renderLock);
    return graphImage(timeA, timeB).java(env);
}

// A display object with the line of a lap of slot 0 (the whole session for a lap outside it); -1 without positions
JNIEXPORT jint JNICALL Java_core_RRDV_genAddSummaryMap(JNIEnv*, jclass, jint lap, jint)
{
    std::shared_ptr<Input> in = rrdvInput(0);
    std::lock_guard<std::mutex> lock(g_renderLock);
    if (!in || std::find(in->fix.begin(), in->fix.end(), true) == in->fix.end()) return -1;
    g_summaries[g_nextObj] = lap;
    return g_nextObj++;
}

JNIEXPORT jintArray JNICALL Java_core_RRDV_genRenderObjectBG2(JNIEnv* env, jclass, jint obj, jint w, jint h, jint bgRGB, jint lineRGB)
{
    std::shared_ptr<Input> in = rrdvInput(0);
    std::lock_guard<std::mutex> lock(g_renderLock);
    Image img(w, h, 0xff000000 | bgRGB);
    auto it = g_summaries.find(obj);
    double start, end;
    Frame f;
    if (in && it != g_summaries.end()) {
        in->range(it->second, start, end);
        if (f.fit(*in, start, end, w / 20, h / 20, w - w / 10, h - h / 10)) f.track(img, *in, start, end, 0xff000000 | lineRGB, std::max(2, w / 180));
    }
    return img.java(env);
}

JNIEXPORT void JNICALL Java_core_RRDV_dispObjRemove(JNIEnv*, jclass, jint obj, jboolean)
{
    std::lock_guard<std::mutex> lock(g_renderLock);
    g_summaries.erase(obj);
}

JNIEXPORT void JNICALL Java_core_RRDV_dispObjRemoveAll(JNIEnv*, jclass)
{
    std::lock_guard<std::mutex> lock(g_renderLock);
    g_summaries.clear();
    g_graph.valid = false;
}

// The map reads slot 0 at each drawing, so a new input needs nothing more
JNIEXPORT void JNICALL Java_core_RRDV_dispObjUpdateInput(JNIEnv*, jclass, jint)
{
}

// Drawing runs on the caller's thread: there are no render threads to start or stop
JNIEXPORT void JNICALL Java_core_RRDV_renderFrameStartThreads(JNIEnv*, jclass)
{
}

JNIEXPORT void JNICALL Java_core_RRDV_renderFrameEndThreads(JNIEnv*, jclass)
{
}

}
