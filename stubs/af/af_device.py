#!/usr/bin/env python3
"""Stand-in for one AF push access-control device (the device AFController / AFAccessHostMainAPI serve).

Like the device, it is a client of the gateway's /iclock endpoints (plain text):
  handshake  GET cdata, POST registry, POST push (reads RequestDelay), POST cdata?table=options
             (its IPAddress and MAC), GET rtdata (sets its clock)
  polling    GET getrequest every RequestDelay seconds; carries out each "C:<id>:<command>" on its
             own users, user authorizations, faces (biophoto), time zones, options and door, and
             reports each through POST devicecmd (ID=&Return=&CMD=); DATA QUERY answers through
             POST querydata first. SET OPTIONS DateTime=<enc> sets its clock; CONTROL DEVICE 01dd..ss
             opens door dd for ss seconds; CONTROL DEVICE 03000000 restarts (handshake again).
Control port (stand-in only, loopback): GET /state; POST /verify {"pin": ".."} or {"card": ".."} sends a
verification (cdata?AuthType=device, pin=) as a person at the door would and returns the answer.
Usage: python3 af_device.py [--gateway http://127.0.0.1:10010] [--sn AF0001] [--ip 127.0.0.3]
                            [--mac 02:41:46:00:00:01] [--ctl 127.0.0.3:8090]
"""
import argparse
import base64
import hashlib
import json
import re
import threading
import time
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
S = {"users": {}, "authorize": {}, "faces": {}, "timezones": {}, "options": {}, "door": {},
     "clock_offset": 0, "next_uid": 1, "commands": [], "verifications": [], "registered": False}
ARGS = None
RESTART = threading.Event()


def encode_time(t):
    """Device time: seconds since 2000 with 31-day months and 12-month years."""
    lt = time.localtime(t)
    return ((lt.tm_year - 2000) * 372 + (lt.tm_mon - 1) * 31 + lt.tm_mday - 1) * 86400 + \
        (lt.tm_hour * 60 + lt.tm_min) * 60 + lt.tm_sec


def decode_time(v):
    v = int(v)
    sec = v % 86400
    days = v // 86400
    y, m, d = 2000 + days // 372, days % 372 // 31 + 1, days % 31 + 1
    return time.mktime((y, m, d, sec // 3600, sec % 3600 // 60, sec % 60, 0, 0, -1))


def now():
    return time.time() + S["clock_offset"]


def set_clock(enc):
    S["clock_offset"] = decode_time(enc) - time.time()


def http(method, path, query, body=None):
    q = dict(query, SN=ARGS.sn)
    url = ARGS.gateway + "/iclock/" + path + "?" + urllib.parse.urlencode(q)
    data = body.encode() if body is not None else None
    req = urllib.request.Request(url, data=data, method=method, headers={"Content-Type": "text/plain"})
    with urllib.request.urlopen(req, timeout=30) as r:
        return r.read().decode()


def options_text():
    o = dict(S["options"], IPAddress=ARGS.ip, MAC=ARGS.mac, FirmVer="AF-STUB-1.0", LockCount="1")
    return ",".join("%s=%s" % kv for kv in o.items())


def handshake():
    print("cdata:", http("GET", "cdata", {"options": "all", "pushver": "3.1.2"}).replace("\n", " | "), flush=True)
    print("registry:", http("POST", "registry", {}, "DeviceType=acc,~DeviceName=AF-STUB,FirmVer=AF-STUB-1.0,"
                            "IPAddress=%s,MAC=%s" % (ARGS.ip, ARGS.mac)), flush=True)
    push = http("POST", "push", {}, "")
    conf = dict(l.split("=", 1) for l in push.splitlines() if "=" in l)
    print("push:", conf, flush=True)
    http("POST", "cdata", {"table": "options"}, options_text())
    rt = http("GET", "rtdata", {"type": "time"})
    m = re.search(r"DateTime=(-?\d+)", rt)
    if m:
        set_clock(m.group(1))
    print("rtdata:", rt, flush=True)
    S["registered"] = True
    return float(conf.get("RequestDelay", 2))


def fields(text, sep="\t"):
    return dict(kv.split("=", 1) for kv in text.split(sep) if "=" in kv)


USER_KEYS = {"Pin": "pin", "CardNo": "cardno", "Password": "password", "Name": "name", "Group": "group",
             "StartTime": "starttime", "EndTime": "endtime", "Privilege": "privilege"}


def user_records(flt):
    out = []
    for pin, u in S["users"].items():
        if flt != "*" and flt != "Pin=" + pin:
            continue
        rec = [("uid", u["uid"]), ("cardno", u.get("cardno", "")), ("pin", pin), ("password", u.get("password", "")),
               ("group", u.get("group", "1")), ("starttime", u.get("starttime", "0")),
               ("endtime", u.get("endtime", "0")), ("name", u.get("name", "")), ("privilege", u.get("privilege", "0")),
               ("disable", "0")]
        out.append("user " + "\t".join("%s=%s" % kv for kv in rec))
    return out


def execute(cid, body):
    """Carries out one command on the device state; returns (Return, CMD word for devicecmd)."""
    if body.startswith("DATA UPDATE ") or body.startswith("DATA DELETE "):
        table, _, rest = body[12:].partition(" ")
        f = fields(rest)
        pin = f.get("Pin", f.get("PIN"))
        if body.startswith("DATA UPDATE "):
            if table == "user":
                if not pin:
                    return -1, "DATA"
                u = S["users"].get(pin)
                if u is None:
                    u = S["users"][pin] = {"uid": str(S["next_uid"])}
                    S["next_uid"] += 1
                u.update({USER_KEYS[k]: v for k, v in f.items() if k in USER_KEYS and k != "Pin"})
            elif table == "userauthorize":
                S["authorize"][pin] = {"timezone": f.get("AuthorizeTimezoneId"), "door": f.get("AuthorizeDoorId")}
            elif table == "biophoto":
                content = f.get("Content", "")
                if f.get("Size") != str(len(content)):
                    return -10, "DATA"
                raw = base64.b64decode(content)
                S["faces"][pin] = {"type": f.get("Type"), "size": len(raw), "md5": hashlib.md5(raw).hexdigest()}
            elif table == "timezone":
                S["timezones"][f.get("TimezoneId")] = f
            else:
                return -1, "DATA"
        else:
            if table == "user":
                for t in ("users", "authorize", "faces"):
                    S[t].pop(pin, None)
            elif table == "biophoto":
                S["faces"].pop(pin, None)
            else:
                return -1, "DATA"
        return 0, "DATA"
    if body.startswith("DATA QUERY "):
        q = dict(p.split("=", 1) for p in body[11:].split(",") if "=" in p)
        if q.get("tablename") != "user":
            return -1, "DATA QUERY"
        recs = user_records(q.get("filter", "*"))
        if recs:  # no records: only the devicecmd result (Return=0) is sent
            http("POST", "querydata", {"type": "tabledata", "cmdid": cid, "tablename": "user", "count": len(recs),
                                       "packcnt": 1, "packidx": 1}, "\r\n".join(recs) + "\r\n")
        return len(recs), "DATA QUERY"
    if body.startswith("SET OPTIONS "):
        f = fields(body[12:], ",")
        if "DateTime" in f:
            set_clock(f.pop("DateTime"))
        S["options"].update(f)
        return 0, "SET OPTIONS"
    if body.startswith("CONTROL DEVICE "):
        arg = body[15:].strip()
        if arg.startswith("01") and len(arg) == 8:
            open_door(int(arg[2:4]), int(arg[6:8]))
        elif arg.startswith("03"):
            RESTART.set()
        else:
            return -1, "CONTROL DEVICE"
        return 0, "CONTROL DEVICE"
    return -1, body.split(" ")[0]


def open_door(door, seconds):
    if seconds > 0:
        S["door"][str(door)] = {"opened_at": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(now())),
                                "open_until": now() + seconds,
                                "count": S["door"].get(str(door), {}).get("count", 0) + 1}


def poll_once():
    text = http("GET", "getrequest", {})
    if text.strip() == "OK":
        return False
    options_changed = False
    for line in re.split(r"\r?\n", text):
        m = re.match(r"C:([^:]*):(.*)", line)
        if not m:
            continue
        cid, body = m.group(1), m.group(2)
        with LOCK:
            try:
                ret, word = execute(cid, body)
            except Exception as e:  # a command the device cannot carry out
                ret, word = -1, body.split(" ")[0]
                print("command failed:", e, flush=True)
            S["commands"].append({"id": cid, "cmd": body[:120], "return": ret})
            del S["commands"][:-50]
        options_changed |= body.startswith("SET OPTIONS")
        print("cmd %s: %s -> %s" % (cid, body[:100], ret), flush=True)
        http("POST", "devicecmd", {}, "ID=%s&Return=%s&CMD=%s" % (cid, ret, word))
    if options_changed:
        http("POST", "cdata", {"table": "options"}, options_text())
    return True


def device_loop():
    while True:
        try:
            delay = handshake()
            RESTART.clear()
            while not RESTART.is_set():
                if not poll_once():
                    time.sleep(delay)
            print("restarting", flush=True)
            time.sleep(1)
        except Exception as e:
            S["registered"] = False
            print("gateway unreachable:", e, flush=True)
            time.sleep(3)


def verify(pin=None, card=None):
    with LOCK:
        if pin is None and card is not None:
            pin = next((p for p, u in S["users"].items() if u.get("cardno") == str(card)), None)
            if pin is None:
                return {"error": "card %s is not on the device" % card}
    t = time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(now()))
    body = "time=%s\tpin=%s\tcardno=%s\teventaddr=1\tevent=0\tinoutstatus=0\tverifytype=%s" % (
        t, pin, card or S["users"].get(str(pin), {}).get("cardno", ""), 4 if card else 15)
    ans = http("POST", "cdata", {"AuthType": "device"}, body)
    lines = ans.split("\r\n")
    ok = lines[0] == "AUTH=SUCCESS"
    m = re.search(r"CONTROL DEVICE (\d+) (\d+) (\d+) (\d+)", ans)
    with LOCK:
        if ok and m:
            open_door(int(m.group(2)), int(m.group(4)))
        S["verifications"].append({"time": t, "pin": str(pin), "auth": lines[0]})
    print("verify pin=%s -> %r" % (pin, ans), flush=True)
    return {"sent": body, "answer": ans, "auth": lines[0], "door_opened": bool(ok and m and int(m.group(4)) > 0)}


class Ctl(BaseHTTPRequestHandler):
    def reply(self, obj, status=200):
        raw = json.dumps(obj, ensure_ascii=False, indent=1).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        if self.path != "/state":
            return self.reply({"error": "not found"}, 404)
        with LOCK:
            st = json.loads(json.dumps(S))
        st["device_time"] = time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(now()))
        st["device_time_enc"] = encode_time(now())
        for d in st["door"].values():
            d["open"] = d.pop("open_until") > now()
        self.reply(st)

    def do_POST(self):
        if self.path != "/verify":
            return self.reply({"error": "not found"}, 404)
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            self.reply(verify(req.get("pin"), req.get("card")))
        except Exception as e:
            self.reply({"error": repr(e)}, 500)

    def log_message(self, *args):
        pass


def main():
    global ARGS
    p = argparse.ArgumentParser()
    p.add_argument("--gateway", default="http://127.0.0.1:10010")
    p.add_argument("--sn", default="AF0001")
    p.add_argument("--ip", default="127.0.0.3")
    p.add_argument("--mac", default="02:41:46:00:00:01")
    p.add_argument("--ctl", default="127.0.0.3:8090")
    ARGS = p.parse_args()
    host, port = ARGS.ctl.rsplit(":", 1)
    if not host.startswith("127.") or urllib.parse.urlparse(ARGS.gateway).hostname not in ("localhost",) and \
            not urllib.parse.urlparse(ARGS.gateway).hostname.startswith("127."):
        raise SystemExit("loopback addresses only")
    threading.Thread(target=device_loop, daemon=True).start()
    print("AF device stand-in sn=%s ip=%s control on %s" % (ARGS.sn, ARGS.ip, ARGS.ctl), flush=True)
    ThreadingHTTPServer((host, int(port)), Ctl).serve_forever()


if __name__ == "__main__":
    main()
