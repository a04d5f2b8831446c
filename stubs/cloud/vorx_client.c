/*
 * Stand-in for the platform's native client SDK (libVorxCloudModule.so); this is not the real
 * library. Client side of the SDK wire protocol in stubs/platform/PROTOCOL.txt.
 *
 * Threads and locks:
 *  - c->lock guards the state below (fd, flags, sequence counter, pending-reply list); c->cond is
 *    broadcast when a reply is filled in and when the reader thread ends.
 *  - c->wlock serialises frame writes. Lock order: wlock before lock. c->fd changes only with both
 *    held, so a writer holding wlock may use it.
 *  - Each connection has one detached reader thread. It alone closes the socket, when it ends;
 *    others only shutdown() it to make the reader leave. Callbacks run without any lock held.
 *  - Waiting requests put a stack entry in the pending list; the reader fills it in and unlinks
 *    it, or the waiter unlinks it itself on timeout.
 */
#include "vorx_client.h"

#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define VORX_VERSION "VorxCloudModule stand-in 1.0 (not the real SDK)"
#define MAX_FRAME (64u * 1024u * 1024u)
#define DEFAULT_LOGIN_TIMEOUT_MS 10000

struct pending {
    unsigned seq;
    int done;
    vorx_reply reply;
    struct pending *next;
};

struct vorx_client {
    vorx_callbacks cb;
    pthread_mutex_t lock;
    pthread_mutex_t wlock;
    pthread_cond_t cond;

    char host[256];
    int port;
    int started;

    int fd;                 /* -1: no socket */
    int conn_ok;            /* socket usable for requests */
    int reader_running;     /* reader thread exists (it clears this as its very last step) */
    pthread_t reader;
    int logged_in;
    int closing;            /* deliberate teardown: no link-down callback */
    int login_busy;
    unsigned login_seq;     /* seq of the LOGIN in flight, 0 = none */
    unsigned next_seq;
    struct pending *pending;
};

/* ---------- small helpers ---------- */

static void vlog(vorx_client *c, int level, const char *fmt, ...)
{
    char buf[512];
    va_list ap;
    if (!c->cb.log) return;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    c->cb.log(c->cb.user, level, buf);
}

static void deadline_after(struct timespec *ts, int ms)
{
    clock_gettime(CLOCK_MONOTONIC, ts);
    ts->tv_sec += ms / 1000;
    ts->tv_nsec += (long) (ms % 1000) * 1000000L;
    if (ts->tv_nsec >= 1000000000L) {
        ts->tv_sec++;
        ts->tv_nsec -= 1000000000L;
    }
}

static int ms_left(const struct timespec *deadline)
{
    struct timespec now;
    long long ms;
    clock_gettime(CLOCK_MONOTONIC, &now);
    ms = (long long) (deadline->tv_sec - now.tv_sec) * 1000
         + (deadline->tv_nsec - now.tv_nsec) / 1000000;
    return ms < 0 ? 0 : (ms > INT_MAX ? INT_MAX : (int) ms);
}

/* Must hold c->lock. */
static int on_reader_thread(vorx_client *c)
{
    return c->reader_running && pthread_equal(pthread_self(), c->reader);
}

/* Must hold c->lock. */
static void unlink_pending(vorx_client *c, struct pending *p)
{
    struct pending **pp;
    for (pp = &c->pending; *pp; pp = &(*pp)->next) {
        if (*pp == p) {
            *pp = p->next;
            return;
        }
    }
}

static int write_all(int fd, const unsigned char *p, size_t n)
{
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        p += w;
        n -= (size_t) w;
    }
    return 0;
}

static int read_all(int fd, unsigned char *p, size_t n)
{
    while (n > 0) {
        ssize_t r = recv(fd, p, n, 0);
        if (r < 0) {
            if (errno == EINTR) continue;
            return -1;
        }
        if (r == 0) return -1;
        p += r;
        n -= (size_t) r;
    }
    return 0;
}

/* Sends one frame: length, header line (header must end with '\n'), payload. */
static int write_frame(vorx_client *c, const char *header, const void *payload, size_t plen)
{
    size_t hlen = strlen(header);
    size_t n = hlen + plen;
    unsigned char *buf;
    int rc = VORX_OK;

    if (n > MAX_FRAME) return VORX_ERR_PARAM;
    buf = malloc(4 + n);
    if (!buf) return VORX_ERR_INTERNAL;
    buf[0] = (unsigned char) (n >> 24);
    buf[1] = (unsigned char) (n >> 16);
    buf[2] = (unsigned char) (n >> 8);
    buf[3] = (unsigned char) n;
    memcpy(buf + 4, header, hlen);
    if (plen) memcpy(buf + 4 + hlen, payload, plen);

    pthread_mutex_lock(&c->wlock);
    if (c->fd < 0) {
        rc = VORX_ERR_NOT_CONNECTED;
    } else if (write_all(c->fd, buf, 4 + n) != 0) {
        /* a partly written frame leaves the stream out of step: drop the connection */
        shutdown(c->fd, SHUT_RDWR);
        rc = VORX_ERR_NOT_CONNECTED;
    }
    pthread_mutex_unlock(&c->wlock);
    free(buf);
    return rc;
}

/* Reads one frame into a malloc'd buffer with a NUL after it. */
static int read_frame(int fd, unsigned char **out, size_t *outlen)
{
    unsigned char lenb[4];
    uint32_t n;
    unsigned char *buf;

    if (read_all(fd, lenb, 4) != 0) return -1;
    n = ((uint32_t) lenb[0] << 24) | ((uint32_t) lenb[1] << 16) | ((uint32_t) lenb[2] << 8) | lenb[3];
    if (n > MAX_FRAME) return -2;
    buf = malloc((size_t) n + 1);
    if (!buf) return -2;
    if (n && read_all(fd, buf, n) != 0) {
        free(buf);
        return -1;
    }
    buf[n] = 0;
    *out = buf;
    *outlen = n;
    return 0;
}

/* ---------- messages ---------- */

int vorx_msg_strings(const vorx_msg *m, const char **out, int max)
{
    int i = 0, found = 0;
    const char *p = m->payload, *end = m->payload + m->payload_len;

    if (m->payload_len > 0) {
        while (i < max && p <= end) {
            out[i++] = p;
            found++;
            p += strlen(p) + 1;
        }
        /* count the remaining strings the caller did not ask for */
        while (p <= end && found >= max) {
            found++;
            p += strlen(p) + 1;
        }
    }
    for (; i < max; i++) out[i] = "";
    return found;
}

long long vorx_msg_num(const vorx_msg *m, int i, long long dflt)
{
    char *end;
    long long v;
    if (i < 0 || i >= m->argc) return dflt;
    errno = 0;
    v = strtoll(m->argv[i], &end, 10);
    if (errno || end == m->argv[i] || *end) return dflt;
    return v;
}

static void handle_reply(vorx_client *c, const vorx_msg *m)
{
    struct pending *p;
    unsigned seq = (unsigned) vorx_msg_num(m, 1, 0);
    int code = (int) vorx_msg_num(m, 2, VORX_ERR_PROTOCOL);
    int link_up = 0, i;

    pthread_mutex_lock(&c->lock);
    for (p = c->pending; p && p->seq != seq; p = p->next) {
    }
    if (p) {
        unlink_pending(c, p);
        p->reply.code = code;
        p->reply.nnum = 0;
        for (i = 3; i < m->argc && p->reply.nnum < VORX_MAX_ARGS; i++)
            p->reply.num[p->reply.nnum++] = vorx_msg_num(m, i, 0);
        p->reply.payload = NULL;
        p->reply.payload_len = 0;
        if (m->payload_len) {
            p->reply.payload = malloc(m->payload_len + 1);
            if (p->reply.payload) {
                memcpy(p->reply.payload, m->payload, m->payload_len + 1);
                p->reply.payload_len = m->payload_len;
            }
        }
        p->done = 1;
        if (seq == c->login_seq) {
            c->login_seq = 0;
            if (code == VORX_OK) {
                c->logged_in = 1;
                link_up = 1;
            }
        }
        pthread_cond_broadcast(&c->cond);
    }
    pthread_mutex_unlock(&c->lock);

    if (!p) vlog(c, VORX_LOG_DEBUG, "late or unknown reply seq %u code %d dropped", seq, code);
    if (link_up && c->cb.link_state) c->cb.link_state(c->cb.user, VORX_LINK_CLIENT_TO_PLATFORM, 1);
}

static void handle_frame(vorx_client *c, unsigned char *buf, size_t len)
{
    vorx_msg m;
    char *hdr = (char *) buf, *nl, *p;

    memset(&m, 0, sizeof m);
    nl = memchr(buf, '\n', len);
    if (nl) {
        *nl = 0;
        m.payload = nl + 1;
        m.payload_len = len - (size_t) (nl + 1 - hdr);
    } else {
        m.payload = (char *) buf + len;   /* the NUL after the frame */
        m.payload_len = 0;
    }
    for (p = hdr; *p && m.argc < VORX_MAX_ARGS;) {
        while (*p == ' ' || *p == '\r') *p++ = 0;
        if (!*p) break;
        m.argv[m.argc++] = p;
        while (*p && *p != ' ' && *p != '\r') p++;
    }
    if (m.argc == 0) return;

    if (strcmp(m.argv[0], "RE") == 0) {
        handle_reply(c, &m);
    } else if (strcmp(m.argv[0], "KICKOUT") == 0) {
        int type = (int) vorx_msg_num(&m, 1, -1);
        vlog(c, VORX_LOG_WARN, "kicked out by the platform (type %d)", type);
        if (c->cb.kickout) c->cb.kickout(c->cb.user, type);
    } else if (strcmp(m.argv[0], "EVENT") == 0) {
        vorx_event ev;
        const char *s[3];
        if (m.argc < 7) {
            vlog(c, VORX_LOG_WARN, "malformed EVENT ignored");
            return;
        }
        vorx_msg_strings(&m, s, 3);
        ev.dev_id = (int) vorx_msg_num(&m, 1, 0);
        ev.chn_id = (int) vorx_msg_num(&m, 2, 0);
        ev.event_id = vorx_msg_num(&m, 3, 0);
        ev.role = (int) vorx_msg_num(&m, 4, 0);
        ev.type = (int) vorx_msg_num(&m, 5, 0);
        ev.time = vorx_msg_num(&m, 6, 0);
        ev.dev_name = s[0];
        ev.chn_name = s[1];
        ev.event_name = s[2];
        if (c->cb.event) c->cb.event(c->cb.user, &ev);
    } else if (strcmp(m.argv[0], "STREAM") == 0 && m.argc >= 4) {
        if (c->cb.stream)
            c->cb.stream(c->cb.user, (int) vorx_msg_num(&m, 1, 0), m.payload, m.payload_len,
                         vorx_msg_num(&m, 2, 0) != 0, vorx_msg_num(&m, 3, 0));
    } else if (strcmp(m.argv[0], "SESSION_CLOSED") == 0) {
        if (c->cb.session_closed) c->cb.session_closed(c->cb.user, (int) vorx_msg_num(&m, 1, 0));
    } else if (strcmp(m.argv[0], "TALK_KICKOUT") == 0) {
        const char *owner[1];
        vorx_msg_strings(&m, owner, 1);
        if (c->cb.talk_kickout) c->cb.talk_kickout(c->cb.user, (int) vorx_msg_num(&m, 1, 0), owner[0]);
    } else if (c->cb.message) {
        c->cb.message(c->cb.user, &m);
    } else {
        vlog(c, VORX_LOG_DEBUG, "unhandled message %s ignored", m.argv[0]);
    }
}

static void *reader_main(void *arg)
{
    vorx_client *c = arg;
    int fd, notify, rc;
    struct pending *p;

    pthread_mutex_lock(&c->lock);
    fd = c->fd;                        /* stays valid: only this thread closes it */
    pthread_mutex_unlock(&c->lock);

    if (c->cb.thread_start) c->cb.thread_start(c->cb.user);

    for (;;) {
        unsigned char *buf;
        size_t len;
        rc = read_frame(fd, &buf, &len);
        if (rc != 0) break;
        handle_frame(c, buf, len);
        free(buf);
    }

    pthread_mutex_lock(&c->lock);
    c->conn_ok = 0;
    while ((p = c->pending) != NULL) {  /* fail every waiter */
        c->pending = p->next;
        memset(&p->reply, 0, sizeof p->reply);
        p->reply.code = VORX_ERR_NOT_CONNECTED;
        p->done = 1;
    }
    notify = c->logged_in && !c->closing;
    c->logged_in = 0;
    c->login_seq = 0;
    pthread_cond_broadcast(&c->cond);
    pthread_mutex_unlock(&c->lock);

    if (rc == -2) vlog(c, VORX_LOG_ERROR, "protocol error (bad frame), connection dropped");
    if (notify) {
        vlog(c, VORX_LOG_WARN, "connection to the platform lost");
        if (c->cb.link_state) c->cb.link_state(c->cb.user, VORX_LINK_CLIENT_TO_PLATFORM, 0);
    }
    if (c->cb.thread_exit) c->cb.thread_exit(c->cb.user);

    pthread_mutex_lock(&c->wlock);
    pthread_mutex_lock(&c->lock);
    close(fd);
    c->fd = -1;
    pthread_mutex_unlock(&c->wlock);
    /* Releasing c->lock is the last touch of c: once a waiter sees reader_running == 0 it may
     * free the client. */
    c->reader_running = 0;
    pthread_cond_broadcast(&c->cond);
    pthread_mutex_unlock(&c->lock);
    return NULL;
}

/* Closes the current connection (if any) and, unless called on the reader thread itself, waits
 * until its reader thread has ended. No link-down callback. */
static void teardown(vorx_client *c)
{
    pthread_mutex_lock(&c->lock);
    if (c->reader_running) {
        c->closing = 1;
        c->conn_ok = 0;
        if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
        if (!on_reader_thread(c)) {
            while (c->reader_running) pthread_cond_wait(&c->cond, &c->lock);
        }
    }
    pthread_mutex_unlock(&c->lock);
}

static int connect_until(const char *host, int port, const struct timespec *deadline, char *why, size_t whylen)
{
    struct addrinfo hints, *res = NULL, *ai;
    char portstr[16];
    int fd = -1, err;

    snprintf(why, whylen, "no address");
    if (port <= 0 || port > 65535 || !host[0]) {
        snprintf(why, whylen, "bad address");
        return -1;
    }
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_NUMERICSERV;
    snprintf(portstr, sizeof portstr, "%d", port);
    err = getaddrinfo(host, portstr, &hints, &res);
    if (err != 0) {
        snprintf(why, whylen, "resolve: %s", gai_strerror(err));
        return -1;
    }
    for (ai = res; ai; ai = ai->ai_next) {
        int flags, soerr = 0, one = 1;
        socklen_t sl = sizeof soerr;
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) continue;
        flags = fcntl(fd, F_GETFL, 0);
        fcntl(fd, F_SETFL, flags | O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            if (errno != EINPROGRESS) {
                snprintf(why, whylen, "connect: %s", strerror(errno));
                goto next;
            }
            for (;;) {
                struct pollfd pfd = { fd, POLLOUT, 0 };
                int r = poll(&pfd, 1, ms_left(deadline));
                if (r < 0 && errno == EINTR) continue;
                if (r <= 0) {
                    snprintf(why, whylen, "connect: timed out");
                    goto next;
                }
                break;
            }
            if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &soerr, &sl) != 0 || soerr != 0) {
                snprintf(why, whylen, "connect: %s", strerror(soerr ? soerr : errno));
                goto next;
            }
        }
        fcntl(fd, F_SETFL, flags);
        setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
        {
            struct timeval tv = { 5, 0 };   /* a stuck writer gives up after 5 s */
            setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        }
        freeaddrinfo(res);
        return fd;
    next:
        close(fd);
        fd = -1;
        if (ms_left(deadline) == 0) break;
    }
    freeaddrinfo(res);
    return -1;
}

/* Sends a request and waits for its reply (see vorx_client_request). is_login marks the LOGIN so
 * the reader sets logged_in when the reply says ok. */
static int do_request(vorx_client *c, const char *verb, const char *args, const void *payload,
                      size_t plen, int timeout_ms, vorx_reply *reply, int is_login)
{
    struct pending p;
    struct timespec deadline;
    char *header;
    size_t hsize;
    unsigned seq;
    int rc;

    if (reply) {
        memset(reply, 0, sizeof *reply);
        reply->code = VORX_ERR_INTERNAL;
    }
    if (!verb || !verb[0] || (plen && !payload)) return reply ? (reply->code = VORX_ERR_PARAM) : VORX_ERR_PARAM;
    memset(&p, 0, sizeof p);
    if (timeout_ms >= 0) deadline_after(&deadline, timeout_ms);

    pthread_mutex_lock(&c->lock);
    if (!c->conn_ok) {
        pthread_mutex_unlock(&c->lock);
        return reply ? (reply->code = VORX_ERR_NOT_CONNECTED) : VORX_ERR_NOT_CONNECTED;
    }
    if (timeout_ms >= 0 && on_reader_thread(c)) {
        pthread_mutex_unlock(&c->lock);
        return reply ? (reply->code = VORX_ERR_BUSY) : VORX_ERR_BUSY;
    }
    if (++c->next_seq == 0) c->next_seq = 1;
    seq = c->next_seq;
    if (timeout_ms >= 0) {
        p.seq = seq;
        p.next = c->pending;
        c->pending = &p;
    }
    if (is_login) c->login_seq = seq;
    pthread_mutex_unlock(&c->lock);

    hsize = strlen(verb) + (args ? strlen(args) : 0) + 16;
    header = malloc(hsize);
    if (!header) {
        rc = VORX_ERR_INTERNAL;
    } else {
        snprintf(header, hsize, "%s %u%s%s\n", verb, seq, args && args[0] ? " " : "", args ? args : "");
        rc = write_frame(c, header, payload, plen);
        free(header);
    }

    pthread_mutex_lock(&c->lock);
    if (rc == VORX_OK && timeout_ms >= 0) {
        while (!p.done) {
            if (pthread_cond_timedwait(&c->cond, &c->lock, &deadline) == ETIMEDOUT) break;
        }
        if (p.done) {
            rc = p.reply.code;
        } else {
            rc = VORX_ERR_TIMEOUT;
        }
    }
    if (!p.done) {
        if (timeout_ms >= 0) unlink_pending(c, &p);
        if (is_login && c->login_seq == seq) c->login_seq = 0;
        p.reply.code = rc;
    }
    pthread_mutex_unlock(&c->lock);

    if (reply) {
        *reply = p.reply;
        reply->code = rc;
    } else {
        free(p.reply.payload);
    }
    return rc;
}

/* ---------- public API ---------- */

vorx_client *vorx_client_new(const vorx_callbacks *cb)
{
    pthread_condattr_t ca;
    vorx_client *c = calloc(1, sizeof *c);
    if (!c) return NULL;
    if (cb) c->cb = *cb;
    c->fd = -1;
    pthread_mutex_init(&c->lock, NULL);
    pthread_mutex_init(&c->wlock, NULL);
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&c->cond, &ca);
    pthread_condattr_destroy(&ca);
    return c;
}

void vorx_client_free(vorx_client *c)
{
    if (!c) return;
    vorx_client_destroy(c);
    pthread_cond_destroy(&c->cond);
    pthread_mutex_destroy(&c->wlock);
    pthread_mutex_destroy(&c->lock);
    free(c);
}

int vorx_client_startup(vorx_client *c, const char *host, int port)
{
    if (!c || !host) return VORX_ERR_PARAM;
    pthread_mutex_lock(&c->lock);
    snprintf(c->host, sizeof c->host, "%s", host);
    c->port = port;
    c->started = 1;
    pthread_mutex_unlock(&c->lock);
    return VORX_OK;
}

int vorx_client_login(vorx_client *c, const char *user, const char *md5hex, const char *device_id,
                      int timeout_ms)
{
    struct timespec deadline;
    char host[256], why[160];
    int port, fd, rc;
    size_t lu, lm, ld;
    char *payload;
    pthread_attr_t attr;

    if (!c || !user || !md5hex || !device_id) return VORX_ERR_PARAM;
    if (timeout_ms <= 0) timeout_ms = DEFAULT_LOGIN_TIMEOUT_MS;
    deadline_after(&deadline, timeout_ms);

    pthread_mutex_lock(&c->lock);
    if (!c->started) {
        pthread_mutex_unlock(&c->lock);
        return VORX_ERR_NOT_STARTED;
    }
    if (c->login_busy || on_reader_thread(c)) {
        pthread_mutex_unlock(&c->lock);
        return VORX_ERR_BUSY;
    }
    c->login_busy = 1;
    memcpy(host, c->host, sizeof host);
    port = c->port;
    pthread_mutex_unlock(&c->lock);

    teardown(c);   /* drop any earlier connection */

    vlog(c, VORX_LOG_INFO, "connecting to platform %s:%d", host, port);
    fd = connect_until(host, port, &deadline, why, sizeof why);
    if (fd < 0) {
        vlog(c, VORX_LOG_ERROR, "cannot reach platform %s:%d (%s)", host, port, why);
        rc = VORX_ERR_CONNECT;
        goto out;
    }
    vlog(c, VORX_LOG_INFO, "connected to platform %s:%d", host, port);

    pthread_mutex_lock(&c->wlock);
    pthread_mutex_lock(&c->lock);
    rc = VORX_OK;
    if (!c->started) {                 /* destroyed meanwhile */
        rc = VORX_ERR_NOT_STARTED;
    } else {
        c->fd = fd;
        c->conn_ok = 1;
        c->closing = 0;
        c->logged_in = 0;
        c->reader_running = 1;
        pthread_attr_init(&attr);
        pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&c->reader, &attr, reader_main, c) != 0) {
            c->fd = -1;
            c->conn_ok = 0;
            c->reader_running = 0;
            rc = VORX_ERR_INTERNAL;
        }
        pthread_attr_destroy(&attr);
    }
    pthread_mutex_unlock(&c->lock);
    pthread_mutex_unlock(&c->wlock);
    if (rc != VORX_OK) {
        close(fd);
        goto out;
    }

    lu = strlen(user);
    lm = strlen(md5hex);
    ld = strlen(device_id);
    payload = malloc(lu + lm + ld + 2);
    if (!payload) {
        rc = VORX_ERR_INTERNAL;
    } else {
        memcpy(payload, user, lu + 1);
        memcpy(payload + lu + 1, md5hex, lm + 1);
        memcpy(payload + lu + lm + 2, device_id, ld);
        rc = do_request(c, "LOGIN", NULL, payload, lu + lm + ld + 2, ms_left(&deadline), NULL, 1);
        free(payload);
    }

    if (rc == VORX_OK) {
        vlog(c, VORX_LOG_INFO, "logged in as %s", user);
    } else {
        vlog(c, VORX_LOG_ERROR, "login as %s failed: %d (%s)", user, rc, vorx_strerror(rc));
        teardown(c);
    }
out:
    pthread_mutex_lock(&c->lock);
    c->login_busy = 0;
    pthread_mutex_unlock(&c->lock);
    return rc;
}

int vorx_client_logout(vorx_client *c, int timeout_ms)
{
    int running, logged, self, rc = VORX_OK;

    if (!c) return VORX_ERR_PARAM;
    pthread_mutex_lock(&c->lock);
    running = c->reader_running;
    logged = c->logged_in && c->conn_ok;
    self = on_reader_thread(c);
    if (logged) c->closing = 1;   /* the platform closes after RE: not a drop */
    pthread_mutex_unlock(&c->lock);

    if (!running) return VORX_ERR_NOT_CONNECTED;
    if (logged) {
        rc = do_request(c, "LOGOUT", NULL, NULL, 0, self ? -1 : timeout_ms, NULL, 0);
        vlog(c, VORX_LOG_INFO, "logged out (%d)", rc);
    }
    teardown(c);
    return logged ? rc : VORX_ERR_NOT_CONNECTED;
}

void vorx_client_destroy(vorx_client *c)
{
    int logged;
    if (!c) return;
    pthread_mutex_lock(&c->lock);
    c->started = 0;
    logged = c->logged_in && c->conn_ok;
    if (logged) c->closing = 1;
    pthread_mutex_unlock(&c->lock);
    if (logged) do_request(c, "LOGOUT", NULL, NULL, 0, -1, NULL, 0);
    teardown(c);
}

int vorx_client_is_logged_in(vorx_client *c)
{
    int r;
    if (!c) return 0;
    pthread_mutex_lock(&c->lock);
    r = c->logged_in && c->conn_ok;
    pthread_mutex_unlock(&c->lock);
    return r;
}

int vorx_client_request(vorx_client *c, const char *verb, const char *args,
                        const void *payload, size_t payload_len, int timeout_ms, vorx_reply *reply)
{
    if (!c) return VORX_ERR_PARAM;
    return do_request(c, verb, args, payload, payload_len, timeout_ms, reply, 0);
}

void vorx_reply_free(vorx_reply *r)
{
    if (!r) return;
    free(r->payload);
    r->payload = NULL;
    r->payload_len = 0;
}

/* ---------- live sessions, PTZ, talkback ---------- */

/* A request with numeric arguments; *num0 (if given) gets the reply's first number. */
static int num_request(vorx_client *c, const char *verb, const void *payload, size_t plen, int timeout_ms,
                       long long *num0, const char *fmt, ...)
{
    char args[128];
    vorx_reply r;
    va_list ap;
    int rc;

    va_start(ap, fmt);
    vsnprintf(args, sizeof args, fmt, ap);
    va_end(ap);
    memset(&r, 0, sizeof r);
    rc = vorx_client_request(c, verb, args, payload, plen, timeout_ms, &r);
    if (rc == VORX_OK && num0 && timeout_ms >= 0) {
        if (r.nnum < 1) rc = VORX_ERR_PROTOCOL;
        else *num0 = r.num[0];
    }
    vorx_reply_free(&r);
    return rc;
}

int vorx_invite_session(vorx_client *c, int dev_id, int chn_id, int stream_index, int stream_type,
                        int timeout_ms, int *play_id)
{
    long long id = 0;
    int rc;
    if (!play_id || timeout_ms < 0) return VORX_ERR_PARAM;
    *play_id = 0;
    rc = num_request(c, "INVITE", NULL, 0, timeout_ms, &id, "%d %d %d %d", dev_id, chn_id, stream_index, stream_type);
    if (rc == VORX_OK && (id <= 0 || id > INT_MAX)) rc = VORX_ERR_PROTOCOL;
    if (rc == VORX_OK) *play_id = (int) id;
    return rc;
}

int vorx_close_session(vorx_client *c, int play_id, int timeout_ms)
{
    return num_request(c, "CLOSE", NULL, 0, timeout_ms, NULL, "%d", play_id);
}

int vorx_control_camera(vorx_client *c, int play_id, int cmd, int param, int timeout_ms)
{
    return num_request(c, "PTZ", NULL, 0, timeout_ms, NULL, "%d %d %d", play_id, cmd, param);
}

int vorx_talk_start(vorx_client *c, int play_id, int stream_type, int state, const char *owner, int timeout_ms)
{
    if (!owner) return VORX_ERR_PARAM;
    return num_request(c, "TALK_START", owner, strlen(owner), timeout_ms, NULL, "%d %d %d",
                       play_id, stream_type, state);
}

int vorx_talk_send(vorx_client *c, int play_id, const void *data, size_t len)
{
    if (!data && len) return VORX_ERR_PARAM;
    return num_request(c, "TALK_DATA", data, len, -1, NULL, "%d", play_id);
}

int vorx_talk_stop(vorx_client *c, int play_id, int timeout_ms)
{
    return num_request(c, "TALK_STOP", NULL, 0, timeout_ms, NULL, "%d", play_id);
}

const char *vorx_strerror(int code)
{
    switch (code) {
    case VORX_OK: return "ok";
    case VORX_ERR_TIMEOUT: return "timed out waiting for the platform";
    case VORX_ERR_NO_RECORD: return "no record found";
    case VORX_ERR_CONNECT: return "cannot connect to the platform";
    case VORX_ERR_NOT_CONNECTED: return "not connected to the platform";
    case VORX_ERR_AUTH: return "unknown user or wrong password";
    case VORX_ERR_PARAM: return "invalid parameter";
    case VORX_ERR_NOT_STARTED: return "client not started";
    case VORX_ERR_PROTOCOL: return "protocol error";
    case VORX_ERR_INTERNAL: return "internal error";
    case VORX_ERR_UNSUPPORTED: return "not supported by this SDK stand-in";
    case VORX_ERR_BUSY: return "busy";
    case VORX_ERR_TALK_BUSY: return "another user is talking";
    case VORX_ERR_TALK_NOT_READY: return "talkback channel not ready";
    case VORX_ERR_DEV_OFFLINE: return "camera offline";
    case VORX_ERR_NO_CAMERA: return "no such camera, or no right to it";
    case VORX_ERR_NO_SESSION: return "no such session";
    default: return "unknown error";
    }
}

const char *vorx_version(void)
{
    return VORX_VERSION;
}
