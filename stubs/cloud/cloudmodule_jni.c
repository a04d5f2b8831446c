/*
 * Stand-in for the platform's native client SDK (libCloudModule-jni.so); this is not the real
 * library. JNI functions of com.sydarex.cloud.CloudModule on top of the vorx_client C API
 * (libVorxCloudModule.so). Callbacks go to the CloudModule$CallbackBridge given to CLOUD_Init;
 * events, kick-outs, link states, stream packets and session ends arrive on the client's reader
 * thread, which is attached to the JVM once when it starts and detached when it ends.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "vorx_client.h"

#define LOGOUT_WAIT_MS 2000

#ifdef __ANDROID__
typedef JNIEnv *attach_env_t;
#else
typedef void *attach_env_t;
#endif

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;  /* guards g_bridge and the ids */
static jobject g_bridge;                                      /* global ref */
static jmethodID m_createChannelObj, m_createEventObj, m_createRecordInfoObj, m_outputLog,
        m_sessionClose, m_reportEvent, m_kickOut, m_talkbackKickOut, m_linkState, m_streamReceive;
static vorx_client *g_client;
static pthread_once_t g_client_once = PTHREAD_ONCE_INIT;
static __thread int t_attached;                               /* reader thread attached by us */

/* ---------- strings: Java UTF-16 <-> UTF-8 (not JNI's modified UTF-8) ---------- */

static char *jstring_to_utf8(JNIEnv *env, jstring s)
{
    jsize n, i;
    jchar *u;
    char *out, *o;

    if (!s) return NULL;
    n = (*env)->GetStringLength(env, s);
    u = malloc(((size_t) n + 1) * sizeof(jchar));
    out = malloc((size_t) n * 3 + 1);
    if (!u || !out) {
        free(u);
        free(out);
        return NULL;
    }
    (*env)->GetStringRegion(env, s, 0, n, u);
    for (i = 0, o = out; i < n; i++) {
        unsigned long cp = u[i];
        if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (u[++i] - 0xDC00);
        } else if (cp >= 0xD800 && cp <= 0xDFFF) {
            cp = 0xFFFD;
        }
        if (cp < 0x80) {
            *o++ = (char) cp;
        } else if (cp < 0x800) {
            *o++ = (char) (0xC0 | (cp >> 6));
            *o++ = (char) (0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            *o++ = (char) (0xE0 | (cp >> 12));
            *o++ = (char) (0x80 | ((cp >> 6) & 0x3F));
            *o++ = (char) (0x80 | (cp & 0x3F));
        } else {   /* a surrogate pair (2 jchars) becomes 4 bytes: within the n*3 budget */
            *o++ = (char) (0xF0 | (cp >> 18));
            *o++ = (char) (0x80 | ((cp >> 12) & 0x3F));
            *o++ = (char) (0x80 | ((cp >> 6) & 0x3F));
            *o++ = (char) (0x80 | (cp & 0x3F));
        }
    }
    *o = 0;
    free(u);
    return out;
}

/* Decodes UTF-8 (invalid bytes become U+FFFD) into a new Java string. */
static jstring utf8_to_jstring(JNIEnv *env, const char *s)
{
    size_t len = strlen(s), i = 0, n = 0;
    jchar *u = malloc((len + 1) * sizeof(jchar));
    jstring js;

    if (!u) return NULL;
    while (i < len) {
        unsigned char b = (unsigned char) s[i];
        unsigned long cp;
        int extra, k;
        if (b < 0x80) { cp = b; extra = 0; }
        else if ((b & 0xE0) == 0xC0) { cp = b & 0x1F; extra = 1; }
        else if ((b & 0xF0) == 0xE0) { cp = b & 0x0F; extra = 2; }
        else if ((b & 0xF8) == 0xF0) { cp = b & 0x07; extra = 3; }
        else { u[n++] = 0xFFFD; i++; continue; }
        for (k = 1; k <= extra; k++) {
            unsigned char cb = (unsigned char) s[i + k];   /* the NUL ends a truncated sequence */
            if ((cb & 0xC0) != 0x80) break;
            cp = (cp << 6) | (cb & 0x3F);
        }
        if (k <= extra || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF)
            || (extra == 1 && cp < 0x80) || (extra == 2 && cp < 0x800) || (extra == 3 && cp < 0x10000)) {
            u[n++] = 0xFFFD;
            i += (size_t) k;
            continue;
        }
        i += (size_t) extra + 1;
        if (cp >= 0x10000) {   /* 4 bytes in, 2 jchars out */
            cp -= 0x10000;
            u[n++] = (jchar) (0xD800 + (cp >> 10));
            u[n++] = (jchar) (0xDC00 + (cp & 0x3FF));
        } else {
            u[n++] = (jchar) cp;
        }
    }
    js = (*env)->NewString(env, u, (jsize) n);
    free(u);
    return js;
}

/* ---------- JVM access ---------- */

/* The env of this thread; attaches it (and sets *attached) if it is a foreign native thread. */
static JNIEnv *get_env(int *attached)
{
    JNIEnv *env = NULL;
    *attached = 0;
    if (!g_vm) return NULL;
    if ((*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK) return env;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (attach_env_t *) &env, NULL) != JNI_OK) return NULL;
    *attached = 1;
    return env;
}

static void release_env(int attached)
{
    if (attached) (*g_vm)->DetachCurrentThread(g_vm);
}

/* A local ref to the bridge, or NULL before CLOUD_Init. */
static jobject bridge_ref(JNIEnv *env)
{
    jobject b = NULL;
    pthread_mutex_lock(&g_lock);
    if (g_bridge) b = (*env)->NewLocalRef(env, g_bridge);
    pthread_mutex_unlock(&g_lock);
    return b;
}

/* Reports and clears an exception thrown by a callback; returns 1 if there was one. */
static int check_exception(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* Begins a callback into Java: sets *env (attaching this thread if needed) and returns the bridge,
   or NULL with nothing held before CLOUD_Init. */
static jobject enter_java(JNIEnv **env, int *attached)
{
    jobject bridge;
    *env = get_env(attached);
    if (!*env) return NULL;
    bridge = bridge_ref(*env);
    if (!bridge) release_env(*attached);
    return bridge;
}

/* Ends a callback begun by enter_java: reports what Java threw, drops the bridge, detaches. */
static void leave_java(JNIEnv *env, jobject bridge, int attached)
{
    check_exception(env);
    (*env)->DeleteLocalRef(env, bridge);
    release_env(attached);
}

/* ---------- client callbacks ---------- */

static void cb_thread_start(void *user)
{
    JNIEnv *env;
    JavaVMAttachArgs args;
    (void) user;
    if (!g_vm) return;
    args.version = JNI_VERSION_1_6;
    args.name = (char *) "VorxCloudReader";
    args.group = NULL;
    /* daemon: an open connection never keeps the VM from exiting */
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (attach_env_t *) &env, &args) == JNI_OK) t_attached = 1;
}

static void cb_thread_exit(void *user)
{
    (void) user;
    if (t_attached) {
        (*g_vm)->DetachCurrentThread(g_vm);
        t_attached = 0;
    }
}

/* Calls the bridge's (int, String) void method m with n and the UTF-8 text s. */
static void call_int_string(jmethodID m, int n, const char *s)
{
    int attached;
    JNIEnv *env;
    jobject bridge = enter_java(&env, &attached);
    jstring js;
    if (!bridge) return;
    js = utf8_to_jstring(env, s);
    if (js) {
        (*env)->CallVoidMethod(env, bridge, m, (jint) n, js);
        (*env)->DeleteLocalRef(env, js);
    }
    leave_java(env, bridge, attached);
}

static void cb_log(void *user, int level, const char *text)
{
    (void) user;
    call_int_string(m_outputLog, level, text);
}

static void cb_link_state(void *user, int role, int online)
{
    int attached;
    JNIEnv *env;
    jobject bridge = enter_java(&env, &attached);
    (void) user;
    if (!bridge) return;
    (*env)->CallVoidMethod(env, bridge, m_linkState, (jint) role, online ? JNI_TRUE : JNI_FALSE);
    leave_java(env, bridge, attached);
}

static void cb_kickout(void *user, int type)
{
    int attached;
    JNIEnv *env;
    jobject bridge;
    (void) user;
    if (type != 0 && type != 1) {   /* KICK_OUT_TYPE has two constants */
        cb_log(NULL, VORX_LOG_WARN, "KICKOUT with an unknown type ignored");
        return;
    }
    bridge = enter_java(&env, &attached);
    if (!bridge) return;
    (*env)->CallVoidMethod(env, bridge, m_kickOut, (jint) type);
    leave_java(env, bridge, attached);
}

static void cb_event(void *user, const vorx_event *ev)
{
    int attached;
    JNIEnv *env;
    jobject bridge, chn = NULL, info = NULL;
    jstring dev = NULL, chname = NULL, name = NULL;
    (void) user;
    if (ev->role < 0 || ev->role > 1 || ev->type < 0 || ev->type > 5) {  /* EVENT_ROLE / EVENT_TYPE ordinals */
        cb_log(NULL, VORX_LOG_WARN, "EVENT with an unknown role or type ignored");
        return;
    }
    bridge = enter_java(&env, &attached);
    if (!bridge) return;
    dev = utf8_to_jstring(env, ev->dev_name);
    chname = utf8_to_jstring(env, ev->chn_name);
    name = utf8_to_jstring(env, ev->event_name);
    if (dev && chname && name) {
        chn = (*env)->CallObjectMethod(env, bridge, m_createChannelObj, (jint) ev->dev_id, (jint) ev->chn_id);
        if (!check_exception(env) && chn) {
            info = (*env)->CallObjectMethod(env, bridge, m_createEventObj, (jlong) ev->event_id,
                                            (jint) ev->role, (jint) ev->type, (jlong) ev->time,
                                            dev, chname, name);
            if (!check_exception(env) && info) {
                (*env)->CallVoidMethod(env, bridge, m_reportEvent, chn, info);
            }
        }
    }
    if (info) (*env)->DeleteLocalRef(env, info);
    if (chn) (*env)->DeleteLocalRef(env, chn);
    if (name) (*env)->DeleteLocalRef(env, name);
    if (chname) (*env)->DeleteLocalRef(env, chname);
    if (dev) (*env)->DeleteLocalRef(env, dev);
    leave_java(env, bridge, attached);
}

static void cb_stream(void *user, int play_id, const void *data, size_t len, int is_video, long long pts)
{
    int attached;
    JNIEnv *env;
    jobject bridge = enter_java(&env, &attached);
    jbyteArray arr;
    (void) user;
    if (!bridge) return;
    arr = (*env)->NewByteArray(env, (jsize) len);   /* data.length == size */
    if (arr) {
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
        (*env)->CallVoidMethod(env, bridge, m_streamReceive, (jint) play_id, arr, (jint) len,
                               is_video ? JNI_TRUE : JNI_FALSE, (jlong) pts);
        (*env)->DeleteLocalRef(env, arr);
    }
    leave_java(env, bridge, attached);
}

static void cb_session_closed(void *user, int play_id)
{
    int attached;
    JNIEnv *env;
    jobject bridge = enter_java(&env, &attached);
    (void) user;
    if (!bridge) return;
    (*env)->CallVoidMethod(env, bridge, m_sessionClose, (jint) play_id);
    leave_java(env, bridge, attached);
}

static void cb_talk_kickout(void *user, int play_id, const char *owner)
{
    (void) user;
    call_int_string(m_talkbackKickOut, play_id, owner);
}

static void create_client(void)
{
    vorx_callbacks cb;
    memset(&cb, 0, sizeof cb);
    cb.thread_start = cb_thread_start;
    cb.thread_exit = cb_thread_exit;
    cb.log = cb_log;
    cb.link_state = cb_link_state;
    cb.kickout = cb_kickout;
    cb.event = cb_event;
    cb.stream = cb_stream;
    cb.session_closed = cb_session_closed;
    cb.talk_kickout = cb_talk_kickout;
    g_client = vorx_client_new(&cb);
}

/* The process-wide client; it lives as long as the library. */
static vorx_client *client(void)
{
    pthread_once(&g_client_once, create_client);
    return g_client;
}

/* obj.name()I, or -1 (exception cleared) when obj is NULL or has no such method. */
static int int_getter(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls;
    jmethodID m;
    int v = -1;
    if (!obj) return -1;
    cls = (*env)->GetObjectClass(env, obj);
    m = (*env)->GetMethodID(env, cls, name, "()I");
    if (m) v = (*env)->CallIntMethod(env, obj, m);
    if (check_exception(env)) v = -1;
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

/* The SDK calls without a wait of their own wait this long for the platform's answer. */
#define REQUEST_WAIT_MS 5000

/* Code returned by the natives this stand-in does not implement: VORX_ERR_UNSUPPORTED while
   logged in, else VORX_ERR_NOT_CONNECTED. */
static jint unsupported(void)
{
    return vorx_client_is_logged_in(client()) ? VORX_ERR_UNSUPPORTED : VORX_ERR_NOT_CONNECTED;
}

/* ---------- JNI ---------- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_com_sydarex_cloud_CloudModule_##name

JNIFN(void, CLOUD_1Init)(JNIEnv *env, jobject thiz, jobject bridge)
{
    jclass cls;
    jobject gref, old;
    (void) thiz;
    if (!g_vm) (*env)->GetJavaVM(env, &g_vm);
    client();
    if (!bridge) return;
    cls = (*env)->GetObjectClass(env, bridge);
#define MID(var, name, sig) \
    if (!(var = (*env)->GetMethodID(env, cls, name, sig))) goto fail;  /* NoSuchMethodError pending */
    MID(m_createChannelObj, "createChannelObj", "(II)Lcom/sydarex/cloud/CloudStructs$TAR_CHANNEL;")
    MID(m_createEventObj, "createEventObj",
        "(JIIJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lcom/sydarex/cloud/CloudStructs$EVENT_INFO;")
    MID(m_createRecordInfoObj, "createRecordInfoObj",
        "(Ljava/lang/String;Ljava/lang/String;II)Lcom/sydarex/cloud/CloudStructs$RECORD_INFO;")
    MID(m_outputLog, "CLOUD_OUTPUT_LOG", "(ILjava/lang/String;)V")
    MID(m_sessionClose, "ClientCloudSessionCloseCallback", "(I)V")
    MID(m_reportEvent, "CloudReportEventCallback",
        "(Lcom/sydarex/cloud/CloudStructs$TAR_CHANNEL;Lcom/sydarex/cloud/CloudStructs$EVENT_INFO;)V")
    MID(m_kickOut, "CloudKickOut", "(I)V")
    MID(m_talkbackKickOut, "TalkbackCloudKickOut", "(ILjava/lang/String;)V")
    MID(m_linkState, "CloudLinkStateCallback", "(IZ)V")
    MID(m_streamReceive, "CloudStreamReceive", "(I[BIZJ)V")
#undef MID
    gref = (*env)->NewGlobalRef(env, bridge);
    pthread_mutex_lock(&g_lock);
    old = g_bridge;
    g_bridge = gref;
    pthread_mutex_unlock(&g_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
fail:
    (*env)->DeleteLocalRef(env, cls);
}

JNIFN(jint, CLOUD_1Startup)(JNIEnv *env, jobject thiz, jint flags, jstring config, jstring host, jint port)
{
    char *h;
    jint rc;
    (void) thiz;
    (void) flags;
    (void) config;
    if (!host) return VORX_ERR_PARAM;
    h = jstring_to_utf8(env, host);
    if (!h) return VORX_ERR_INTERNAL;
    rc = vorx_client_startup(client(), h, port);
    free(h);
    return rc;
}

JNIFN(void, CLOUD_1Destroy)(JNIEnv *env, jobject thiz, jint param)
{
    (void) env;
    (void) thiz;
    (void) param;
    vorx_client_destroy(client());
}

JNIFN(jstring, CLOUD_1GetVersion)(JNIEnv *env, jobject thiz)
{
    (void) thiz;
    return (*env)->NewStringUTF(env, vorx_version());
}

JNIFN(jstring, CLOUD_1ErrorDescription)(JNIEnv *env, jobject thiz, jint code)
{
    char buf[128];
    (void) thiz;
    snprintf(buf, sizeof buf, "%s (%d)", vorx_strerror(code), (int) code);
    return (*env)->NewStringUTF(env, buf);
}

JNIFN(jint, CLOUD_1ClientLogin)(JNIEnv *env, jobject thiz, jstring user, jstring md5, jstring deviceId,
                                jint timeoutMs)
{
    char *u, *p, *d;
    jint rc;
    (void) thiz;
    if (!user || !md5 || !deviceId) return VORX_ERR_PARAM;
    u = jstring_to_utf8(env, user);
    p = jstring_to_utf8(env, md5);
    d = jstring_to_utf8(env, deviceId);
    rc = (u && p && d) ? vorx_client_login(client(), u, p, d, timeoutMs) : VORX_ERR_INTERNAL;
    free(u);
    free(p);
    free(d);
    return rc;
}

JNIFN(void, CLOUD_1ClientLogout)(JNIEnv *env, jobject thiz, jint param)
{
    (void) env;
    (void) thiz;
    (void) param;
    vorx_client_logout(client(), LOGOUT_WAIT_MS);
}

/* ----- live sessions, PTZ, talkback ----- */

JNIFN(jint, CLOUD_1InviteSession)(JNIEnv *env, jobject thiz, jobject target, jobject par,
                                  jintArray playId, jint waitMs)
{
    int dev = int_getter(env, target, "getUnDID"), chn = int_getter(env, target, "getUnChannelID");
    int index = int_getter(env, par, "getEmStreamIndex"), type = int_getter(env, par, "getEmStreamType");
    jint id = 0;
    int rc;
    (void) thiz;
    if (!playId || (*env)->GetArrayLength(env, playId) < 1 || index < 0 || type < 0) return VORX_ERR_PARAM;
    rc = vorx_invite_session(client(), dev, chn, index, type, waitMs > 0 ? waitMs : REQUEST_WAIT_MS, &id);
    (*env)->SetIntArrayRegion(env, playId, 0, 1, &id);
    return rc;
}

/* ----- recordings: SEARCH, PLAY, JUMP, PAUSE, STOP (PROTOCOL.txt) ----- */

/* Payload "a\0b\0c" of obj's String getters names[0..n-1] (a missing one is ""); malloc'd, NULL on failure. */
static char *string_getters(JNIEnv *env, jobject obj, const char **names, int n, size_t *len)
{
    jclass cls;
    char *buf = NULL;
    size_t used = 0;
    int i;
    if (!obj) return NULL;
    cls = (*env)->GetObjectClass(env, obj);
    for (i = 0; i < n; i++) {
        jmethodID m = (*env)->GetMethodID(env, cls, names[i], "()Ljava/lang/String;");
        jstring js = m ? (*env)->CallObjectMethod(env, obj, m) : NULL;
        char *v = NULL, *nb;
        size_t vl;
        check_exception(env);
        if (js) {
            v = jstring_to_utf8(env, js);
            (*env)->DeleteLocalRef(env, js);
        }
        vl = v ? strlen(v) : 0;
        nb = realloc(buf, used + vl + 1);
        if (!nb) {
            free(v);
            free(buf);
            buf = NULL;
            break;
        }
        buf = nb;
        if (i > 0) buf[used++] = 0;
        memcpy(buf + used, v ? v : "", vl);
        used += vl;
        buf[used] = 0;
        free(v);
    }
    (*env)->DeleteLocalRef(env, cls);
    *len = used;
    return buf;
}

JNIFN(jint, CLOUD_1SearchRecordInfo)(JNIEnv *env, jobject thiz, jobject target, jobject datePar,
                                     jobjectArray out, jintArray count, jint waitMs)
{
    static const char *names[] = {"getStartTime", "getEndTime"};
    int dev = int_getter(env, target, "getUnDID"), chn = int_getter(env, target, "getUnChannelID");
    jint n = 0;
    size_t plen = 0, pos = 0;
    char args[64], *payload;
    vorx_reply r;
    int rc;
    (void) thiz;
    if (count && (*env)->GetArrayLength(env, count) > 0) (*env)->SetIntArrayRegion(env, count, 0, 1, &n);
    if (!out || !count || (*env)->GetArrayLength(env, count) < 1) return VORX_ERR_PARAM;
    payload = string_getters(env, datePar, names, 2, &plen);
    if (!payload) return VORX_ERR_PARAM;
    snprintf(args, sizeof args, "%d %d", dev, chn);
    memset(&r, 0, sizeof r);
    rc = vorx_client_request(client(), "SEARCH", args, payload, plen, waitMs > 0 ? waitMs : REQUEST_WAIT_MS, &r);
    free(payload);
    if (rc == VORX_OK) {
        jsize max = (*env)->GetArrayLength(env, out);
        long long want = r.nnum > 0 ? r.num[0] : 0;
        jobject bridge = bridge_ref(env);
        if (max > 1024) max = 1024;
        if (!bridge) want = 0;
        /* entries: start \0 end \0 type, one after the other */
        while (n < want && n < max && r.payload && pos < r.payload_len) {
            const char *f[3];
            jstring js, je;
            jobject info;
            int k;
            for (k = 0; k < 3; k++) {
                f[k] = pos < r.payload_len ? r.payload + pos : "";
                pos += strlen(f[k]) + 1;
            }
            js = utf8_to_jstring(env, f[0]);
            je = utf8_to_jstring(env, f[1]);
            info = js && je ? (*env)->CallObjectMethod(env, bridge, m_createRecordInfoObj, js, je,
                                                        (jint) atoi(f[2]), (jint) 0) : NULL;
            if (check_exception(env) || !info) {
                rc = VORX_ERR_INTERNAL;
                break;
            }
            (*env)->SetObjectArrayElement(env, out, n++, info);
            (*env)->DeleteLocalRef(env, info);
            (*env)->DeleteLocalRef(env, js);
            (*env)->DeleteLocalRef(env, je);
        }
        (*env)->SetIntArrayRegion(env, count, 0, 1, &n);
        if (bridge) (*env)->DeleteLocalRef(env, bridge);
    }
    vorx_reply_free(&r);
    return rc;
}

JNIFN(jint, CLOUD_1PlayRecord)(JNIEnv *env, jobject thiz, jobject target, jobject sessionPar,
                               jobject recordInfo, jintArray playId, jint waitMs)
{
    static const char *names[] = {"getStartTime", "getEndTime", "getPlayTime"};
    int dev = int_getter(env, target, "getUnDID"), chn = int_getter(env, target, "getUnChannelID");
    int type = int_getter(env, sessionPar, "getEmStreamType");
    size_t plen = 0;
    char args[64], *payload;
    vorx_reply r;
    jint id = 0;
    int rc;
    (void) thiz;
    if (!playId || (*env)->GetArrayLength(env, playId) < 1 || type < 0) return VORX_ERR_PARAM;
    (*env)->SetIntArrayRegion(env, playId, 0, 1, &id);
    payload = string_getters(env, recordInfo, names, 3, &plen);
    if (!payload) return VORX_ERR_PARAM;
    snprintf(args, sizeof args, "%d %d %d", dev, chn, type);
    memset(&r, 0, sizeof r);
    rc = vorx_client_request(client(), "PLAY", args, payload, plen, waitMs > 0 ? waitMs : REQUEST_WAIT_MS, &r);
    free(payload);
    if (rc == VORX_OK && (r.nnum < 1 || r.num[0] <= 0 || r.num[0] > INT_MAX)) rc = VORX_ERR_PROTOCOL;
    if (rc == VORX_OK) {
        id = (jint) r.num[0];
        (*env)->SetIntArrayRegion(env, playId, 0, 1, &id);
    }
    vorx_reply_free(&r);
    return rc;
}

JNIFN(jint, CLOUD_1RecordJump)(JNIEnv *env, jobject thiz, jint playId, jobject jumpInfo, jint waitMs)
{
    static const char *names[] = {"getFileStartTime", "getFileEndTime", "getPlayTime"};
    size_t plen = 0;
    char args[32], *payload;
    int rc;
    (void) thiz;
    payload = string_getters(env, jumpInfo, names, 3, &plen);
    if (!payload) return VORX_ERR_PARAM;
    snprintf(args, sizeof args, "%d", (int) playId);
    rc = vorx_client_request(client(), "JUMP", args, payload, plen, waitMs > 0 ? waitMs : REQUEST_WAIT_MS, NULL);
    free(payload);
    return rc;
}

JNIFN(jint, CLOUD_1RecordSpeed)(JNIEnv *env, jobject thiz, jint playId, jint speed, jint param, jint waitMs)
{
    (void) env; (void) thiz; (void) playId; (void) speed; (void) param; (void) waitMs;
    return unsupported();
}

JNIFN(jint, CLOUD_1RecordPause)(JNIEnv *env, jobject thiz, jint playId, jint pause, jint waitMs)
{
    char args[32];
    (void) env; (void) thiz;
    snprintf(args, sizeof args, "%d %d", (int) playId, pause ? 1 : 0);
    return vorx_client_request(client(), "PAUSE", args, NULL, 0, waitMs > 0 ? waitMs : REQUEST_WAIT_MS, NULL);
}

JNIFN(jint, CLOUD_1StopRecord)(JNIEnv *env, jobject thiz, jint playId)
{
    char args[32];
    (void) env; (void) thiz;
    snprintf(args, sizeof args, "%d", (int) playId);
    return vorx_client_request(client(), "STOP", args, NULL, 0, REQUEST_WAIT_MS, NULL);
}

JNIFN(jint, CLOUD_1CloseSession)(JNIEnv *env, jobject thiz, jint playId)
{
    (void) env; (void) thiz;
    return vorx_close_session(client(), playId, REQUEST_WAIT_MS);
}

JNIFN(jint, CLOUD_1ControlCamera)(JNIEnv *env, jobject thiz, jint playId, jint cmd, jint param)
{
    (void) env; (void) thiz;
    return vorx_control_camera(client(), playId, cmd, param, REQUEST_WAIT_MS);
}

JNIFN(jint, CLOUD_1StartTowWaySession)(JNIEnv *env, jobject thiz, jint playId, jobject info, jstring owner,
                                       jint waitMs)
{
    int type = int_getter(env, info, "getStreamTypeToInt"), state = int_getter(env, info, "getBuildTalkbackStateToInt");
    char *o;
    jint rc;
    (void) thiz;
    if (type < 0 || state < 0 || !owner) return VORX_ERR_PARAM;
    o = jstring_to_utf8(env, owner);
    if (!o) return VORX_ERR_INTERNAL;
    rc = vorx_talk_start(client(), playId, type, state, o, waitMs > 0 ? waitMs : REQUEST_WAIT_MS);
    free(o);
    return rc;
}

/* nWaitMs 0 (as the app passes it): sent without waiting for the answer. */
JNIFN(jint, CLOUD_1StopTowWaySession)(JNIEnv *env, jobject thiz, jint playId, jint waitMs)
{
    (void) env; (void) thiz;
    return vorx_talk_stop(client(), playId, waitMs > 0 ? waitMs : -1);
}

JNIFN(jint, CLOUD_1TALKBACK_1SEND)(JNIEnv *env, jobject thiz, jint playId, jbyteArray buffer, jint size)
{
    jbyte *b;
    jint rc;
    (void) thiz;
    if (!buffer || size < 0 || size > (*env)->GetArrayLength(env, buffer)) return VORX_ERR_PARAM;
    b = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (!b) return VORX_ERR_INTERNAL;
    rc = vorx_talk_send(client(), playId, b, (size_t) size);
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
    return rc;
}
