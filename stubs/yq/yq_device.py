#!/usr/bin/env python3
"""Stand-in for one YQ (haiqing) face terminal: the device the gateway's YQDeviceMainAPI/SysService
drives. The device record's ip is <host>:<port>.

Device protocol (every request needs `authorization: Basic b64(user:password)` from its own settings):
  POST /action/{Op}  body {"operator":Op,"info":{...}}, reply {"operator","code",...} (200 = OK)
    GetSysParam, Subscribe, AddPersons, EditPerson/EditPersonNew, DeletePerson, SearchPerson,
    SearchPersonNum, SearchPersonList, SetSysTime, OpenDoor/OpenDoorShow, SetAudio, CantPass
  POST /webs/login, /webs/getCfgSysNet (text, `root.CFGNET.szMac=...`; needs a login first)
It keeps persons, faces (picURI fetched when it points at this machine), clock, door and audio in memory;
once subscribed it posts a HeartBeat every BeatInterval seconds to the address it was given.
Stand-in controls (not part of the device):
  POST /_stub/verify {"CustomizeID":1,"VerifyStatus":22,"Temperature":36.5,"TemperatureAlarm":0,"Age":0}
       a person at the door: posts VerifyPush to the subscribed Verify URL, opens the door on
       "openDoor":1 and returns {"sent","status","answer"}
  POST /_stub/heartbeat {}, /_stub/snap {"Temperature":36.5}, /_stub/card {"CardNo":"123"}
  POST /_stub/power {"off":10}  drops off the network (closes every connection) for that many seconds
  GET  /_stub/state
Usage: python3 yq_device.py --port 8091 [--user admin] [--password admin] [--device-id 1234567]
       [--mac 02:59:51:00:00:01] [--name YQ-Face] [--version V5.1.2]
"""
import argparse
import base64
import hashlib
import ipaddress
import json
import socket
import threading
import time
import urllib.parse
import urllib.request
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

S = {"persons": {}, "clock_offset": 0.0, "subscribe": None, "door": {"open_count": 0, "last": None},
     "audio": [], "screen": None, "callbacks": [], "webs_sessions": {}, "off_until": 0}
LOCK = threading.Lock()
ARGS = None


def now():
    return datetime.now() + timedelta(seconds=S["clock_offset"])


def is_local(host):
    """True only for addresses of this machine (loopback or bound to one of its interfaces)."""
    try:
        ip = socket.gethostbyname(host)
        if ipaddress.ip_address(ip).is_loopback:
            return True
        with socket.socket() as s:
            s.bind((ip, 0))
        return True
    except OSError:
        return False


def fetch(url):
    """The terminal downloads a face picture from picURI; only URLs on this machine are fetched."""
    host = urllib.parse.urlparse(url).hostname
    if not host or not is_local(host):
        return None, "not fetched (not on this machine)"
    try:
        with urllib.request.urlopen(url, timeout=5) as r:
            return r.read(), None
    except Exception as e:  # noqa: BLE001
        return None, "download failed: %s" % e


def reply(op, code, desc="OK", **kw):
    return dict({"operator": op, "code": code, "desc": desc}, **kw)


def set_picture(p, info):
    data, err = fetch(info["picURI"])
    if err and not err.startswith("not fetched"):
        return err
    p["picURI"], p["FaceID"] = info["picURI"], info.get("FaceID")
    p["pic"] = base64.b64encode(data).decode() if data else None
    p["picNote"] = err or "%d bytes md5 %s" % (len(data), hashlib.md5(data).hexdigest())
    return None


def public(p, pic=False):
    d = {k: v for k, v in p.items() if k not in ("pic", "picNote")}
    return dict(d, Picinfo=p.get("pic")) if pic else d


def action(op, body):
    info = body.get("info") or {}
    dev = ARGS.device_id
    if op == "GetSysParam":
        return reply(op, 200, info={"DeviceID": dev, "Version": ARGS.version, "Name": ARGS.name})
    did = body.get("DeviceID", info.get("DeviceID") if isinstance(info, dict) else None)
    if did is not None and int(did) != dev:
        return reply(op, 464, "DeviceID mismatch")
    persons = S["persons"]
    if op == "Subscribe":
        S["subscribe"] = info
        return reply(op, 200)
    if op == "AddPersons":
        items = info if isinstance(info, list) else [info]
        if len(items) > 1000 or int(body.get("Total", len(items))) != len(items):
            return reply(op, 461, "Total does not match info (max 1000)")
        for it in items:
            cid = int(it["CustomizeID"])
            p = {"IdType": it.get("IdType", 0), "CustomizeID": cid, "Name": it.get("Name"), "PersonType": 0,
                 "MjCardFrom": it.get("MjCardFrom"), "MjCardNo": it.get("MjCardNo"),
                 "isCheckSimilarity": it.get("isCheckSimilarity"), "picURI": None, "FaceID": None}
            if it.get("picURI"):
                err = set_picture(p, it)
                if err:
                    return reply(op, 478, "CustomizeID %d: %s" % (cid, err))
            persons[cid] = p
        return reply(op, 200, info={"Total": len(items)})
    if op in ("EditPerson", "EditPersonNew"):
        p = persons.get(int(info.get("CustomizeID", -1)))
        if p is None:
            return reply(op, 468, "can't find person")
        for k in ("Name", "MjCardFrom", "MjCardNo", "isCheckSimilarity", "PersonType"):
            if k in info:
                p[k] = info[k]
        if info.get("MjCardFrom") == 3 and "MjCardNo" not in info:
            p["MjCardNo"] = None
        if "picURI" in info:
            err = set_picture(p, info)
            if err:
                return reply(op, 478, err)
        return reply(op, 200)
    if op == "DeletePerson":
        ids = [int(i) for i in info.get("CustomizeID") or []]
        if len(ids) > 100 or int(info.get("TotalNum", len(ids))) != len(ids):
            return reply(op, 461, "TotalNum does not match CustomizeID (max 100)")
        gone = [i for i in ids if persons.pop(i, None) is not None]
        return reply(op, 200, info={"Deleted": gone})
    if op == "SearchPerson":
        p = persons.get(int(info.get("SearchID", -1)))
        if p is None:
            return reply(op, 468, "can't find person")
        r = reply(op, 200, info=public(p))
        if info.get("Picture") == 1 and p.get("pic"):
            r["Picinfo"] = p["pic"]
        return r
    ptype = info.get("PersonType", 2) if isinstance(info, dict) else 2
    chosen = [public(persons[k]) for k in sorted(persons) if ptype == 2 or persons[k]["PersonType"] == ptype]
    if op == "SearchPersonNum":
        return reply(op, 200, info={"DeviceID": dev, "PersonNum": len(chosen)})
    if op == "SearchPersonList":
        begin, count = int(info.get("BeginNo", 0)), int(info.get("RequestCount", 0))
        page = chosen[begin:begin + count]
        if not page:
            return reply(op, 468, "can't find person")
        return reply(op, 200, info={"DeviceID": dev, "Listnum": len(page), "List": page})
    if op == "SetSysTime":
        t = datetime(info["Year"], info["Month"], info["Day"], info["Hour"], info["Minute"], info["Second"])
        S["clock_offset"] = (t - datetime.now()).total_seconds()
        return reply(op, 200)
    if op in ("OpenDoor", "OpenDoorShow"):
        S["screen"] = info.get("Msg")
        if info.get("Status") == 1:
            open_door("%s %s" % (op, info.get("Msg") or ""))
        return reply(op, 200)
    if op in ("SetAudio", "CantPass"):
        S["audio"] = (S["audio"] + [{"at": now().isoformat(timespec="seconds"), "AudioType": info.get("AudioType"),
                                     "AudioName": info.get("AudioName"), "by": op}])[-20:]
        return reply(op, 200)
    return reply(op, 404, "unknown operator")


def open_door(why):
    S["door"]["open_count"] += 1
    S["door"]["last"] = {"at": now().isoformat(timespec="seconds"), "by": why}


def push(kind, info, pic=None):
    """Posts a device message to the URL the gateway subscribed for `kind` (Verify, Snap, Card, HeartBeat)."""
    sub = S["subscribe"]
    if not sub:
        return {"error": "not subscribed"}
    url = sub.get("SubscribeAddr", "") + (sub.get("SubscribeUrl") or {}).get(kind, "")
    op = {"Verify": "VerifyPush", "Snap": "SnapPush", "Card": "CardVerify", "HeartBeat": "HeartBeat"}[kind]
    body = {"operator": op, "info": info}
    if pic and (kind != "Verify" or "VerifyWithSnap" in (sub.get("Topics") or [])):
        body["SanpPic"] = "data:image/jpeg;base64," + pic
    host = urllib.parse.urlparse(url).hostname
    if not host or not is_local(host):
        return {"sent": body, "error": "subscribed address %r is not on this machine; not sent" % url}
    req = urllib.request.Request(url, json.dumps(body, ensure_ascii=False).encode(),
                                 {"Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(req, timeout=30) as r:
            status, text = r.status, r.read().decode()
    except urllib.error.HTTPError as e:
        status, text = e.code, e.read().decode()
    except Exception as e:  # noqa: BLE001
        return {"sent": body, "url": url, "error": str(e)}
    try:
        answer = json.loads(text) if text else None
    except ValueError:
        answer = text
    with LOCK:
        S["callbacks"] = (S["callbacks"] + [{"url": url, "operator": op, "status": status, "answer": answer}])[-20:]
    return {"sent": body, "url": url, "status": status, "answer": answer}


def stamp(age=0):
    return (now() - timedelta(seconds=age)).strftime("%Y-%m-%d %H:%M:%S")


def stub(path, req):
    dev = ARGS.device_id
    if path == "/_stub/verify":
        with LOCK:
            p = dict(S["persons"].get(int(req.get("CustomizeID", -1))) or {})
        info = {"DeviceID": dev, "PersonID": p.get("CustomizeID", 0), "CreateTime": stamp(req.get("Age", 0)),
                "Similarity1": 92.5, "Similarity2": 0, "VerifyStatus": req.get("VerifyStatus", 22), "VerfyType": 1,
                "PersonType": p.get("PersonType", 0), "Name": p.get("Name", ""), "MjCardFrom": str(p.get("MjCardFrom") or 0),
                "MjCardNo": p.get("MjCardNo") or 0, "CustomizeID": req.get("CustomizeID", 0), "PersonUUID": "",
                "Temperature": req.get("Temperature", 0), "TemperatureAlarm": req.get("TemperatureAlarm", 0),
                "TemperatureMode": 0, "Sendintime": 1, "Direction": 0}
        r = push("Verify", info, p.get("pic"))
        ans = r.get("answer")
        if isinstance(ans, dict):
            with LOCK:
                S["screen"] = ans.get("showInfo")
                if ans.get("openDoor") == 1:
                    open_door("verify answer for %s" % info["CustomizeID"])
        return r
    if path == "/_stub/heartbeat":
        return push("HeartBeat", {"DeviceID": dev, "Ip": "%s:%d" % (ARGS.host, ARGS.port), "MacAddr": ARGS.mac,
                                  "Time": stamp()})
    if path == "/_stub/snap":
        return push("Snap", {"DeviceID": dev, "CreateTime": stamp(), "Temperature": req.get("Temperature", 0),
                             "TemperatureAlarm": req.get("TemperatureAlarm", 0), "VerifyStatus": 0}, req.get("pic"))
    if path == "/_stub/card":
        card = str(req.get("CardNo", ""))
        with LOCK:
            p = next((x for x in S["persons"].values() if str(x.get("MjCardNo")) == card.lstrip("0")), {})
        return push("Card", {"DeviceID": dev, "CreateTime": stamp(), "CardNo": card, "MjCardNo": card,
                             "CustomizeID": p.get("CustomizeID", 0), "Name": p.get("Name", "")})
    if path == "/_stub/power":
        S["off_until"] = time.time() + float(req.get("off", 10))
        return {"off_until": datetime.fromtimestamp(S["off_until"]).isoformat(timespec="seconds")}
    return None


def heartbeat_loop():
    while True:
        sub = S["subscribe"]
        time.sleep(int((sub or {}).get("BeatInterval") or 30))
        if S["subscribe"] and time.time() >= S["off_until"]:
            stub("/_stub/heartbeat", {})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, obj, ctype="application/json;charset=UTF-8"):
        data = obj.encode() if isinstance(obj, str) else json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def dropped(self):
        if time.time() < S["off_until"] and not self.path.startswith("/_stub/"):
            self.close_connection = True
            self.connection.close()
            return True
        return False

    def authorized(self):
        want = "Basic " + base64.b64encode(("%s:%s" % (ARGS.user, ARGS.password)).encode()).decode()
        if self.headers.get("authorization") == want:
            return True
        self.send(401, {"code": 401, "desc": "Unauthorized"})
        return False

    def do_GET(self):
        if self.dropped():
            return
        if self.path == "/_stub/state":
            with LOCK:
                st = {"device": {"DeviceID": ARGS.device_id, "mac": ARGS.mac, "name": ARGS.name, "version": ARGS.version,
                                 "clock": now().isoformat(timespec="seconds"),
                                 "online": time.time() >= S["off_until"]},
                      "persons": [dict(public(p), picNote=p.get("picNote")) for _, p in sorted(S["persons"].items())],
                      **{k: S[k] for k in ("subscribe", "door", "screen", "audio", "callbacks")}}
            return self.send(200, st)
        self.send(404, {"code": 404, "desc": "not found"})

    def do_POST(self):
        if self.dropped():
            return
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            return self.send(400, {"code": 400, "desc": "bad json"})
        if self.path.startswith("/_stub/"):
            r = stub(self.path, body)
            return self.send(200 if r is not None else 404, r if r is not None else {"desc": "not found"})
        if not self.authorized():
            return
        client = self.client_address[0]
        if self.path.startswith("/action/"):
            op = self.path[len("/action/"):]
            if body.get("operator", op) != op:
                return self.send(200, reply(op, 400, "operator does not match the URL"))
            try:
                with LOCK:
                    r = action(op, body)
            except (KeyError, TypeError, ValueError) as e:
                r = reply(op, 400, "bad info: %s" % e)
            return self.send(200, r)
        if self.path == "/webs/login":
            S["webs_sessions"][client] = time.time() + 60
            return self.send(200, "root.ERR.no=0\nroot.ERR.des=login success\n", "text/plain")
        if self.path == "/webs/getCfgSysNet":
            if S["webs_sessions"].get(client, 0) < time.time():
                return self.send(200, "root.ERR.no=4\nroot.ERR.des=not logged in\n", "text/plain")
            return self.send(200, "root.CFGNET.szMac=%s\nroot.CFGNET.szIpAddr=%s\nroot.CFGNET.nPort=%d\n"
                             % (ARGS.mac, self.connection.getsockname()[0], ARGS.port), "text/plain")
        self.send(404, {"code": 404, "desc": "not found"})

    def log_message(self, fmt, *a):
        print("[yq %s] %s" % (ARGS.port, fmt % a), flush=True)


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="YQ face terminal stand-in")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--user", default="admin")
    ap.add_argument("--password", default="admin")
    ap.add_argument("--device-id", type=int, default=1234567)
    ap.add_argument("--mac", default="02:59:51:00:00:01")
    ap.add_argument("--name", default="YQ-Face")
    ap.add_argument("--version", default="V5.1.2")
    ARGS = ap.parse_args()
    threading.Thread(target=heartbeat_loop, daemon=True).start()
    srv = ThreadingHTTPServer((ARGS.host, ARGS.port), Handler)
    print("YQ stand-in on %s:%d (DeviceID %d, MAC %s)" % (ARGS.host, ARGS.port, ARGS.device_id, ARGS.mac), flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
