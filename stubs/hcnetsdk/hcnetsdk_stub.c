/*
 * Stand-in for the vendor's native device-network SDK (libhcnetsdk.so) AND for the one Hikvision device behind
 * it (face terminal / access host / NVR). Not the vendor library: it exports the NET_DVR_* functions that the
 * project's JNA mapping (link.qingzhou.core.HCNetSDK / HCNetSDKExt) declares, with the same structure layouts,
 * and answers them from one device's in-memory state: login settings, cards (number, employee no, name, type,
 * password = face id), faces, clock, doors, IP channels, face libraries and their pictures, ISAPI configs.
 *
 * Settings: key=value file, $HIK_STUB_CONF or ./stubs/hcnetsdk/device.conf (see device.conf).
 * Outside trigger: UDP on 127.0.0.1:<trigger_port>, one command per datagram, the answer comes back:
 *   swipe <card> [door] [temp]  card at a reader: known valid card -> 0x5002 minor 0x01, blacklisted -> minor 0x06,
 *                               unknown -> minor 0x09 (door swipe the gateway decides on); temp adds the V20 block
 *   face <card> [temp]          face recognised for a card that has a face -> 0x5002 minor 0x4b
 *   match <PID> <channel>       NVR face match of a library picture at camera channel n (1-based) -> 0x2902
 *   remote <card> [temp]        remote check to the URL the gateway set (httpRemoteAuthCfg JSON, or httpHosts
 *                               multipart); "success" counts as an opening of door 1
 *   heartbeat                   heartbeat to the same place
 *   clock <seconds>             moves the device clock (events carry device time)
 *   state                       dumps the device state
 * The same commands can be given in-process through HIKSTUB_Command(cmd, out, outLen).
 * Build: make -C stubs/hcnetsdk  (writes lib/HCNetSDK/linux64/libhcnetsdk.so)
 */
#include <arpa/inet.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

typedef unsigned char u8;
/* ---- structures, field for field as in HCNetSDK / HCNetSDKExt ---- */
typedef struct { char addr[129]; unsigned short port; char user[64], pass[64]; int async; } LOGIN_INFO;
typedef struct { int y, mo, d, h, mi, s; } DVR_TIME;
typedef struct { short y; char mo, d, h, mi, s; } TIME_EX;
typedef struct { char enable; TIME_EX b, e; } VALID;
typedef struct { char ip[16]; } IPADDR;
typedef struct { int size; struct { IPADDR ip; u8 mac[6]; } eth[2]; } NETCFG;
typedef struct { int size; struct { int enable; IPADDR ip; } dev[32]; } IPPARA;
typedef struct { int size, mask; char no[32]; char valid, type, leader, right[32]; VALID v; char pwd[8];
                 short plan[4][4]; int maxSwipe, swipe, emp; char name[32]; } CARD_CFG_V50;
typedef struct { int size; char *url; int urlLen; char *in; int inLen; } XML_IN;
typedef struct { int size; char *out; int outLen; char *status; int statusLen; } XML_OUT;
typedef struct { char ip[128]; u8 mac[6]; } ALARMER;
typedef struct { int size, num; } CARD_COND;
typedef struct { int size; char no[32]; char type, leader, userType, right[32]; VALID v; char pwd[8]; short plan[4];
                 int emp; char name[32]; } CARD_RECORD;
typedef struct { int size; char no[32]; } CARD_SEND;
typedef struct { int size; char no[32]; int err; char status; } CARD_STATUS;
typedef struct { int size; char name[32], serial[48]; u8 alarmOut; char type[24]; } DEVICECFG;
typedef struct { int size; char no[32]; int num, reader; } FACE_COND;
typedef struct { int size; char no[32]; int len; u8 *buf; } FACE_RECORD;
typedef struct { int size; char no[32]; char recv; } FACE_STATUS;
typedef struct { int size; char mode; char no[32], reader[8], faceId[2]; } FACE_CTRL;
typedef struct { int size; char fdid[256]; char concurrent, cover, custom; } FACELIB_COND;
typedef struct { u8 *data; int len; char picType, picUrl; int no, display; char *append; int appendLen; } SEND_IN;
typedef struct { char url[240]; } UPLOAD_RET;
typedef struct { int major, minor; DVR_TIME t; char no[32]; int door, emp; void *ext; } ACS_ALARM;
typedef struct { float sim; char age, glasses; IPADDR ip; char sex, name[32], cert[32]; char mask, smile; } MATCH_ALARM;
typedef int (*MSG_CB)(int cmd, ALARMER *who, void *info, int len, void *user);
typedef void (*CFG_CB)(int type, void *buf, int len, void *user);

/* ---- the device ---- */
#define MAXN 256
typedef struct { char no[33], name[33], pwd[9]; int emp, type, valid, face; } Card;
typedef struct { char fdid[16], name[64]; } Lib;
typedef struct { char fdid[16], pid[16], name[64], cert[64]; int len; } Pic;
typedef struct { int open, user, cmd, want, done, iter, state; CFG_CB cb; void *pUser; char fdid[16], pid[16]; } Sess;
static struct { char ip[64], user[64], pass[64], serial[48], name[32], model[24], mac[32], libs[256], chans[512];
                int port, doors, trigger_port; } cfg = { "127.0.0.31", "admin", "admin12345", "DS-K1T671M0120200101E12345678",
                "gate-1", "DS-K1T671M", "0a:1b:2c:3d:04:5e", "", "", 8000, 1, 7660 };
static Card cards[MAXN]; static int ncards;
static Lib libs[32]; static int nlibs, nextId = 1;
static Pic pics[MAXN]; static int npics;
static Sess sess[64];
static int logged[64], armed[64], doorOpen[33], doorOpens[33], lastErr, inited;
static long clockOff;
static char *remoteAuth, *acsCfg, *httpHosts, lastCheck[128];
static MSG_CB msgCb; static void *msgUser;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

static void cpy(char *dst, const char *src, size_t n) { size_t l = strnlen(src, n); memcpy(dst, src, l); dst[l] = 0; }
static char *dup_n(const char *s, int n) { char *r = malloc(n + 1); memcpy(r, s, n); r[n] = 0; return r; }
static Card *card(const char *no) { for (int i = 0; i < ncards; i++) if (!strcmp(cards[i].no, no)) return &cards[i]; return NULL; }
/* the device keeps one card per employee number: another card with it is refused */
static int emp_taken(int emp, const char *no) { for (int i = 0; i < ncards; i++) if (cards[i].emp == emp && strcmp(cards[i].no, no)) return 1; return 0; }
static int fail(int e) { lastErr = e; return 0; }
static int user_ok(long u) { return u >= 0 && u < 64 && logged[u]; }
static void mac_bytes(u8 *m) { unsigned v[6] = {0}; sscanf(cfg.mac, "%x:%x:%x:%x:%x:%x", v, v+1, v+2, v+3, v+4, v+5); for (int i = 0; i < 6; i++) m[i] = v[i]; }
static void now(DVR_TIME *t) { time_t s = time(NULL) + clockOff; struct tm tm; localtime_r(&s, &tm);
    *t = (DVR_TIME){ tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec }; }
/* text between <name> and </name> */
static int tag(const char *x, const char *name, char *out, int n) {
    char o[80], c[80]; snprintf(o, 80, "<%s>", name); snprintf(c, 80, "</%s>", name);
    const char *a = x ? strstr(x, o) : NULL, *b; if (!a) return 0; a += strlen(o);
    if (!(b = strstr(a, c))) return 0;
    int l = b - a < n - 1 ? b - a : n - 1; memcpy(out, a, l); out[l] = 0; return 1; }
static int json_str(const char *j, const char *key, char *out, int n) {
    char k[80]; snprintf(k, 80, "\"%s\"", key); const char *a = j ? strstr(j, k) : NULL; if (!a) return 0;
    a = strchr(a + strlen(k), '"'); if (!a) return 0; a++; const char *b = strchr(a, '"'); if (!b) return 0;
    int l = b - a < n - 1 ? b - a : n - 1; memcpy(out, a, l); out[l] = 0; return 1; }

static void load_config(void) {
    const char *p = getenv("HIK_STUB_CONF"); FILE *f = fopen(p ? p : "stubs/hcnetsdk/device.conf", "r"); char l[600], k[64], v[520];
    while (f && fgets(l, sizeof l, f)) {
        if (l[0] == '#' || sscanf(l, " %63[^= ] = %519[^\r\n]", k, v) != 2) continue;
#define S(key) if (!strcmp(k, #key)) cpy(cfg.key, v, sizeof cfg.key - 1);
#define I(key) if (!strcmp(k, #key)) cfg.key = atoi(v);
        S(ip) S(user) S(serial) S(name) S(model) S(mac) S(libs) I(port) I(doors) I(trigger_port)
        if (!strcmp(k, "password")) cpy(cfg.pass, v, 63);
        if (!strcmp(k, "channels")) cpy(cfg.chans, v, 511);
    }
    if (f) fclose(f);
    char *save, *t = strtok_r(cfg.libs, ",", &save);   /* face libraries the device already has */
    for (; t && nlibs < 32; t = strtok_r(NULL, ",", &save)) { snprintf(libs[nlibs].fdid, 16, "%d", nextId++); cpy(libs[nlibs++].name, t, 63); }
}
static int channel(int i, char *ip) {  /* i-th (0-based) camera channel IP */
    char c[512], *save; strcpy(c, cfg.chans); char *t = strtok_r(c, ",", &save);
    for (int n = 0; t; n++, t = strtok_r(NULL, ",", &save)) if (n == i) { cpy(ip, t, 15); return 1; }
    return 0; }

/* ---- SDK: init, login, config ---- */
static void *trigger_loop(void *);
int NET_DVR_Init(void) {
    LOCK; if (!inited) { inited = 1; load_config(); pthread_t th; pthread_create(&th, NULL, trigger_loop, NULL); pthread_detach(th); }
    UNLOCK; return 1; }
int NET_DVR_SetSDKInitCfg(int type, void *p) { return 1; }
int NET_DVR_GetLastError(void) { return lastErr; }
int NET_DVR_GetCardLastError_Card(void) { return lastErr; }
long NET_DVR_Login_V40(LOGIN_INFO *li, void *devInfo) {
    long id = -1; LOCK;
    if (strcmp(li->addr, cfg.ip) || li->port != (unsigned short) cfg.port) lastErr = 7;          /* no device there */
    else if (strcmp(li->user, cfg.user) || strcmp(li->pass, cfg.pass)) lastErr = 1;              /* wrong user/password */
    else for (id = 0; id < 64 && logged[id]; id++);
    if (id >= 64) id = -1;
    if (id >= 0) { logged[id] = 1; if (devInfo) cpy(devInfo, cfg.serial, 47); }
    UNLOCK; return id; }
int NET_DVR_Logout_V30(long u) { LOCK; int ok = user_ok(u); if (ok) logged[u] = armed[u] = 0; else lastErr = 47; UNLOCK; return ok; }
int NET_DVR_SetDVRMessageCallBack_V31(MSG_CB cb, void *user) { LOCK; msgCb = cb; msgUser = user; UNLOCK; return 1; }
int NET_DVR_SetupAlarmChan_V41(int u, void *param) { LOCK; int h = user_ok(u) ? (armed[u] = 1, u) : (lastErr = 47, -1); UNLOCK; return h; }
int NET_DVR_GetDVRConfig(long u, unsigned cmd, long ch, void *out, unsigned outLen, unsigned *ret) {
    int ok = 1; LOCK;
    if (!user_ok(u)) ok = fail(47);
    else if (cmd == 1100 && outLen >= sizeof(DEVICECFG)) {
        DEVICECFG *d = out; cpy(d->name, cfg.name, 31); cpy(d->serial, cfg.serial, 47); cpy(d->type, cfg.model, 23); d->alarmOut = cfg.doors;
    } else if (cmd == 1000 && outLen >= sizeof(NETCFG)) {
        NETCFG *n = out; cpy(n->eth[0].ip.ip, cfg.ip, 15); mac_bytes(n->eth[0].mac);
    } else if (cmd == 1048 && outLen >= sizeof(IPPARA)) {
        IPPARA *p = out; for (int i = 0; i < 32; i++) p->dev[i].enable = channel(i, p->dev[i].ip.ip);
    } else ok = fail(17);
    UNLOCK; return ok; }
int NET_DVR_SetDVRConfig(int u, unsigned cmd, int ch, DVR_TIME *t, unsigned len) {
    int ok = 1; LOCK;
    if (!user_ok(u)) ok = fail(47);
    else if (cmd != 119 || len < sizeof(DVR_TIME)) ok = fail(17);
    else { struct tm tm = { .tm_year = t->y - 1900, .tm_mon = t->mo - 1, .tm_mday = t->d, .tm_hour = t->h, .tm_min = t->mi,
                            .tm_sec = t->s, .tm_isdst = -1 }; clockOff = mktime(&tm) - time(NULL); }
    UNLOCK; return ok; }
int NET_DVR_ControlGateway(int u, int door, unsigned cmd) {
    int ok = 1; LOCK;
    if (!user_ok(u)) ok = fail(47);
    else if (door < 1 || door > cfg.doors || door > 32) ok = fail(17);
    else { doorOpen[door] = cmd == 1 || cmd == 2; doorOpens[door] += doorOpen[door]; fprintf(stderr, "[hik-stub] door %d %s\n", door, doorOpen[door] ? "open" : "closed"); }
    UNLOCK; return ok; }
int NET_DVR_RemoteControl(long u, unsigned cmd, FACE_CTRL *c, unsigned len) {
    int ok = 1; LOCK; char no[33]; Card *k;
    if (!user_ok(u)) ok = fail(47);
    else if (cmd != 2509 || c->mode != 0) ok = fail(17);
    else if (cpy(no, c->no, 32), !(k = card(no))) ok = fail(10);
    else k->face = 0;
    UNLOCK; return ok; }

/* ---- remote-config sessions: 2560 read cards, 2561 add, 2562 delete, 2567 faces, 2179 card params ---- */
int NET_DVR_StartRemoteConfig(int u, unsigned cmd, void *cond, unsigned len, CFG_CB cb, void *user) {
    int h = -1; LOCK;
    if (!user_ok(u)) lastErr = 47;
    else if (cmd != 2560 && cmd != 2561 && cmd != 2562 && cmd != 2567 && cmd != 2179) lastErr = 23;
    else for (h = 0; h < 64 && sess[h].open; h++);
    if (h >= 64) h = -1;
    if (h >= 0) sess[h] = (Sess){ 1, u, cmd, cmd == 2567 ? ((FACE_COND *) cond)->num : ((CARD_COND *) cond)->num, 0, 0, 0, cb, user };
    UNLOCK; return h; }
int NET_DVR_StopRemoteConfig(int h) { LOCK; int ok = h >= 0 && h < 64 && sess[h].open; if (ok) sess[h].open = 0; else lastErr = 12; UNLOCK; return ok; }
static Sess *session(int h, int cmd) { return h >= 0 && h < 64 && sess[h].open && sess[h].cmd == cmd ? &sess[h] : NULL; }
static void record(Card *k, CARD_RECORD *r) {
    memset(r->no, 0, 32); memcpy(r->no, k->no, strlen(k->no)); memset(r->name, 0, 32); memcpy(r->name, k->name, strlen(k->name));
    memset(r->pwd, 0, 8); memcpy(r->pwd, k->pwd, strlen(k->pwd)); r->emp = k->emp; r->type = k->type; }
int NET_DVR_SendWithRecvRemoteConfig(int h, void *in, unsigned inLen, void *out, unsigned outLen, unsigned *outData) {
    int st = -1; Sess *s; char no[33]; LOCK;
    if ((s = session(h, 2561)) && s->done >= s->want) st = 1002;
    else if (s) {                                                  /* add or replace a card */
        CARD_RECORD *r = in; CARD_STATUS *o = out; Card *k = NULL; cpy(no, r->no, 32); int taken = emp_taken(r->emp, no);
        if (!taken && !(k = card(no)) && ncards < MAXN) { k = &cards[ncards++]; memset(k, 0, sizeof *k); cpy(k->no, no, 32); }
        if (k) { cpy(k->name, r->name, 32); k->emp = r->emp; k->type = r->type; k->valid = 1; if (r->pwd[0]) cpy(k->pwd, r->pwd, 8); }
        memcpy(o->no, r->no, 32); o->err = k ? 0 : taken ? 5 : 11; o->status = k != NULL; s->done++; st = 1000;
    } else if ((s = session(h, 2562)) && s->done >= s->want) st = 1002;
    else if (s) {                                                  /* delete a card (and its face) */
        CARD_SEND *r = in; CARD_STATUS *o = out; Card *k; cpy(no, r->no, 32);
        if ((k = card(no))) *k = cards[--ncards];
        memcpy(o->no, r->no, 32); o->err = k ? 0 : 10; o->status = k != NULL; s->done++; st = 1000;
    } else if ((s = session(h, 2560))) {                           /* read one card */
        CARD_SEND *r = in; Card *k; cpy(no, r->no, 32);
        if (s->done >= s->want || !(k = card(no))) st = 1002; else { record(k, out); s->done++; st = 1000; }
    } else if ((s = session(h, 2567)) && s->done >= s->want) st = 1002;
    else if (s) {                                                  /* set a card's face: a JPEG */
        FACE_RECORD *r = in; FACE_STATUS *o = out; Card *k; cpy(no, r->no, 32); k = card(no);
        int jpeg = r->len > 3 && r->buf && r->buf[0] == 0xFF && r->buf[1] == 0xD8;
        if (k && jpeg) k->face = r->len;
        memcpy(o->no, r->no, 32); o->recv = !k ? 2 : jpeg ? 1 : 3; s->done++; st = 1000;
    } else lastErr = 12;
    UNLOCK; return st; }
int NET_DVR_GetNextRemoteConfig(int h, void *out, unsigned len) {
    int st = -1; Sess *s; LOCK;
    if (!(s = session(h, 2560))) lastErr = 12;
    else if (s->iter >= ncards) st = 1002;
    else { record(&cards[s->iter++], out); st = 1000; }
    UNLOCK; return st; }
int NET_DVR_SendRemoteConfig(int h, unsigned type, CARD_CFG_V50 *c, unsigned len) {
    Sess *s; char no[33], buf[512] = {0}; int st = 1002, err = 0; Card *k; CFG_CB cb; void *user; LOCK;
    if (!(s = session(h, 2179)) || type != 3 || !s->cb) { UNLOCK; return fail(12); }
    cpy(no, c->no, 32); k = card(no);
    if (!k && c->mask == 0x3fff && ncards < MAXN) { k = &cards[ncards++]; memset(k, 0, sizeof *k); cpy(k->no, no, 32); }
    if (!k) err = 10;
    else {
        if (c->mask & 0x1) k->valid = c->valid;
        if (c->mask & 0x4) k->type = c->type;
        if (c->mask & 0x80) cpy(k->pwd, c->pwd, 8);
        if (c->mask == 0x3fff) { k->emp = c->emp; cpy(k->name, c->name, 32); }
        st = 1001;
    }
    memcpy(buf, &st, 4); memcpy(buf + 4, &err, 4); memcpy(buf + 8, c->no, 32);
    cb = s->cb; user = s->pUser; UNLOCK;
    cb(0, buf, sizeof buf, user);                                  /* one status per card, like the device's answer */
    return 1; }

/* ---- ISAPI through the SDK tunnel ---- */
static int answer(XML_OUT *o, const char *body, int code, const char *text) {
    if (o->out && o->outLen > 0) snprintf(o->out, o->outLen, "%s", body);
    if (o->status && o->statusLen > 0) snprintf(o->status, o->statusLen, "<ResponseStatus><statusCode>%d</statusCode><statusString>%s</statusString></ResponseStatus>", code, text);
    return code == 1 ? 1 : fail(code == 4 ? 29 : 17); }
static int ok_xml(XML_OUT *o) { return answer(o, "<ResponseStatus><statusCode>1</statusCode><statusString>OK</statusString></ResponseStatus>", 1, "OK"); }
static void keep(char **slot, const char *body) { free(*slot); *slot = strdup(body); }
int NET_DVR_STDXMLConfig(int u, XML_IN *in, XML_OUT *o) {
    char req[1024] = {0}, m[16] = {0}, path[1000] = {0}, v[256], *body; int ok = 0, n;
    if (in->url) memcpy(req, in->url, in->urlLen < 1023 ? in->urlLen : 1023);
    body = dup_n(in->in && in->inLen > 0 ? in->in : "", in->in && in->inLen > 0 ? in->inLen : 0);
    sscanf(req, "%15s %999s", m, path); LOCK;
    if (!user_ok(u)) ok = fail(47);
    else if (!strncmp(body, "<?xml", 5) && strncmp(body, "<?xml version=", 14)) ok = answer(o, "", 5, "Invalid XML Format");
    else if (strstr(path, "/ISAPI/AccessControl/httpRemoteAuthCfg") == path) {
        if (!strcmp(m, "PUT")) { keep(&remoteAuth, body); ok = answer(o, "{\"statusCode\":1,\"statusString\":\"OK\",\"subStatusCode\":\"ok\"}", 1, "OK"); }
        else ok = answer(o, remoteAuth ? remoteAuth : "{}", 1, "OK");
    } else if (strstr(path, "/ISAPI/AccessControl/AcsCfg") == path && !strcmp(m, "PUT")) {
        keep(&acsCfg, body); ok = answer(o, "{\"statusCode\":1,\"statusString\":\"OK\",\"subStatusCode\":\"ok\"}", 1, "OK");
    } else if (!strcmp(path, "/ISAPI/Event/notification/httpHosts") && !strcmp(m, "PUT")) {
        keep(&httpHosts, body); ok = ok_xml(o);
    } else if (!strcmp(path, "/ISAPI/Intelligent/FDLib") && !strcmp(m, "GET")) {
        char x[8192] = "<FDLibBaseCfgList>"; 
        for (int i = 0; i < nlibs; i++) snprintf(x + strlen(x), sizeof x - strlen(x), "<FDLibBaseCfg><id>%d</id><FDID>%s</FDID><name>%s</name></FDLibBaseCfg>", i + 1, libs[i].fdid, libs[i].name);
        strcat(x, "</FDLibBaseCfgList>"); ok = answer(o, x, 1, "OK");
    } else if (!strcmp(path, "/ISAPI/Intelligent/FDLib") && !strcmp(m, "POST") && tag(body, "name", v, 64) && nlibs < 32) {
        char x[512]; snprintf(libs[nlibs].fdid, 16, "%d", nextId++); cpy(libs[nlibs].name, v, 63);
        snprintf(x, sizeof x, "<FDLibInfoList><FDLibInfo><id>%d</id><name>%s</name><FDID>%s</FDID></FDLibInfo></FDLibInfoList>", nlibs + 1, v, libs[nlibs].fdid);
        nlibs++; ok = answer(o, x, 1, "OK");
    } else if (!strcmp(path, "/ISAPI/Intelligent/FDLib/FDSearch") && !strcmp(m, "POST")) {
        char fdid[16] = "", x[65536]; int pos = 0, max = 0, total = 0, k = 0;
        tag(body, "FDID", fdid, 16); if (tag(body, "searchResultPosition", v, 16)) pos = atoi(v); if (tag(body, "maxResults", v, 16)) max = atoi(v);
        for (int i = 0; i < npics; i++) total += !strcmp(pics[i].fdid, fdid);
        for (int i = 0, seen = 0; i < npics && k < max; i++) if (!strcmp(pics[i].fdid, fdid) && seen++ >= pos) k++;
        n = snprintf(x, sizeof x, "<FDSearchResult><responseStatus>true</responseStatus><responseStatusStrg>%s</responseStatusStrg><numOfMatches>%d</numOfMatches><totalMatches>%d</totalMatches>%s",
                     k ? "OK" : "NO MATCH", k, total, k ? "<MatchList>" : "");
        for (int i = 0, seen = 0, c = 0; i < npics && c < k; i++) if (!strcmp(pics[i].fdid, fdid) && seen++ >= pos && ++c)
            n += snprintf(x + n, sizeof x - n, "<MatchElement><FDID>%s</FDID><PID>%s</PID><name>%s</name><certificateNumber>%s</certificateNumber></MatchElement>", pics[i].fdid, pics[i].pid, pics[i].name, pics[i].cert);
        snprintf(x + n, sizeof x - n, "%s</FDSearchResult>", k ? "</MatchList>" : ""); ok = answer(o, x, 1, "OK");
    } else if (!strcmp(m, "DELETE") && sscanf(path, "/ISAPI/Intelligent/FDLib/%15[^/]/picture/%15s", v, v + 16) == 2) {
        int f = 0; for (int i = 0; i < npics; i++) if (!strcmp(pics[i].fdid, v) && !strcmp(pics[i].pid, v + 16)) { pics[i--] = pics[--npics]; f = 1; }
        ok = f ? ok_xml(o) : answer(o, "", 4, "Invalid Operation");
    } else if (!strcmp(m, "DELETE") && sscanf(path, "/ISAPI/Intelligent/FDLib/%15s", v) == 1) {
        int f = 0; for (int i = 0; i < nlibs; i++) if (!strcmp(libs[i].fdid, v)) { libs[i--] = libs[--nlibs]; f = 1; }
        for (int i = 0; f && i < npics; i++) if (!strcmp(pics[i].fdid, v)) pics[i--] = pics[--npics];
        ok = f ? ok_xml(o) : answer(o, "", 4, "Invalid Operation");
    } else ok = answer(o, "", 4, "Invalid Operation");
    UNLOCK; free(body); return ok; }

/* ---- face-library picture upload (type 39) ---- */
int NET_DVR_UploadFile_V40(int u, unsigned type, FACELIB_COND *c, unsigned len, const char *file, void *out, unsigned outLen) {
    int h = -1; LOCK;
    if (!user_ok(u)) lastErr = 47;
    else if (type != 39) lastErr = 23;
    else { int f = 0; for (int i = 0; i < nlibs; i++) f |= !strcmp(libs[i].fdid, c->fdid);
           if (!f) lastErr = 17; else { for (h = 0; h < 64 && sess[h].open; h++); if (h < 64) { sess[h] = (Sess){ 1, u, 39 }; cpy(sess[h].fdid, c->fdid, 15); } else h = -1; } }
    UNLOCK; return h; }
int NET_DVR_UploadSend(int h, SEND_IN *p, void *out) {
    Sess *s; int r = -1; LOCK;
    if (!(s = session(h, 39)) || !p->data || p->len <= 3) lastErr = 17;
    else if (p->data[0] != 0xFF || p->data[1] != 0xD8 || npics >= MAXN) { s->state = 3; r = 0; }   /* not a JPEG: upload fails */
    else { Pic *q = &pics[npics++]; char *x = dup_n(p->append ? p->append : "", p->append ? p->appendLen : 0);
           memset(q, 0, sizeof *q); cpy(q->fdid, s->fdid, 15); snprintf(q->pid, 16, "%d", nextId++); q->len = p->len;
           tag(x, "name", q->name, 64); tag(x, "certificateNumber", q->cert, 64); free(x);
           strcpy(s->pid, q->pid); s->state = 1; r = 0; }
    UNLOCK; return r; }
int NET_DVR_GetUploadState(int h, unsigned *progress) { Sess *s; int st = -1; LOCK; if ((s = session(h, 39))) { st = s->state ? s->state : 2; if (progress) *progress = st == 1 ? 100 : 0; } else lastErr = 12; UNLOCK; return st; }
int NET_DVR_GetUploadResult(int h, UPLOAD_RET *r, unsigned len) { Sess *s; int ok; LOCK; if ((ok = (s = session(h, 39)) && s->state == 1)) cpy(r->url, s->pid, 239); else lastErr = 12; UNLOCK; return ok; }
int NET_DVR_UploadClose(int h) { LOCK; int ok = session(h, 39) != NULL; if (ok) sess[h].open = 0; else lastErr = 12; UNLOCK; return ok; }

/* ---- the device's own messages: alarms through the registered callback, remote checks over HTTP ---- */
static int raise_alarm(int cmd, void *info, int len, char *out, int outLen) {
    ALARMER who = {{0}}; MSG_CB cb; void *user; int on = 0; LOCK;
    for (int i = 0; i < 64; i++) on |= armed[i];
    cpy(who.ip, cfg.ip, 63); mac_bytes(who.mac); cb = on ? msgCb : NULL; user = msgUser; UNLOCK;
    if (!cb) return snprintf(out, outLen, "not armed\n");
    cb(cmd, &who, info, len, user); return snprintf(out, outLen, "raised 0x%x\n", cmd); }
static int http_post(const char *url, const char *type, const char *body, char *out, int outLen) {
    char host[64], path[256] = "/"; int port = 80, fd, n = 0, r; struct sockaddr_in a = { .sin_family = AF_INET };
    if (sscanf(url, "http://%63[^:/]:%d%255s", host, &port, path) < 2 || inet_pton(AF_INET, host, &a.sin_addr) != 1) return snprintf(out, outLen, "bad url %s\n", url);
    a.sin_port = htons(port); struct timeval tv = { 10, 0 };
    if ((fd = socket(AF_INET, SOCK_STREAM, 0)) < 0) return 0;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (connect(fd, (struct sockaddr *) &a, sizeof a)) { close(fd); return snprintf(out, outLen, "cannot reach %s\n", url); }
    dprintf(fd, "POST %s HTTP/1.1\r\nHost: %s:%d\r\nContent-Type: %s\r\nContent-Length: %zu\r\nConnection: close\r\n\r\n%s", path, host, port, type, strlen(body), body);
    while (n < outLen - 1 && (r = read(fd, out + n, outLen - 1 - n)) > 0) n += r;
    out[n] = 0; close(fd); char *b = strstr(out, "\r\n\r\n"); if (b) memmove(out, b + 4, strlen(b + 4) + 1);
    return strlen(out); }
static int remote(Card *k, const char *no, float temp, int beat, char *out, int outLen) {
    char url[300] = "", body[2048], ts[32], tail[16], ip[64] = "", port[8] = "", path[128] = ""; DVR_TIME t; now(&t);
    static int serial; int sn = ++serial, st;
    snprintf(ts, 32, "%04d-%02d-%02dT%02d:%02d:%02d+08:00", t.y, t.mo, t.d, t.h, t.mi, t.s);
    cpy(tail, cfg.serial + (strlen(cfg.serial) > 9 ? strlen(cfg.serial) - 9 : 0), 15);
    LOCK; if (remoteAuth) json_str(remoteAuth, beat ? "heartBeatAddress" : "remoteAuthAddress", url, sizeof url);
    else if (httpHosts) { tag(httpHosts, "ipAddress", ip, 64); tag(httpHosts, "portNo", port, 8); tag(httpHosts, "url", path, 128);
                          snprintf(url, sizeof url, "http://%s:%s%s", ip, port, path); }
    int json = remoteAuth != NULL; UNLOCK;
    if (!url[0]) return snprintf(out, outLen, "no remote check configured\n");
    if (json && beat) { snprintf(body, sizeof body, "sn=%s&timestamp=%ld", tail, (long) time(NULL));
                        return http_post(url, "application/x-www-form-urlencoded", body, out, outLen); }
    if (json) snprintf(body, sizeof body, "{\"serialNo\":%d,\"sn\":\"%s\",\"userNo\":\"%d\",\"cardNo\":\"%s\",\"name\":\"%s\",\"temperature\":\"%.1f\",\"temperatureAbnormal\":%d}",
                       sn, tail, k ? k->emp : 0, no, k ? k->name : "", temp, temp > 37.3f ? 1 : 0);
    else snprintf(body, sizeof body, "--MIME_boundary\r\nContent-Disposition: form-data; name=\"AccessControllerEvent\"\r\n\r\n"
                  "{\"ipAddress\":\"%s\",\"portNo\":%d,\"protocol\":\"HTTP\",\"macAddress\":\"%s\",\"dateTime\":\"%s\",\"eventType\":\"%s\",\"eventState\":\"active\""
                  ",\"AccessControllerEvent\":{\"remoteCheck\":true,\"deviceName\":\"%s\",\"majorEventType\":5,\"subEventType\":1,\"cardNo\":\"%s\",\"name\":\"%s\",\"employeeNoString\":\"%d\",\"serialNo\":%d,\"currTemperature\":%.1f,\"isAbnomalTemperature\":%s}}\r\n--MIME_boundary--\r\n",
                  cfg.ip, cfg.port, cfg.mac, ts, beat ? "heartBeat" : "AccessControllerEvent", cfg.name, no, k ? k->name : "", k ? k->emp : 0, sn, temp, temp > 37.3f ? "true" : "false");
    st = http_post(url, json ? "application/json" : "multipart/form-data; boundary=MIME_boundary", body, out, outLen);
    if (!beat) { int pass = strstr(out, "\"checkResult\":\"success\"") != NULL; LOCK;
                 snprintf(lastCheck, sizeof lastCheck, "card %s serialNo %d -> %s", no, sn, pass ? "success" : "failed");
                 if (pass && cfg.doors > 0) doorOpens[1]++;
                 UNLOCK; }
    return st; }
static int state(char *out, int n) {
    DVR_TIME t; now(&t); int l, u = 0, a = 0; LOCK; for (int i = 0; i < 64; i++) u += logged[i], a += armed[i];
    l = snprintf(out, n, "device serial=%s name=%s model=%s ip=%s:%d mac=%s\nclock %04d-%02d-%02d %02d:%02d:%02d\nlogins %d armed %d callback %s\n",
                 cfg.serial, cfg.name, cfg.model, cfg.ip, cfg.port, cfg.mac, t.y, t.mo, t.d, t.h, t.mi, t.s, u, a, msgCb ? "set" : "none");
    for (int i = 0; i < ncards && l < n; i++) l += snprintf(out + l, n - l, "card %s emp=%d name=%s type=%d valid=%d password=%s face=%d\n", cards[i].no, cards[i].emp, cards[i].name, cards[i].type, cards[i].valid, cards[i].pwd, cards[i].face);
    for (int i = 1; i <= cfg.doors && i <= 32 && l < n; i++) l += snprintf(out + l, n - l, "door %d %s opens=%d\n", i, doorOpen[i] ? "open" : "closed", doorOpens[i]);
    for (int i = 0; i < nlibs && l < n; i++) l += snprintf(out + l, n - l, "lib %s %s\n", libs[i].fdid, libs[i].name);
    for (int i = 0; i < npics && l < n; i++) l += snprintf(out + l, n - l, "picture lib=%s pid=%s name=%s cert=%s bytes=%d\n", pics[i].fdid, pics[i].pid, pics[i].name, pics[i].cert, pics[i].len);
    char ra[300] = "-", hh[300] = "-", ip[64] = "", port[8] = "", path[128] = "";
    if (remoteAuth) json_str(remoteAuth, "remoteAuthAddress", ra, sizeof ra);
    if (httpHosts && tag(httpHosts, "ipAddress", ip, 64) && tag(httpHosts, "portNo", port, 8) && tag(httpHosts, "url", path, 128)) snprintf(hh, sizeof hh, "http://%s:%s%s", ip, port, path);
    if (l < n) l += snprintf(out + l, n - l, "remoteAuth %s\nacsCfg %s\nhttpHosts %s\nlastRemoteCheck %s\n", ra, acsCfg ? "set" : "-", hh, lastCheck[0] ? lastCheck : "-");
    UNLOCK; return l < n ? l : n - 1; }

int HIKSTUB_Command(const char *line, char *out, int outLen) {
    char c[16] = "", a[64] = "", b[64] = "", d[64] = ""; int n = sscanf(line, "%15s %63s %63s %63s", c, a, b, d); Card *k; LOCK;
    k = n > 1 ? card(a) : NULL; Card kc = k ? *k : (Card){{0}}; if (k) k = &kc; UNLOCK;
    if (!strcmp(c, "state")) return state(out, outLen);
    if (!strcmp(c, "clock") && n > 1) { LOCK; clockOff += atol(a); UNLOCK; return snprintf(out, outLen, "clock moved %s s\n", a); }
    if (!strcmp(c, "remote") && n > 1) return remote(k, a, n > 2 ? atof(b) : 0, 0, out, outLen);
    if (!strcmp(c, "heartbeat")) return remote(NULL, "", 0, 1, out, outLen);
    if ((!strcmp(c, "swipe") || !strcmp(c, "face")) && n > 1) {
        static ACS_ALARM al; static float temp; int face = c[0] == 'f'; float tv = atof(face ? b : d);
        if (face && (!k || !k->face)) return snprintf(out, outLen, "no face for card %s\n", a);
        memset(&al, 0, sizeof al); al.major = 5; now(&al.t); cpy(al.no, a, 31); al.door = !face && n > 2 ? atoi(b) : 1;
        al.minor = face ? 0x4b : !k ? 0x09 : (k->valid && k->type != 3) ? 0x01 : 0x06;
        if (k) al.emp = k->emp;
        if (tv != 0) { temp = tv; al.ext = &temp; }
        return raise_alarm(0x5002, &al, sizeof al, out, outLen);
    }
    if (!strcmp(c, "match") && n > 2) {
        static MATCH_ALARM m; int f = 0; memset(&m, 0, sizeof m); LOCK;
        for (int i = 0; i < npics; i++) if (!strcmp(pics[i].pid, a)) { cpy(m.name, pics[i].name, 31); cpy(m.cert, pics[i].cert, 31); f = 1; }
        f = f && channel(atoi(b) - 1, m.ip.ip); UNLOCK;
        if (!f) return snprintf(out, outLen, "no picture %s or channel %s\n", a, b);
        m.sim = 0.92f; m.age = 30; m.glasses = 2;
        return raise_alarm(0x2902, &m, sizeof m, out, outLen);
    }
    return snprintf(out, outLen, "unknown command: %s\n", line);
}
static void *trigger_loop(void *arg) {
    int fd = socket(AF_INET, SOCK_DGRAM, 0); struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(cfg.trigger_port) }, from;
    inet_pton(AF_INET, "127.0.0.1", &a.sin_addr);
    if (bind(fd, (struct sockaddr *) &a, sizeof a)) { fprintf(stderr, "[hik-stub] trigger port %d busy, commands only in-process\n", cfg.trigger_port); close(fd); return NULL; }
    static char in[512], out[60000];
    for (;;) { socklen_t fl = sizeof from; int r = recvfrom(fd, in, sizeof in - 1, 0, (struct sockaddr *) &from, &fl); if (r <= 0) continue;
               in[r] = 0; int l = HIKSTUB_Command(in, out, sizeof out); sendto(fd, out, l, 0, (struct sockaddr *) &from, fl); }
    return arg; }
