#!/usr/bin/env python3
"""Stand-in for the school cloud that commands the edge gateway (the server behind qz.server.baseurl): the HTTP
API the gateway calls (envelope {code, msg, data}), the IoT dynamic registration /auth/register/device, and the
cloud side of invokeThingsService (an RRPC call over the MQTT broker). Not the real cloud: it serves what its JSON
data file holds, keeps what the gateway sends, and lets one read that back under /_stub/. Listens on 127.0.0.1 only.

  python3 stubs/cloud/cloud.py stubs/cloud/sample-school.json --gateway-mac AA:BB:CC:DD:EE:FF [--port 18080]

Read back: GET /_stub/received (all kinds), /_stub/received/<kind> (devices, entryRecords, temperatures, visitors,
uploads, pings, accredit, iot, callbacks), /_stub/requests (every call), /_stub/data (current data). Change data:
POST /_stub/data/<devices|users|faces|guardRules|leaves|locations|departments> (JSON object, upsert by key),
DELETE /_stub/data/<kind>/<key> (a device with its IoT registration). POST /_stub/outage?on=1|0 drops every cloud
call (server down) or not. POST /_stub/iot/publish {topic, payload} publishes to the gateway. POST /_stub/callback/...
is a callback receiver.
"""
import argparse, email.parser, hashlib, itertools, json, os, re, secrets, socket, struct, sys, tempfile, threading, time
from collections import deque
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

DEV_FIELDS = ("id", "deviceId", "parentId", "name", "mac", "ip", "sn", "config", "locationCodeId", "basePackageName",
              "basePackageVersion", "installTime", "manufacture", "model")
KEYS = {"devices": "mac", "users": "id", "faces": "id", "guardRules": "schoolPeroidId", "leaves": "id",
        "locations": "id", "departments": "id"}
LOCK = threading.RLock()
ROUTES, RECEIVED, REQUESTS, OUTAGE = [], {}, deque(maxlen=5000), {"on": False}
SEQ = itertools.count(1)
D, ARGS, DATA_DIR = {}, None, "."

def route(method, pattern):
    def deco(fn):
        ROUTES.append((method, re.compile(pattern + "$"), fn))
        return fn
    return deco

def ok(data=None, msg="success"):
    return {"code": 200, "msg": msg, "data": data}

def fail(code, msg):
    return {"code": code, "msg": msg, "data": None}

def q1(q, key):
    return (q.get(key) or [None])[0]

def keep(kind, item):
    with LOCK:
        lst = RECEIVED.setdefault(kind, [])
        lst.append(dict(item, _at=time.strftime("%Y-%m-%d %H:%M:%S")) if isinstance(item, dict) else item)
        del lst[:-2000]

def ts(v):
    if isinstance(v, (int, float)):
        return v / 1000
    return datetime.strptime(str(v)[:19], "%Y-%m-%d %H:%M:%S").timestamp() if v else 0

# ---- data -------------------------------------------------------------------------------------------------
def load(path, mac):
    text = open(path, encoding="utf-8").read()
    if mac:
        text = text.replace("${GATEWAY_MAC}", mac)
    elif "${GATEWAY_MAC}" in text:
        print("[cloud] warning: no --gateway-mac / $GATEWAY_MAC: the gateway's MAC stays a placeholder", file=sys.stderr)
    d = json.loads(text)
    for k in KEYS:
        d.setdefault(k, [])
    d.setdefault("iot", {}).setdefault("deviceSecrets", {})
    D.clear()
    D.update(d)
    for dev in D["devices"]:
        norm_device(dev)

def norm_device(dev):
    dev["id"] = dev["deviceId"] = dev.get("id") or dev.get("deviceId") or max([x.get("id") or 0 for x in D["devices"]] + [500]) + 1
    c = dev.get("config")
    if isinstance(c, dict):
        if isinstance(c.get("subDeviceConfig"), dict):
            c["subDeviceConfig"] = json.dumps(c["subDeviceConfig"], ensure_ascii=False)
        dev["config"] = json.dumps(c, ensure_ascii=False)

def find(kind, key, value):
    return next((x for x in D[kind] if value is not None and str(x.get(key)).lower() == str(value).lower()), None)

def dev_out(dev, childs=False):
    o = {k: dev.get(k) for k in DEV_FIELDS}
    if childs:
        o["childs"] = [dev_out(c) for c in D["devices"] if c.get("parentId") is not None and c["parentId"] == dev["id"]]
    return o

def school_ok(sid):
    return str(sid) == str(D["school"]["id"])

def host(h):
    return h.headers.get("Host") or "127.0.0.1:%d" % ARGS.port

def face_out(f, h):
    o = {k: v for k, v in f.items() if k != "file"}
    if f.get("file"):
        o["userfaceImg"] = "http://%s/files/%s" % (host(h), f["file"])
        p = os.path.join(DATA_DIR, f["file"])
        if os.path.isfile(p):
            o["imgMd5"] = hashlib.md5(open(p, "rb").read()).hexdigest()
    return o

def user_faces(uid, h):
    return [face_out(f, h) for f in D["faces"] if str(f.get("userId")) == str(uid)]

def user_locations(u):
    ids = []
    for dp in u.get("depts") or []:
        ids += (find("departments", "id", dp.get("id")) or {}).get("locationIds", [])
    for did in u.get("deviceIds") or []:
        ids.append((find("devices", "id", did) or {}).get("locationCodeId"))
    return list(dict.fromkeys(i for i in ids if i is not None))

def dept_tree(parent=0):
    return [dict({k: v for k, v in d.items() if k != "locationIds"}, children=dept_tree(d["id"]))
            for d in D["departments"] if (d.get("parentId") or 0) == parent]

def dept_and_children(did):
    out = {did}
    for d in D["departments"]:
        if d.get("parentId") == did:
            out |= dept_and_children(d["id"])
    return out

def user_model(u, h):
    faces, d0 = user_faces(u["id"], h), (u.get("depts") or [{}])[0]
    return dict(u, faces=faces, userFaceIds=[f["id"] for f in faces], userFaceId=faces[-1]["id"] if faces else None,
                deptId=d0.get("id"), deptName=d0.get("name"))

def by_ids(kind, ids):
    want = {str(i) for i in ids or []}
    return [x for x in D[kind] if str(x.get("id")) in want]

# ---- devices and the school ---------------------------------------------------------------------------------
@route("POST", "/device/get_device_with_mac")
def device_with_mac(h, m, q, b):
    dev = find("devices", "mac", q1(q, "macAddress"))
    return ok(dev_out(dev, q1(q, "getChild") == "true")) if dev else fail(404, "no device with mac %s" % q1(q, "macAddress"))

@route("POST", "/device/add/device")
def add_device(h, m, q, b):
    if not isinstance(b, dict) or not (b.get("mac") or b.get("id") or b.get("deviceId")):
        return fail(400, "a device with a mac is expected")
    b = {k: v for k, v in b.items() if k in DEV_FIELDS and v is not None}
    if b.get("locationCodeId") is not None and not find("locations", "id", b["locationCodeId"]):
        return fail(400, "location %s is not in the school" % b["locationCodeId"])
    with LOCK:
        dev = find("devices", "id", b.get("id") or b.get("deviceId")) or find("devices", "mac", b.get("mac"))
        if dev is None:
            dev = {}
            norm_device(dev)
            D["devices"].append(dev)
        dev.update({k: v for k, v in b.items() if k not in ("id", "deviceId")})
    keep("devices", dict(b, _op="add/device", _id=dev["id"]))
    return ok(dev_out(dev))

@route("POST", r"/device/save/school/(\d+)/device")
def save_device(h, m, q, b):
    d = (b or {}).get("deviceDo") or {}
    dev = find("devices", "id", d.get("id"))
    if not school_ok(m[1]) or dev is None:
        return fail(404, "no device %s in school %s" % (d.get("id"), m[1]))
    with LOCK:
        dev.update({k: v for k, v in d.items() if k in DEV_FIELDS and k not in ("id", "deviceId") and v is not None})
    keep("devices", dict(b, _op="save/school/device"))
    return ok(dev_out(dev))

@route("GET", r"/device/list/school/devices")
def school_devices(h, m, q, b):
    return ok([dev_out(d) for d in D["devices"]]) if school_ok(q1(q, "schoolId")) else fail(404, "no such school")

@route("GET", "/device/ping")
def ping(h, m, q, b):
    keep("pings", {"online": q1(q, "online"), "offline": q1(q, "offline")})
    return ok(int(time.time() * 1000))

def accredit(h, m, q, b):
    if not isinstance(b, list):
        return fail(400, "a list of MACs is expected")
    res = {}
    for mac in b:
        dev = find("devices", "mac", mac)
        res[mac] = bool(dev) and dev.get("activated", True) is not False
    keep("accredit", {"macs": b, "result": res})
    return ok(res)

@route("GET", r"/locationCode/(\d+)/detail")
def location_detail(h, m, q, b):
    loc = find("locations", "id", m[1])
    return ok(dict(loc, schoolId=D["school"]["id"])) if loc else fail(404, "no location %s" % m[1])

@route("GET", r"/org/(\d+)/info")
def org_info(h, m, q, b):
    return ok(D["school"]) if school_ok(m[1]) else fail(404, "no school %s" % m[1])

@route("GET", r"/locationCode/list/school/(\d+)/locations")
def school_locations(h, m, q, b):
    return ok(D["locations"]) if school_ok(m[1]) else fail(404, "no such school")

@route("GET", r"/org/dept/(\d+)/locations")
def dept_locations(h, m, q, b):
    dept = find("departments", "id", m[1])
    return ok(by_ids("locations", dept.get("locationIds"))) if dept else fail(404, "no department %s" % m[1])

@route("GET", "/org/dept/tree")
def dept_tree_route(h, m, q, b):
    return ok(dept_tree()) if any(school_ok(s) for s in (q1(q, "schoolIds") or "").split(",")) else fail(404, "no such school")

# ---- users, faces, rules, leaves ------------------------------------------------------------------------------
@route("GET", r"/device/get/school/(\d+)/userInfos")
def school_user_infos(h, m, q, b):
    return ok(D["users"]) if school_ok(m[1]) else fail(404, "no such school")

@route("GET", "/user/list/school/baseUserInfos")
def school_base_users(h, m, q, b):
    return school_user_infos(h, [None, q1(q, "schoolId")], q, b)

@route("GET", r"/user/list/school/(\d+)/users")
def school_users(h, m, q, b):
    return school_user_infos(h, m, q, b)

@route("POST", "/user/list/baseUserInfos")
def base_user_infos(h, m, q, b):
    return ok(by_ids("users", b)) if school_ok(q1(q, "schoolId")) else fail(404, "no such school")

@route("GET", r"/user/(\d+)/model")
def user_model_route(h, m, q, b):
    u = find("users", "id", m[1])
    return ok(user_model(u, h)) if u else fail(404, "no user %s" % m[1])

@route("POST", "/face/list/userFaces")
def user_faces_route(h, m, q, b):
    want = {str(i) for i in b or []}
    return ok([face_out(f, h) for f in D["faces"] if str(f.get("userId")) in want])

@route("GET", r"/face/list/school/(\d+)/faces")
def school_faces(h, m, q, b):
    return ok([face_out(f, h) for f in D["faces"]]) if school_ok(m[1]) else fail(404, "no such school")

@route("GET", r"/face/list/school/(\d+)/userFaceInfos")
def school_user_face_infos(h, m, q, b):
    if not school_ok(m[1]):
        return fail(404, "no such school")
    dept = q1(q, "deptId")
    depts = ({int(dept)} if q1(q, "returnDeptChild") != "true" else dept_and_children(int(dept))) if (dept or "").isdigit() else None
    roles = {int(r) for v in q.get("roleIds", []) for r in re.findall(r"\d+", v)}
    return ok([user_model(u, h) for u in D["users"]
               if (depts is None or any(d.get("id") in depts for d in u.get("depts") or []))
               and (not roles or any(r.get("id") in roles for r in u.get("roles") or []))])

@route("GET", r"/locationCode/user/(\d+)/locations")
def user_locations_route(h, m, q, b):
    u = find("users", "id", m[1])
    return ok(user_locations(u)) if u else fail(404, "no user %s" % m[1])

@route("POST", r"/locationCode/list/school/(\d+)/userLocations")
def users_locations(h, m, q, b):
    return ok([{"userId": u["id"], "locationList": user_locations(u)} for u in by_ids("users", b)])

@route("GET", r"/config/list/school/(\d+)/AccessControlConfigs")
def guard_rules(h, m, q, b):
    return ok(D["guardRules"]) if school_ok(m[1]) else fail(404, "no such school")

@route("POST", r"/leave/list/(\d+)/leaveBaseInfos/AfterNow")
def leaves_after_now(h, m, q, b):
    return ok([x for x in D["leaves"] if ts(x.get("endTime")) > time.time()]) if school_ok(m[1]) else fail(404, "no such school")

@route("POST", "/leave/list/leaveBaseInfos")
def leaves_by_id(h, m, q, b):
    return ok(by_ids("leaves", b))

# ---- what the gateway reports ---------------------------------------------------------------------------------
def saver(kind):
    def fn(h, m, q, b):
        if not isinstance(b, list):
            return fail(400, "a JSON list is expected")
        for r in b:
            keep(kind, r)
        return ok(len(b))
    return fn

route("POST", "/record/save/entryRecords")(saver("entryRecords"))
route("POST", "/temperature/save/batch/user")(saver("temperatures"))
route("PUT", "/visitor/save/visitorRecords")(saver("visitors"))

@route("POST", "/article/upload/qnBucket/img")
def upload(h, m, q, b):
    msg = email.parser.BytesParser().parsebytes(
        b"Content-Type: " + h.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + (b if isinstance(b, bytes) else b""))
    parts = {p.get_param("name", header="content-disposition"): p for p in (msg.get_payload() if msg.is_multipart() else [])}
    if "image" not in parts:
        return fail(400, "multipart part 'image' is missing")
    data = parts["image"].get_payload(decode=True) or b""
    name = "%d-%s" % (next(SEQ), os.path.basename(q1(q, "filePath") or parts["image"].get_filename() or "image.jpg"))
    with open(os.path.join(ARGS.upload_dir, name), "wb") as f:
        f.write(data)
    url = "http://%s/_stub/uploads/%s" % (host(h), name)
    keep("uploads", {"bucketName": q1(q, "bucketName"), "filePath": q1(q, "filePath"), "size": len(data), "url": url})
    return ok(url)

# ---- IoT ------------------------------------------------------------------------------------------------------
def mqtt(topic, payload, wait=0.0):
    """Minimal MQTT 3.1.1 client (QoS 0): publishes payload to topic; with wait, returns the first other message
    that arrives on that topic within wait seconds (an RRPC reply), else None."""
    hst, port = ARGS.mqtt.rsplit(":", 1)
    s = socket.create_connection((hst, int(port)), timeout=3)
    st = lambda x: struct.pack("!H", len(x)) + x

    def send(t, body):
        n, ln = len(body), b""
        while True:
            n, d = divmod(n, 128)
            ln += bytes([d | (0x80 if n else 0)])
            if not n:
                break
        s.sendall(bytes([t]) + ln + body)

    def readn(n):
        out = b""
        while len(out) < n:
            c = s.recv(n - len(out))
            if not c:
                raise OSError("broker closed the connection")
            out += c
        return out

    def recv():
        hd, n, mul = readn(1)[0], 0, 1
        while True:
            c = readn(1)[0]
            n, mul = n + (c & 127) * mul, mul * 128
            if c < 128:
                return hd, readn(n)

    try:
        send(0x10, st(b"MQTT") + b"\x04\x02\x00\x1e" + st(b"cloud-stub-%d" % next(SEQ)))
        if recv()[0] >> 4 != 2:
            raise OSError("no CONNACK")
        if wait:
            send(0x82, b"\x00\x01" + st(topic.encode()) + b"\x00")
            recv()
        send(0x30, st(topic.encode()) + payload)
        end = time.time() + wait
        while time.time() < end:
            s.settimeout(max(0.05, end - time.time()))
            try:
                hd, body = recv()
            except socket.timeout:
                break
            if hd >> 4 == 3:
                msg = body[2 + struct.unpack("!H", body[:2])[0] + (2 if (hd >> 1) & 3 else 0):]
                if msg != payload:
                    return msg
        return None
    finally:
        try:
            send(0xE0, b"")
        except OSError:
            pass
        s.close()

@route("POST", "/auth/register/device")
def iot_register(h, m, q, b):
    b = dict(b if isinstance(b, dict) else {}, **{k: v[0] for k, v in q.items()})
    pk, dn, iot = b.get("productKey"), b.get("deviceName"), D["iot"]
    gw = find("devices", "mac", dn)
    with LOCK:
        if iot.get("productKey") and (pk != iot["productKey"] or b.get("productSecret") != iot.get("productSecret")):
            r = fail(403, "unknown product key or secret")
        elif dn in iot["deviceSecrets"]:
            r = fail(6289, "device already registered")
        elif gw is None or not find("locations", "id", gw.get("locationCodeId")):
            r = fail(6100, "device is not in a school")
        else:
            iot["deviceSecrets"][dn] = secrets.token_hex(16)
            r = ok({"productKey": pk, "deviceName": dn, "deviceSecret": iot["deviceSecrets"][dn]})
    keep("iot", {"op": "register", "deviceName": dn, "code": r["code"]})
    return r

@route("GET", "/device/iot/queryDeviceDetail")
def iot_detail(h, m, q, b):
    dn = q1(q, "deviceName")
    ds = D["iot"]["deviceSecrets"].get(dn)
    if not ds:
        return fail(404, "device %s is not registered on the IoT platform" % dn)
    return ok({"iotId": "iot-" + dn.replace(":", ""), "productKey": q1(q, "productKey"), "productName": "device-gateway",
               "deviceName": dn, "deviceSecret": ds, "nodeType": 0})

@route("POST", "/device/iot/invokeThingsService")
def iot_invoke(h, m, q, b):
    b = b if isinstance(b, dict) else {}
    mid = str(int(time.time() * 1000) * 100 + next(SEQ) % 100)
    topic = "/ext/rrpc/%s/sys/%s/%s/thing/service/%s" % (mid, b.get("productKey"), b.get("deviceName"), b.get("identifier"))
    req = json.dumps({"id": mid, "version": "1.0", "method": "thing.service.%s" % b.get("identifier"), "params": b.get("args") or {}})
    res = {"messageId": mid, "topic": topic}
    try:
        reply = mqtt(topic, req.encode(), ARGS.rrpc_timeout)
        res["error"] = None if reply is not None else "no reply in %ss" % ARGS.rrpc_timeout
    except OSError as e:
        reply, res["error"] = None, "broker %s: %s" % (ARGS.mqtt, e)
    res["success"] = reply is not None
    if reply is not None:
        try:
            res["result"] = json.loads(reply)
        except ValueError:
            res["result"] = reply.decode("utf-8", "replace")
    keep("iot", dict(res, op="invoke", request=b))
    return ok(res)

# ---- the stand-in's own paths ---------------------------------------------------------------------------------
def send_file(base, rel):
    p = os.path.realpath(os.path.join(base, unquote(rel)))
    if not p.startswith(os.path.realpath(base) + os.sep) or not os.path.isfile(p):
        return 404, "text/plain", b"not found"
    return 200, "image/jpeg" if p.lower().endswith((".jpg", ".jpeg")) else "application/octet-stream", open(p, "rb").read()

route("GET", r"/files/(.+)")(lambda h, m, q, b: send_file(DATA_DIR, m[1]))
route("GET", r"/_stub/uploads/(.+)")(lambda h, m, q, b: send_file(ARGS.upload_dir, m[1]))
route("GET", "/_stub/received")(lambda h, m, q, b: ok(RECEIVED))
route("GET", r"/_stub/received/(\w+)")(lambda h, m, q, b: ok(RECEIVED.get(m[1], [])))
route("GET", "/_stub/requests")(lambda h, m, q, b: ok(list(REQUESTS)))
route("GET", "/_stub/data")(lambda h, m, q, b: ok(D))

@route("DELETE", "/_stub/received")
def clear_received(h, m, q, b):
    with LOCK:
        RECEIVED.clear()
        REQUESTS.clear()
    return ok()

@route("POST", r"/_stub/data/(\w+)")
def upsert(h, m, q, b):
    if m[1] not in KEYS or not isinstance(b, dict):
        return fail(400, "POST a JSON object to /_stub/data/<%s>" % "|".join(KEYS))
    with LOCK:
        cur = find(m[1], KEYS[m[1]], b.get(KEYS[m[1]]))
        if cur is None:
            cur = {}
            D[m[1]].append(cur)
        cur.update(b)
        if m[1] == "devices":
            norm_device(cur)
    return ok(cur)

@route("DELETE", r"/_stub/data/(\w+)/(.+)")
def delete(h, m, q, b):
    with LOCK:
        cur = find(m[1], KEYS.get(m[1]), unquote(m[2])) if m[1] in KEYS else None
        if cur is None:
            return fail(404, "not found")
        D[m[1]].remove(cur)
        if m[1] == "devices":  # the school's device goes from the IoT platform too
            D["iot"]["deviceSecrets"].pop(cur.get("mac"), None)
    return ok(cur)

@route("POST", "/_stub/outage")
def outage(h, m, q, b):
    OUTAGE["on"] = q1(q, "on") not in ("0", "false")
    return ok(OUTAGE)

@route("POST", "/_stub/iot/publish")
def iot_publish(h, m, q, b):
    if not isinstance(b, dict) or not b.get("topic"):
        return fail(400, "{topic, payload} expected")
    p = b.get("payload")
    try:
        mqtt(b["topic"], (p if isinstance(p, str) else json.dumps(p)).encode())
    except OSError as e:
        return fail(503, "broker %s: %s" % (ARGS.mqtt, e))
    keep("iot", {"op": "publish", "topic": b["topic"], "payload": p})
    return ok()

@route("POST", r"/_stub/callback(/.*)?")
def callback(h, m, q, b):
    keep("callbacks", {"path": h.path, "body": b})
    return ok()

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        sys.stderr.write("[cloud] %s\n" % (fmt % a))

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            out = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                if n == 0:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(n)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def handle_any(self):
        u = urlsplit(self.path)
        q, raw, ctype = parse_qs(u.query, keep_blank_values=True), self.read_body(), self.headers.get("Content-Type", "")
        if OUTAGE["on"] and not u.path.startswith("/_stub"):
            self.log_message("outage: dropped %s %s", self.command, u.path)
            self.close_connection = True
            return
        body = raw
        if "json" in ctype or raw[:1] in (b"{", b"["):
            try:
                body = json.loads(raw) if raw.strip() else None
            except ValueError:
                body = raw
        elif "x-www-form-urlencoded" in ctype:
            q.update(parse_qs(raw.decode()))
        hits = [(meth, fn, mm) for meth, rx, fn in ROUTES for mm in [rx.match(u.path)] if mm]
        fn = next(((f, mm) for meth, f, mm in hits if meth == self.command), None)
        if fn is None:
            res = (405, fail(405, "method not allowed")) if hits else (404, fail(404, "no such path: " + u.path))
        else:
            try:
                res = fn[0](self, fn[1], q, body)
            except Exception as e:  # a stand-in bug or a malformed request: answer it, keep serving
                res = (500, fail(500, "%s: %s" % (type(e).__name__, e)))
        status, obj = (200, res) if isinstance(res, dict) else res if len(res) == 2 else (res[0], res)
        ctype_out, data = (obj[1], obj[2]) if isinstance(obj, tuple) else \
            ("application/json;charset=UTF-8", json.dumps(obj, ensure_ascii=False, default=str).encode())
        REQUESTS.append({"at": time.strftime("%Y-%m-%d %H:%M:%S"), "method": self.command, "path": u.path, "query": u.query,
                         "status": status, "code": obj.get("code") if isinstance(obj, dict) else None})
        self.send_response(status)
        self.send_header("Content-Type", ctype_out)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

def main():
    global ARGS, DATA_DIR
    ap = argparse.ArgumentParser(description="School cloud stand-in for the edge gateway (listens on 127.0.0.1)")
    ap.add_argument("data", help="JSON data file (school, locations, departments, devices, users, faces, ...)")
    ap.add_argument("--port", type=int, default=18080)
    ap.add_argument("--gateway-mac", default=os.environ.get("GATEWAY_MAC"), help="replaces ${GATEWAY_MAC} in the data file")
    ap.add_argument("--mqtt", default=os.environ.get("CLOUD_MQTT", "127.0.0.1:1883"), help="MQTT broker host:port")
    ap.add_argument("--accredit-path", default="/device/accredit/list", help="the gateway's k12api.device-accredit")
    ap.add_argument("--upload-dir", default=None, help="where uploaded images are kept (default: a new temp dir)")
    ap.add_argument("--rrpc-timeout", type=float, default=5.0, help="seconds invokeThingsService waits for the reply")
    ARGS = ap.parse_args()
    ARGS.upload_dir = ARGS.upload_dir or tempfile.mkdtemp(prefix="cloud-uploads-")
    os.makedirs(ARGS.upload_dir, exist_ok=True)
    DATA_DIR = os.path.dirname(os.path.abspath(ARGS.data))
    load(ARGS.data, ARGS.gateway_mac)
    route("POST", re.escape(ARGS.accredit_path))(accredit)
    ThreadingHTTPServer.request_queue_size = 64
    srv = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    srv.daemon_threads = True
    print("[cloud] school %s, %d devices, %d users: http://127.0.0.1:%d (uploads in %s)" % (
        D["school"]["id"], len(D["devices"]), len(D["users"]), ARGS.port, ARGS.upload_dir), file=sys.stderr, flush=True)
    srv.serve_forever()

if __name__ == "__main__":
    main()
