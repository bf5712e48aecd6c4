/*
 * Stand-in for the native encoder/streamer that com.rd.recorder.Recorder drives: only the natives
 * that Recorder calls. It parses the start command, writes a text header, one record per encoded
 * frame, the mix settings and an end line to the output file, or sends them over TCP for a
 * scheme://host:port/... URL. It does no real video or audio encoding. Errors are engine-style:
 * -((__LINE__ << 16) | errorNo), errorNo as Recorder.findError's table names them.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define ERR(no) (-((__LINE__ << 16) | (no)))
#define ERR_OPEN 2
#define ERR_SEND 3
#define ERR_VIDEO_ENCODE 8
#define ERR_PARAM 14

static int videoParams[5], audioParams[5], debug, encodeOption, videoOption, faceFront, rotation;
static int mixEnabled;
static double mixFactor;

static FILE *file;
static int sock = -1;
static int frames, paused, havePrev, previewSize;
static long long prevTs, recordedNs;

static int emit(const char *text) {
    size_t len = strlen(text);
    if (file) {
        return fwrite(text, 1, len, file) == len && fflush(file) == 0 ? 0 : ERR(ERR_SEND);
    }
    while (len > 0) {
        ssize_t n = send(sock, text, len, MSG_NOSIGNAL);
        if (n <= 0) {
            return ERR(ERR_SEND);
        }
        text += n;
        len -= n;
    }
    return 0;
}

static void closeOutput(void) {
    if (file) {
        fclose(file);
        file = NULL;
    }
    if (sock >= 0) {
        close(sock);
        sock = -1;
    }
}

/* connects to host:port of scheme://host:port/... */
static int openUrl(const char *url) {
    char host[256], port[16] = "";
    const char *h = strstr(url, "://") + 3;
    size_t len = strcspn(h, ":/");
    if (len == 0 || len >= sizeof(host) || h[len] != ':') {
        return ERR(ERR_PARAM);
    }
    memcpy(host, h, len);
    host[len] = 0;
    snprintf(port, sizeof(port), "%.*s", (int) strcspn(h + len + 1, "/"), h + len + 1);
    struct addrinfo hints = {0}, *res;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) {
        return ERR(ERR_OPEN);
    }
    sock = socket(res->ai_family, res->ai_socktype, res->ai_protocol);
    int ok = sock >= 0 && connect(sock, res->ai_addr, res->ai_addrlen) == 0;
    freeaddrinfo(res);
    if (!ok) {
        closeOutput();
        return ERR(ERR_OPEN);
    }
    return 0;
}

static long long nowNs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static int recordedMs(void) {
    return (int) (recordedNs / 1000000);
}

/* what: 2 audio, 3 video, 5 rotation, 6 front camera, 7 debug, 8 release, 9 encode option, 10 video option */
JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_initialize(JNIEnv *env, jobject thiz, jint what, jintArray params) {
    int values[5] = {0};
    jsize count = params ? (*env)->GetArrayLength(env, params) : 0;
    if (count > 0) {
        (*env)->GetIntArrayRegion(env, params, 0, count < 5 ? count : 5, values);
    }
    switch (what) {
        case 2:
            if (count < 5 || values[1] <= 0 || values[2] <= 0 || values[3] <= 0 || values[4] < 1 || values[4] > 2) {
                return ERR(ERR_PARAM);
            }
            memcpy(audioParams, values, sizeof(values));
            return 0;
        case 3:
            if (count < 5 || values[0] <= 0 || values[1] <= 0 || values[2] <= 0 || values[3] <= 0) {
                return ERR(ERR_PARAM);
            }
            memcpy(videoParams, values, sizeof(values));
            return 0;
        case 5: rotation = values[0]; return 0;
        case 6: faceFront = values[0]; return 0;
        case 7: debug = values[0]; return 0;
        case 8: closeOutput(); return 0;
        case 9: encodeOption = values[0]; return 0;
        case 10: videoOption = values[0]; return 0;
        default: return ERR(ERR_PARAM);
    }
}

JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_enableMixAudio(JNIEnv *env, jobject thiz, jboolean enable) {
    mixEnabled = enable;
}

JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_setMixAudioFactor(JNIEnv *env, jobject thiz, jdouble factor) {
    mixFactor = factor;
}

/* config: id|url|out|0|audio|speed (local) or id|url|out|bufferTime (live) */
JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_startStreamTransmission(JNIEnv *env, jobject thiz, jstring config, jint format,
        jlong sharedContext, jlong updateTexture, jint method, jobject audioPlayer, jboolean fastMode) {
    if (file || sock >= 0 || config == NULL) {
        return ERR(ERR_PARAM);
    }
    const char *chars = (*env)->GetStringUTFChars(env, config, NULL);
    char *cmd = strdup(chars), *field[6] = {0}, *p = cmd;
    (*env)->ReleaseStringUTFChars(env, config, chars);
    int n = 0;
    while (n < 6) {
        field[n++] = p;
        p = strchr(p, '|');
        if (!p) break;
        *p++ = 0;
    }
    int ret = 0;
    if (n != 4 && n != 6) {
        ret = ERR(ERR_PARAM);
    } else if (strstr(field[2], "://")) {
        ret = openUrl(field[2]);
    } else if (!(file = fopen(field[2], "w"))) {
        ret = ERR(ERR_OPEN);
    }
    if (ret == 0) {
        char header[1024];
        snprintf(header, sizeof(header), "RDREC id=%s %s=%s video=%dx%d@%d bitrate=%d keyframe=%d audio=%d/%d/%d/%d/%d "
                 "format=%d method=%d option=%d/%d front=%d rotation=%d fast=%d %s=%s\n",
                 field[0], n == 6 ? "local" : "live", field[2], videoParams[0], videoParams[1], videoParams[2], videoParams[3],
                 videoParams[4], audioParams[0], audioParams[1], audioParams[2], audioParams[3], audioParams[4], format, method,
                 encodeOption, videoOption, faceFront, rotation, fastMode, n == 6 ? "speed" : "buffer", field[n - 1]);
        ret = emit(header);
        frames = paused = havePrev = 0;
        recordedNs = 0;
        if (ret != 0) {
            closeOutput();
        }
    }
    free(cmd);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_pauseStreamTransmission(JNIEnv *env, jobject thiz, jobject audioPlayer) {
    paused = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_continueStreamTransmission(JNIEnv *env, jobject thiz, jobject audioPlayer) {
    paused = 0;
    havePrev = 0; /* the pause is not recorded time */
    return 0;
}

/* 1 when no frame was encoded, else 0 */
JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_stopStreamTransmission(JNIEnv *env, jobject thiz, jobject audioPlayer, jboolean fastMode) {
    if (!file && sock < 0) {
        return ERR(ERR_PARAM);
    }
    char tail[128];
    snprintf(tail, sizeof(tail), "mix=%d factor=%.2f\nend frames=%d time=%d\n", mixEnabled, mixFactor, frames, recordedMs());
    emit(tail);
    closeOutput();
    return frames == 0 ? 1 : 0;
}

static int encodeFrame(long long ts, int width, int height) {
    if (!file && sock < 0) {
        return ERR(ERR_PARAM);
    }
    if (width <= 0 || height <= 0) {
        return ERR(ERR_VIDEO_ENCODE);
    }
    if (paused) {
        return 1;
    }
    if (havePrev) {
        recordedNs += ts - prevTs;
    }
    prevTs = ts;
    havePrev = 1;
    char record[128];
    snprintf(record, sizeof(record), "frame %d %dx%d time=%d\n", ++frames, width, height, recordedMs());
    int ret = emit(record);
    return ret != 0 ? ret : 1;
}

JNIEXPORT void JNICALL Java_com_rd_recorder_Recorder_setCameraPreviewData(JNIEnv *env, jobject thiz, jbyteArray data) {
    previewSize = data ? (*env)->GetArrayLength(env, data) : 0;
}

/* an NV21 camera frame of the configured video size */
JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_videoEncodeAndTransmit(JNIEnv *env, jobject thiz) {
    int ok = previewSize == videoParams[0] * videoParams[1] * 3 / 2;
    return encodeFrame(nowNs(), ok ? videoParams[0] : 0, ok ? videoParams[1] : 0);
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_videoTextureEncodeAndTransmit(JNIEnv *env, jobject thiz, jboolean front,
        jint texture, jlong disp, jfloatArray mtx, jintArray dim) {
    int size[2] = {0, 0};
    if (dim && (*env)->GetArrayLength(env, dim) >= 2) {
        (*env)->GetIntArrayRegion(env, dim, 0, 2, size);
    }
    return encodeFrame(disp, size[0], size[1]);
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_getRecordUploadedTime(JNIEnv *env, jobject thiz) {
    return recordedMs();
}

JNIEXPORT jint JNICALL Java_com_rd_recorder_Recorder_getRecordFps(JNIEnv *env, jobject thiz) {
    return recordedNs > 0 ? (int) ((frames - 1) * 1000000000LL / recordedNs) : 0;
}
