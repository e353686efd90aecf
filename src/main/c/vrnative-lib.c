/*
 * vrnative-lib: the native half of com.telveza.vrhouse.capture.ImageProcessor.
 *
 * Bitmaps are reached through their Java methods (getWidth, getHeight, getPixels, setPixels,
 * Bitmap.createBitmap), so pixels are ARGB ints. Panoramas are equirectangular: longitude -180°
 * at the left edge, 0° (front) in the middle, +90° (right) at three quarters; latitude +90° (up)
 * at the top. World axes: x right, y up, z front.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define PI 3.14159265358979323846
/* A fisheye circle spans a half sphere (equidistant lens): its rim lies 90° off the axis. */
#define FISHEYE_HALF_FOV (PI / 2)
#define THUMB_SIZE 256

typedef struct {
    int w, h;
    jint *px;
} image;

/* The native canvas of createNativeImage: colour sums and weights per pixel. */
static struct {
    int w, h;
    float *sum;
    float *weight;
} canvas;

static int read_image(JNIEnv *env, jobject bitmap, image *img) {
    img->px = NULL;
    if (bitmap == NULL) return 0;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    img->w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    img->h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env) || img->w <= 0 || img->h <= 0) return 0;
    jintArray arr = (*env)->NewIntArray(env, img->w * img->h);
    if (arr == NULL) return 0;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           arr, 0, img->w, 0, 0, img->w, img->h);
    if ((*env)->ExceptionCheck(env)) return 0;
    img->px = malloc(sizeof(jint) * img->w * img->h);
    (*env)->GetIntArrayRegion(env, arr, 0, img->w * img->h, img->px);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
    return 1;
}

static void write_pixels(JNIEnv *env, jobject bitmap, const jint *px, int w, int h) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                           arr, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
}

static jobject new_bitmap(JNIEnv *env, const jint *px, int w, int h) {
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, configClass,
            (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass,
            (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
                                      "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
            w, h, argb);
    if (bitmap != NULL) write_pixels(env, bitmap, px, w, h);
    (*env)->DeleteLocalRef(env, argb);
    (*env)->DeleteLocalRef(env, configClass);
    (*env)->DeleteLocalRef(env, bitmapClass);
    return bitmap;
}

/* Bilinear sample at (x, y) in pixel centres; wrap repeats columns (a panorama's seam). */
static void sample(const image *img, double x, double y, int wrap, float rgb[3]) {
    x -= 0.5;
    y -= 0.5;
    int x0 = (int) floor(x), y0 = (int) floor(y);
    double fx = x - x0, fy = y - y0;
    int xs[2] = {x0, x0 + 1}, ys[2] = {y0, y0 + 1};
    for (int i = 0; i < 2; i++) {
        if (wrap) xs[i] = ((xs[i] % img->w) + img->w) % img->w;
        else xs[i] = xs[i] < 0 ? 0 : xs[i] >= img->w ? img->w - 1 : xs[i];
        ys[i] = ys[i] < 0 ? 0 : ys[i] >= img->h ? img->h - 1 : ys[i];
    }
    for (int c = 0; c < 3; c++) {
        int shift = 16 - 8 * c;
        double v = 0;
        for (int j = 0; j < 2; j++)
            for (int i = 0; i < 2; i++)
                v += ((img->px[ys[j] * img->w + xs[i]] >> shift) & 0xff)
                     * (i ? fx : 1 - fx) * (j ? fy : 1 - fy);
        rgb[c] = (float) v;
    }
}

static jint pack(const float rgb[3]) {
    jint p = (jint) 0xff000000;
    for (int c = 0; c < 3; c++) {
        int v = (int) (rgb[c] + 0.5f);
        p |= (v < 0 ? 0 : v > 255 ? 255 : v) << (16 - 8 * c);
    }
    return p;
}

/* The panorama's colour seen in direction (x, y, z). */
static void sample_direction(const image *pano, double x, double y, double z, float rgb[3]) {
    double lon = atan2(x, z), lat = atan2(y, sqrt(x * x + z * z));
    sample(pano, (lon + PI) / (2 * PI) * pano->w, (PI / 2 - lat) / PI * pano->h, 1, rgb);
}

/* The six cube faces, as the viewer looks from inside: u and d join f along their lower and
 * upper edges. a runs right and b down across the face, both from -1 to 1. */
static const char *FACES[] = {"_u", "_d", "_l", "_r", "_f", "_b"};

static void face_direction(int face, double a, double b, double d[3]) {
    switch (face) {
        case 0: d[0] = a; d[1] = 1; d[2] = b; break;
        case 1: d[0] = a; d[1] = -1; d[2] = -b; break;
        case 2: d[0] = -1; d[1] = -b; d[2] = a; break;
        case 3: d[0] = 1; d[1] = -b; d[2] = -a; break;
        case 4: d[0] = a; d[1] = -b; d[2] = 1; break;
        default: d[0] = -a; d[1] = -b; d[2] = -1; break;
    }
}

static jint *render_face(const image *pano, int face, int n) {
    jint *out = malloc(sizeof(jint) * n * n);
    float rgb[3];
    double d[3];
    for (int j = 0; j < n; j++)
        for (int i = 0; i < n; i++) {
            face_direction(face, 2.0 * (i + 0.5) / n - 1, 2.0 * (j + 0.5) / n - 1, d);
            sample_direction(pano, d[0], d[1], d[2], rgb);
            out[j * n + i] = pack(rgb);
        }
    return out;
}

/* The thumbnail: the front face, THUMB_SIZE square. */
static jobject thumbnail(JNIEnv *env, const image *pano) {
    jint *px = render_face(pano, 4, THUMB_SIZE);
    jobject bitmap = new_bitmap(env, px, THUMB_SIZE, THUMB_SIZE);
    free(px);
    return bitmap;
}

/* The canvas resolved into ARGB pixels; uncovered pixels are black. */
static jint *canvas_pixels(void) {
    jint *px = malloc(sizeof(jint) * canvas.w * canvas.h);
    for (long i = 0; i < (long) canvas.w * canvas.h; i++) {
        float rgb[3] = {0, 0, 0};
        if (canvas.weight[i] > 0)
            for (int c = 0; c < 3; c++) rgb[c] = canvas.sum[i * 3 + c] / canvas.weight[i];
        px[i] = pack(rgb);
    }
    return px;
}

JNIEXPORT jboolean JNICALL
Java_com_telveza_vrhouse_capture_ImageProcessor_generatePanoramaTileImagesNative(
        JNIEnv *env, jobject self, jobject bitmap, jobject listener) {
    image pano = {0};
    if (listener == NULL || !read_image(env, bitmap, &pano)) {
        free(pano.px);
        return JNI_FALSE;
    }
    int n = pano.w / 4 > 0 ? pano.w / 4 : 1;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID onSliced = (*env)->GetMethodID(env, cls, "onSliced",
                                             "(Ljava/lang/String;Landroid/graphics/Bitmap;)V");
    jboolean ok = JNI_TRUE;
    for (int face = 0; face < 6 && ok; face++) {
        jint *px = render_face(&pano, face, n);
        jobject tile = new_bitmap(env, px, n, n);
        free(px);
        if (tile == NULL) {
            ok = JNI_FALSE;
            break;
        }
        jstring category = (*env)->NewStringUTF(env, FACES[face]);
        (*env)->CallVoidMethod(env, listener, onSliced, category, tile);
        ok = !(*env)->ExceptionCheck(env);
        (*env)->DeleteLocalRef(env, category);
        (*env)->DeleteLocalRef(env, tile);
    }
    free(pano.px);
    return ok;
}

JNIEXPORT jobject JNICALL
Java_com_telveza_vrhouse_capture_ImageProcessor_extractThumbnailFromPanoramaImageNormalSize(
        JNIEnv *env, jobject self, jobject bitmap) {
    image pano = {0};
    jobject result = NULL;
    if (read_image(env, bitmap, &pano)) result = thumbnail(env, &pano);
    free(pano.px);
    return result;
}

JNIEXPORT jobject JNICALL
Java_com_telveza_vrhouse_capture_ImageProcessor_extractThumbnailFromPanoramaImage(JNIEnv *env, jobject self) {
    if (canvas.sum == NULL) return NULL;
    image pano = {canvas.w, canvas.h, canvas_pixels()};
    jobject result = thumbnail(env, &pano);
    free(pano.px);
    return result;
}

JNIEXPORT void JNICALL
Java_com_telveza_vrhouse_capture_ImageProcessor_releaseNativeImage(JNIEnv *env, jobject self) {
    free(canvas.sum);
    free(canvas.weight);
    canvas.sum = canvas.weight = NULL;
    canvas.w = canvas.h = 0;
}

JNIEXPORT void JNICALL
Java_com_telveza_vrhouse_capture_ImageProcessor_createNativeImage(JNIEnv *env, jobject self, jint w, jint h) {
    Java_com_telveza_vrhouse_capture_ImageProcessor_releaseNativeImage(env, self);
    canvas.w = w;
    canvas.h = h;
    canvas.sum = calloc((size_t) w * h * 3, sizeof(float));
    canvas.weight = calloc((size_t) w * h, sizeof(float));
}

/*
 * Projects fisheye shot number index onto the canvas. The circle has centre (x, y) and radius r
 * in the image's pixels. Shot i faces i * 90° to the right of the first, less yaw (the heading
 * error at capture: target minus actual); pitch tilts it up and roll turns it about its axis, all
 * in radians. Where shots overlap, each pixel is the mean weighted by nearness to each circle's
 * centre.
 */
JNIEXPORT void JNICALL
Java_com_telveza_vrhouse_capture_ImageProcessor_processImage(
        JNIEnv *env, jobject self, jobject bitmap, jint index, jint r, jint x, jint y,
        jfloat yaw, jfloat pitch, jfloat roll) {
    image img = {0};
    if (canvas.sum == NULL || r <= 0 || !read_image(env, bitmap, &img)) {
        free(img.px);
        return;
    }
    double h = index * PI / 2 - yaw;
    double ch = cos(h), sh = sin(h), cp = cos(pitch), sp = sin(pitch), cr = cos(roll), sr = sin(roll);
    /* Camera axes in world coordinates: heading about y, then pitch about x, then roll. */
    double fwd[3] = {sh * cp, sp, ch * cp};
    double right0[3] = {ch, 0, -sh};
    double up0[3] = {-sh * sp, cp, -ch * sp};
    double right[3], up[3];
    for (int k = 0; k < 3; k++) {
        right[k] = cr * right0[k] + sr * up0[k];
        up[k] = -sr * right0[k] + cr * up0[k];
    }
    for (int v = 0; v < canvas.h; v++) {
        double lat = PI / 2 - (v + 0.5) * PI / canvas.h;
        for (int u = 0; u < canvas.w; u++) {
            double lon = (u + 0.5) * 2 * PI / canvas.w - PI;
            double d[3] = {cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon)};
            double dr = d[0] * right[0] + d[1] * right[1] + d[2] * right[2];
            double du = d[0] * up[0] + d[1] * up[1] + d[2] * up[2];
            double df = d[0] * fwd[0] + d[1] * fwd[1] + d[2] * fwd[2];
            double s = sqrt(dr * dr + du * du);
            double theta = atan2(s, df);
            if (theta > FISHEYE_HALF_FOV) continue;
            double rho = r * theta / FISHEYE_HALF_FOV;
            double px = x + (s > 0 ? rho * dr / s : 0), py = y - (s > 0 ? rho * du / s : 0);
            if (px < 0 || py < 0 || px >= img.w || py >= img.h) continue;
            float rgb[3];
            sample(&img, px, py, 0, rgb);
            float wgt = (float) (FISHEYE_HALF_FOV - theta) + 1e-3f;
            long i = (long) v * canvas.w + u;
            for (int c = 0; c < 3; c++) canvas.sum[i * 3 + c] += rgb[c] * wgt;
            canvas.weight[i] += wgt;
        }
    }
    free(img.px);
}

/* Copies the canvas into the bitmap, scaled to its size. */
JNIEXPORT void JNICALL
Java_com_telveza_vrhouse_capture_ImageProcessor_getOutput(JNIEnv *env, jobject self, jobject bitmap) {
    image out = {0};
    if (canvas.sum == NULL || !read_image(env, bitmap, &out)) {
        free(out.px);
        return;
    }
    jint *px = canvas_pixels();
    for (int v = 0; v < out.h; v++)
        for (int u = 0; u < out.w; u++)
            out.px[v * out.w + u] = px[(long) (v * canvas.h / out.h) * canvas.w + u * canvas.w / out.w];
    free(px);
    write_pixels(env, bitmap, out.px, out.w, out.h);
    free(out.px);
}

/* Least-squares circle through the points (x², y² fit): 0 when the points do not fix one. */
static int fit_circle(const int *pts, int n, double *cx, double *cy, double *r) {
    double m[3][4] = {{0}};
    for (int i = 0; i < n; i++) {
        double x = pts[2 * i], y = pts[2 * i + 1], row[4] = {x, y, 1, -(x * x + y * y)};
        for (int a = 0; a < 3; a++)
            for (int b = 0; b < 4; b++) m[a][b] += row[a] * row[b];
    }
    for (int c = 0; c < 3; c++) {
        int p = c;
        for (int a = c + 1; a < 3; a++) if (fabs(m[a][c]) > fabs(m[p][c])) p = a;
        if (fabs(m[p][c]) < 1e-9) return 0;
        for (int b = 0; b < 4; b++) {
            double t = m[c][b]; m[c][b] = m[p][b]; m[p][b] = t;
        }
        for (int a = 0; a < 3; a++) {
            if (a == c) continue;
            double f = m[a][c] / m[c][c];
            for (int b = c; b < 4; b++) m[a][b] -= f * m[c][b];
        }
    }
    double D = m[0][3] / m[0][0], E = m[1][3] / m[1][1], F = m[2][3] / m[2][2];
    *cx = -D / 2;
    *cy = -E / 2;
    double rr = *cx * *cx + *cy * *cy - F;
    if (!(rr > 0)) return 0;
    *r = sqrt(rr);
    return 1;
}

/*
 * Finds the bright fisheye circle on its dark surround: an Otsu threshold on luminance splits
 * the two, the outermost bright pixel of each row and column not on the image's edge is a rim
 * point, and a circle is fitted to them (once more without the points far off the first fit).
 */
JNIEXPORT jboolean JNICALL
Java_com_telveza_vrhouse_capture_ImageProcessor_detectCircle(
        JNIEnv *env, jobject self, jobject bitmap, jobject params) {
    image img = {0};
    if (params == NULL || !read_image(env, bitmap, &img)) {
        free(img.px);
        return JNI_FALSE;
    }
    int w = img.w, h = img.h;
    unsigned char *lum = malloc((size_t) w * h);
    long hist[256] = {0};
    for (long i = 0; i < (long) w * h; i++) {
        jint p = img.px[i];
        lum[i] = (unsigned char) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        hist[lum[i]]++;
    }
    free(img.px);

    double total = (double) w * h, sumAll = 0, sumLow = 0, countLow = 0, best = -1;
    int threshold = 0;
    for (int t = 0; t < 256; t++) sumAll += (double) t * hist[t];
    for (int t = 0; t < 255; t++) {
        countLow += hist[t];
        sumLow += (double) t * hist[t];
        if (countLow == 0 || countLow == total) continue;
        double meanLow = sumLow / countLow, meanHigh = (sumAll - sumLow) / (total - countLow);
        double between = countLow * (total - countLow) * (meanHigh - meanLow) * (meanHigh - meanLow);
        if (between > best && meanHigh - meanLow >= 32) {
            best = between;
            threshold = t;
        }
    }

    int *pts = malloc(sizeof(int) * 2 * 2 * (w + h)), n = 0;
    if (best > 0) {
        for (int yy = 0; yy < h; yy++) {
            int first = -1, last = -1;
            for (int xx = 0; xx < w; xx++)
                if (lum[yy * w + xx] > threshold) {
                    if (first < 0) first = xx;
                    last = xx;
                }
            if (first > 0) { pts[2 * n] = first; pts[2 * n + 1] = yy; n++; }
            if (last >= 0 && last < w - 1) { pts[2 * n] = last; pts[2 * n + 1] = yy; n++; }
        }
        for (int xx = 0; xx < w; xx++) {
            int first = -1, last = -1;
            for (int yy = 0; yy < h; yy++)
                if (lum[yy * w + xx] > threshold) {
                    if (first < 0) first = yy;
                    last = yy;
                }
            if (first > 0) { pts[2 * n] = xx; pts[2 * n + 1] = first; n++; }
            if (last >= 0 && last < h - 1) { pts[2 * n] = xx; pts[2 * n + 1] = last; n++; }
        }
    }
    free(lum);

    double cx, cy, r;
    int found = n >= 8 && fit_circle(pts, n, &cx, &cy, &r);
    if (found) {
        int kept = 0;
        for (int i = 0; i < n; i++) {
            double dist = hypot(pts[2 * i] - cx, pts[2 * i + 1] - cy);
            if (fabs(dist - r) <= 2 + 0.05 * r) {
                pts[2 * kept] = pts[2 * i];
                pts[2 * kept + 1] = pts[2 * i + 1];
                kept++;
            }
        }
        found = kept >= 8 && fit_circle(pts, kept, &cx, &cy, &r);
    }
    free(pts);
    if (!found) return JNI_FALSE;

    jclass cls = (*env)->GetObjectClass(env, params);
    (*env)->SetIntField(env, params, (*env)->GetFieldID(env, cls, "centerX", "I"), (jint) lround(cx));
    (*env)->SetIntField(env, params, (*env)->GetFieldID(env, cls, "centerY", "I"), (jint) lround(cy));
    (*env)->SetIntField(env, params, (*env)->GetFieldID(env, cls, "radius", "I"), (jint) lround(r));
    return JNI_TRUE;
}
