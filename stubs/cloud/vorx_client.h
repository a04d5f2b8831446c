/*
 * Stand-in for the platform's native client SDK (libVorxCloudModule.so); this is not the real
 * library. It is a small C client for the SDK wire protocol of the platform stand-in
 * (stubs/platform/PROTOCOL.txt): one TCP connection per login, length-prefixed frames, requests
 * with sequence numbers answered by "RE <seq> <code> ...", and unsolicited platform messages
 * handed to callbacks on the client's own reader thread.
 */
#ifndef VORX_CLIENT_H
#define VORX_CLIENT_H

#include <stddef.h>

#ifdef __cplusplus
extern "C" {
#endif

/* Return codes: 0 = ok. The platform's own reply codes are passed through unchanged. */
#define VORX_OK                 0
#define VORX_ERR_TIMEOUT        260     /* 0x0104: no reply within the wait */
#define VORX_ERR_NO_RECORD      4101    /* 0x1005: record search found nothing */
#define VORX_ERR_CONNECT        0xA001  /* 40961: platform unreachable (resolve/connect failed or timed out) */
#define VORX_ERR_NOT_CONNECTED  0xA002  /* 40962: not logged in, or the connection was lost while waiting */
#define VORX_ERR_AUTH           0xA003  /* 40963: unknown user or wrong password (platform's code) */
#define VORX_ERR_PARAM          0xA004  /* 40964: invalid argument */
#define VORX_ERR_NOT_STARTED    0xA005  /* 40965: login without startup (or after destroy) */
#define VORX_ERR_PROTOCOL       0xA006  /* 40966: malformed message from the platform */
#define VORX_ERR_INTERNAL       0xA007  /* 40967: out of memory, thread creation failed */
#define VORX_ERR_UNSUPPORTED    0xA008  /* 40968: not implemented by this stand-in */
#define VORX_ERR_BUSY           0xA009  /* 40969: login already running, or a waiting call made on the reader thread */
#define VORX_ERR_TALK_BUSY      0xA010  /* 40976: another user is talking */
#define VORX_ERR_TALK_NOT_READY 0xA011  /* 40977: talkback channel not ready */
#define VORX_ERR_DEV_OFFLINE    0xA012  /* 40978: the camera is offline (platform's code) */
#define VORX_ERR_NO_CAMERA      0xA013  /* 40979: unknown camera, or the user lacks the right (platform's code) */
#define VORX_ERR_NO_SESSION     0xA014  /* 40980: no such session of this client (platform's code) */

/* Log levels passed to the log callback. */
#define VORX_LOG_DEBUG 0
#define VORX_LOG_INFO  1
#define VORX_LOG_WARN  2
#define VORX_LOG_ERROR 3

/* Link roles for the link-state callback (LINK_ROLE ordinals). */
#define VORX_LINK_CLIENT_TO_PLATFORM 0

#define VORX_MAX_ARGS 32

/* One received message: header fields and payload. Valid only during the callback. */
typedef struct vorx_msg {
    int argc;                        /* number of header fields; argv[0] is the verb */
    const char *argv[VORX_MAX_ARGS];
    const char *payload;             /* payload_len bytes, followed by an extra NUL */
    size_t payload_len;
} vorx_msg;

/* Splits the payload into NUL-separated strings: out[0..max-1], "" for the missing ones.
 * Returns how many strings the payload held (0 for an empty payload). */
int vorx_msg_strings(const vorx_msg *m, const char **out, int max);
/* Header field i as a number, or dflt if absent or not a number. */
long long vorx_msg_num(const vorx_msg *m, int i, long long dflt);

/* EVENT <devId> <chnId> <eventId> <role> <type> <epochSeconds>, payload devName\0chnName\0eventName */
typedef struct vorx_event {
    int dev_id;
    int chn_id;
    long long event_id;
    int role;                        /* EVENT_ROLE ordinal, passed through unchecked */
    int type;                        /* EVENT_TYPE ordinal, passed through unchecked */
    long long time;                  /* epoch seconds */
    const char *dev_name;            /* UTF-8, never NULL */
    const char *chn_name;
    const char *event_name;          /* plain or JSON, as sent */
} vorx_event;

/*
 * Callbacks; any may be NULL. Those marked "reader" run on the client's reader thread (one per
 * connection), never with a client lock held. A callback may call vorx_client_logout/destroy
 * (they then send without waiting and the reader ends after the callback returns), but any other
 * waiting call made on the reader thread fails with VORX_ERR_BUSY, since only the reader could
 * deliver its reply.
 */
typedef struct vorx_callbacks {
    void *user;
    void (*thread_start)(void *user);                             /* reader, first thing */
    void (*thread_exit)(void *user);                              /* reader, last callback */
    void (*log)(void *user, int level, const char *text);         /* any thread (caller or reader) */
    void (*link_state)(void *user, int link_role, int online);    /* reader: 1 after login ok, 0 on a drop without logout */
    void (*kickout)(void *user, int type);                        /* reader: KICKOUT <type> */
    void (*event)(void *user, const vorx_event *ev);              /* reader: EVENT ... */
    void (*message)(void *user, const vorx_msg *msg);             /* reader: any other unsolicited message */
    /* reader: STREAM <playId> <isVideo> <pts>, the media bytes of one packet */
    void (*stream)(void *user, int play_id, const void *data, size_t len, int is_video, long long pts);
    void (*session_closed)(void *user, int play_id);              /* reader: SESSION_CLOSED <playId> */
    void (*talk_kickout)(void *user, int play_id, const char *owner); /* reader: TALK_KICKOUT <playId>, new talker */
} vorx_callbacks;

/* A request's reply: RE <seq> <code> [numbers...] + payload. */
typedef struct vorx_reply {
    int code;
    int nnum;
    long long num[VORX_MAX_ARGS];
    char *payload;                   /* malloc'd copy followed by a NUL, or NULL; vorx_reply_free */
    size_t payload_len;
} vorx_reply;

typedef struct vorx_client vorx_client;

vorx_client *vorx_client_new(const vorx_callbacks *cb);
/* Destroys and frees; not from a callback. */
void vorx_client_free(vorx_client *c);

/* Stores the platform address for the next login. Callable again at any time. */
int vorx_client_startup(vorx_client *c, const char *host, int port);
/* Connects, sends LOGIN and waits up to timeout_ms (<= 0: 10000) in all for the reply.
 * Returns 0, the platform's code (40963), VORX_ERR_TIMEOUT, VORX_ERR_CONNECT, ... On failure the
 * connection is closed again. Any previous connection is dropped first. */
int vorx_client_login(vorx_client *c, const char *user, const char *md5hex, const char *device_id,
                      int timeout_ms);
/* Sends LOGOUT (waits up to timeout_ms for the reply) and closes the connection; no link-state
 * callback. Harmless without a connection (returns VORX_ERR_NOT_CONNECTED). */
int vorx_client_logout(vorx_client *c, int timeout_ms);
/* Logs out without waiting, closes, and forgets the address (startup needed again). */
void vorx_client_destroy(vorx_client *c);
int vorx_client_is_logged_in(vorx_client *c);

/* Generic request for any verb: sends "<verb> <seq>[ <args>]\n" + payload and waits up to
 * timeout_ms for RE <seq>. Returns the reply code (or a VORX_ERR_*); if reply is non-NULL it is
 * filled (reply->code set in every case) and must be released with vorx_reply_free.
 * timeout_ms < 0: send only, do not wait (a late reply is dropped); returns 0 once sent. */
int vorx_client_request(vorx_client *c, const char *verb, const char *args,
                        const void *payload, size_t payload_len, int timeout_ms, vorx_reply *reply);
void vorx_reply_free(vorx_reply *r);

/* Live sessions, PTZ and talkback (requests of PROTOCOL.txt). Waits as vorx_client_request;
 * timeout_ms < 0 sends without waiting. stream_index / stream_type / cmd / state are the Java
 * enums' ordinals. The media arrive through the stream callback. */
int vorx_invite_session(vorx_client *c, int dev_id, int chn_id, int stream_index, int stream_type,
                        int timeout_ms, int *play_id);
int vorx_close_session(vorx_client *c, int play_id, int timeout_ms);
int vorx_control_camera(vorx_client *c, int play_id, int cmd, int param, int timeout_ms);
int vorx_talk_start(vorx_client *c, int play_id, int stream_type, int state, const char *owner, int timeout_ms);
int vorx_talk_send(vorx_client *c, int play_id, const void *data, size_t len);   /* never waits */
int vorx_talk_stop(vorx_client *c, int play_id, int timeout_ms);

const char *vorx_strerror(int code);   /* never NULL */
const char *vorx_version(void);

#ifdef __cplusplus
}
#endif

#endif /* VORX_CLIENT_H */
