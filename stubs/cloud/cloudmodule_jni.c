/*
 * Stand-in for the platform's native client SDK (libCloudModule-jni.so); this is not the real
 * library. JNI functions of com.sydarex.cloud.CloudModule on top of the vorx_client C API
 * (libVorxCloudModule.so). Callbacks go to the CloudModule$CallbackBridge given to CLOUD_Init;
 * events, kick-outs and link states arrive on the client's reader thread, which is attached to
 * the JVM once when it starts and detached when it ends.
 */
#include <jni.h>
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

static void cb_log(void *user, int level, const char *text)
{
    int attached;
    JNIEnv *env = get_env(&attached);
    jobject bridge;
    jstring js;
    (void) user;
    if (!env) return;
    bridge = bridge_ref(env);
    if (bridge) {
        js = utf8_to_jstring(env, text);
        if (js) {
            (*env)->CallVoidMethod(env, bridge, m_outputLog, (jint) level, js);
            check_exception(env);
            (*env)->DeleteLocalRef(env, js);
        } else {
            check_exception(env);
        }
        (*env)->DeleteLocalRef(env, bridge);
    }
    release_env(attached);
}

static void cb_link_state(void *user, int role, int online)
{
    int attached;
    JNIEnv *env = get_env(&attached);
    jobject bridge;
    (void) user;
    if (!env) return;
    bridge = bridge_ref(env);
    if (bridge) {
        (*env)->CallVoidMethod(env, bridge, m_linkState, (jint) role, online ? JNI_TRUE : JNI_FALSE);
        check_exception(env);
        (*env)->DeleteLocalRef(env, bridge);
    }
    release_env(attached);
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
    env = get_env(&attached);
    if (!env) return;
    bridge = bridge_ref(env);
    if (bridge) {
        (*env)->CallVoidMethod(env, bridge, m_kickOut, (jint) type);
        check_exception(env);
        (*env)->DeleteLocalRef(env, bridge);
    }
    release_env(attached);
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
    env = get_env(&attached);
    if (!env) return;
    bridge = bridge_ref(env);
    if (!bridge) {
        release_env(attached);
        return;
    }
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
                check_exception(env);
            }
        }
    } else {
        check_exception(env);
    }
    if (info) (*env)->DeleteLocalRef(env, info);
    if (chn) (*env)->DeleteLocalRef(env, chn);
    if (name) (*env)->DeleteLocalRef(env, name);
    if (chname) (*env)->DeleteLocalRef(env, chname);
    if (dev) (*env)->DeleteLocalRef(env, dev);
    (*env)->DeleteLocalRef(env, bridge);
    release_env(attached);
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
    g_client = vorx_client_new(&cb);
}

/* The process-wide client; it lives as long as the library. */
static vorx_client *client(void)
{
    pthread_once(&g_client_once, create_client);
    return g_client;
}

/* Code returned by the natives that later issues implement. */
static jint not_yet(void)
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

/* ----- natives of later issues: present so everything links; they fail for now ----- */

JNIFN(jint, CLOUD_1InviteSession)(JNIEnv *env, jobject thiz, jobject target, jobject par,
                                  jintArray playId, jint waitMs)
{
    (void) env; (void) thiz; (void) target; (void) par; (void) playId; (void) waitMs;
    return not_yet();
}

JNIFN(jint, CLOUD_1SearchRecordInfo)(JNIEnv *env, jobject thiz, jobject target, jobject datePar,
                                     jobjectArray out, jintArray count, jint waitMs)
{
    jint zero = 0;
    (void) thiz; (void) target; (void) datePar; (void) out; (void) waitMs;
    if (count && (*env)->GetArrayLength(env, count) > 0) (*env)->SetIntArrayRegion(env, count, 0, 1, &zero);
    return not_yet();
}

JNIFN(jint, CLOUD_1PlayRecord)(JNIEnv *env, jobject thiz, jobject target, jobject sessionPar,
                               jobject recordInfo, jintArray playId, jint waitMs)
{
    (void) env; (void) thiz; (void) target; (void) sessionPar; (void) recordInfo; (void) playId; (void) waitMs;
    return not_yet();
}

JNIFN(jint, CLOUD_1RecordJump)(JNIEnv *env, jobject thiz, jint playId, jobject jumpInfo, jint waitMs)
{
    (void) env; (void) thiz; (void) playId; (void) jumpInfo; (void) waitMs;
    return not_yet();
}

JNIFN(jint, CLOUD_1RecordSpeed)(JNIEnv *env, jobject thiz, jint playId, jint speed, jint param, jint waitMs)
{
    (void) env; (void) thiz; (void) playId; (void) speed; (void) param; (void) waitMs;
    return not_yet();
}

JNIFN(jint, CLOUD_1RecordPause)(JNIEnv *env, jobject thiz, jint playId, jint pause, jint waitMs)
{
    (void) env; (void) thiz; (void) playId; (void) pause; (void) waitMs;
    return not_yet();
}

JNIFN(jint, CLOUD_1StopRecord)(JNIEnv *env, jobject thiz, jint playId)
{
    (void) env; (void) thiz; (void) playId;
    return not_yet();
}

JNIFN(jint, CLOUD_1CloseSession)(JNIEnv *env, jobject thiz, jint playId)
{
    (void) env; (void) thiz; (void) playId;
    return not_yet();
}

JNIFN(jint, CLOUD_1ControlCamera)(JNIEnv *env, jobject thiz, jint playId, jint cmd, jint param)
{
    (void) env; (void) thiz; (void) playId; (void) cmd; (void) param;
    return not_yet();
}

JNIFN(jint, CLOUD_1StartTowWaySession)(JNIEnv *env, jobject thiz, jint playId, jobject info, jstring owner,
                                       jint waitMs)
{
    (void) env; (void) thiz; (void) playId; (void) info; (void) owner; (void) waitMs;
    return not_yet();
}

JNIFN(jint, CLOUD_1StopTowWaySession)(JNIEnv *env, jobject thiz, jint playId, jint waitMs)
{
    (void) env; (void) thiz; (void) playId; (void) waitMs;
    return not_yet();
}

JNIFN(jint, CLOUD_1TALKBACK_1SEND)(JNIEnv *env, jobject thiz, jint playId, jbyteArray buffer, jint size)
{
    (void) env; (void) thiz; (void) playId; (void) buffer; (void) size;
    return not_yet();
}
