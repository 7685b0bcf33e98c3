#!/usr/bin/env python3
"""Stand-in for one Hikvision visitor machine (model HK_VISIT 1.0), the device HKVisitAccessHostMainAPI drives
over plain HTTP ISAPI.

Every /ISAPI request needs the device's user and password: a request without them (or with wrong ones) gets
401 with a Basic challenge, which commons-httpclient 3.1 and HttpAsyncClient answer (neither sends credentials
before a challenge).
  GET /ISAPI/System/deviceInfo                 DeviceInfo XML, one element a line (CRLF), from its settings
  GET /ISAPI/Event/notification/alertStream    multipart/mixed stream (boundary MIME_boundary): a heartBeat
                                               JSON part every --heartbeat seconds, visitor events when told
Stand-in controls (not part of the device):
  POST /_stub/visitor {"name":..,"IDNum":..,"sex":"male",..,"picture":"<base64 JPEG>"}
       a visitor registers at the machine: the VisitorEvent JSON part (and the JPEG part when a picture is
       given) goes out on every open alert stream; answers {"uuid":..,"streams":n}
  GET  /_stub/state    settings, open streams, events sent
Usage: python3 hkvisit_device.py [--host 127.0.0.7] [--port 8007] [--user admin] [--password hik12345]
       [--mac 02:48:4b:56:00:01] [--serial DS-K5603-Z20230101AAWRJ00001] [--model DS-K5603-Z] [--heartbeat 5]
"""
import argparse
import base64
import json
import queue
import threading
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ARGS = None
STREAMS = []
EVENTS = []
LOCK = threading.Lock()
VISITOR_KEYS = ("name", "sex", "IDNum", "phoneNo", "address", "visitTime", "leaveTime", "reason",
                "receptionistName", "receptionistDepartment", "CustomInfoList", "plateNo", "belongings",
                "remark", "registerStatus")


def now_iso():
    return datetime.now(timezone.utc).astimezone().isoformat(timespec="seconds")


def part(headers, body):
    head = "".join("%s\r\n" % h for h in headers)
    return b"--MIME_boundary\r\n" + head.encode() + b"\r\n" + body + b"\r\n"


def json_part(name, obj):
    body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
    return part(['Content-Disposition: form-data; name="%s"' % name, "Content-Type: application/json",
                 "Content-Length: %d" % len(body)], body)


def envelope(event_type, count):
    return {"ipAddress": ARGS.host, "portNo": ARGS.port, "protocol": "HTTP", "macAddress": ARGS.mac,
            "channelID": 1, "dateTime": now_iso(), "activePostCount": count, "eventType": event_type,
            "eventState": "active", "eventDescription": event_type}


def visitor_event(req):
    picture = base64.b64decode(req["picture"]) if req.get("picture") else b""
    visitor = {k: req[k] for k in VISITOR_KEYS if k in req}
    visitor.setdefault("sex", "unknown")
    visitor.setdefault("registerStatus", "unregistered")
    visitor.setdefault("visitTime", now_iso())
    visitor["uuid"] = str(uuid.uuid4())
    with LOCK:
        EVENTS.append(visitor)
        count = len(EVENTS)
    ev = envelope("VisitorEvent", count)
    ev["picturesNumber"] = 1 if picture else 0
    ev["VisitorEvent"] = visitor
    data = json_part("VisitorEvent", ev)
    if picture:
        data += part(['Content-Disposition: form-data; name="Picture"; filename="Picture.jpg"',
                      "Content-Type: image/jpeg", "Content-Length: %d" % len(picture), "Content-ID: Picture"],
                     picture)
    return visitor["uuid"], data


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body, ctype="application/json", extra=()):
        self.send_response(code)
        for k, v in extra:
            self.send_header(k, v)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def authorized(self):
        want = "Basic " + base64.b64encode(("%s:%s" % (ARGS.user, ARGS.password)).encode()).decode()
        if self.headers.get("Authorization") == want:
            return True
        self.reply(401, b"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<ResponseStatus><statusCode>4</statusCode>"
                        b"<subStatusCode>notAuthenticated</subStatusCode></ResponseStatus>\r\n",
                   "application/xml", [("WWW-Authenticate", 'Basic realm="%s"' % ARGS.serial)])
        return False

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/_stub/state":
            with LOCK:
                state = {"settings": vars(ARGS), "streams": len(STREAMS), "events": EVENTS}
            return self.reply(200, json.dumps(state, ensure_ascii=False).encode())
        if not path.startswith("/ISAPI/"):
            return self.reply(404, b"")
        if not self.authorized():
            return
        if path == "/ISAPI/System/deviceInfo":
            fields = [("deviceName", "Visitor Terminal"), ("deviceID", ARGS.serial[-9:]), ("model", ARGS.model),
                      ("serialNumber", ARGS.serial), ("macAddress", ARGS.mac), ("firmwareVersion", "V1.2.0"),
                      ("deviceType", "VisitorTerminal")]
            lines = ['<?xml version="1.0" encoding="UTF-8"?>',
                     '<DeviceInfo version="2.0" xmlns="http://www.isapi.org/ver20/XMLSchema">']
            lines += ["<%s>%s</%s>" % (k, v, k) for k, v in fields] + ["</DeviceInfo>", ""]
            return self.reply(200, "\r\n".join(lines).encode(), "application/xml")
        if path == "/ISAPI/Event/notification/alertStream":
            return self.stream()
        self.reply(404, b"")

    def stream(self):
        q = queue.Queue()
        with LOCK:
            STREAMS.append(q)
        try:
            self.send_response(200)
            self.send_header("Content-Type", "multipart/mixed; boundary=MIME_boundary")
            self.send_header("Connection", "close")
            self.end_headers()
            self.wfile.flush()
            beats = 0
            while True:
                try:
                    data = q.get(timeout=ARGS.heartbeat)
                except queue.Empty:
                    beats += 1
                    data = json_part("heartBeat", envelope("heartBeat", beats))
                self.wfile.write(data)
                self.wfile.flush()
        except OSError:
            pass
        finally:
            with LOCK:
                STREAMS.remove(q)
            self.close_connection = True

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path.split("?")[0] != "/_stub/visitor":
            return self.reply(404, b"")
        uid, data = visitor_event(json.loads(body or b"{}"))
        with LOCK:
            for q in STREAMS:
                q.put(data)
            n = len(STREAMS)
        self.reply(200, json.dumps({"uuid": uid, "streams": n}).encode())

    def log_message(self, fmt, *args):
        pass


def main():
    global ARGS
    p = argparse.ArgumentParser(description="Hikvision visitor machine stand-in")
    p.add_argument("--host", default="127.0.0.7")
    p.add_argument("--port", type=int, default=8007)
    p.add_argument("--user", default="admin")
    p.add_argument("--password", default="hik12345")
    p.add_argument("--mac", default="02:48:4b:56:00:01")
    p.add_argument("--serial", default="DS-K5603-Z20230101AAWRJ00001")
    p.add_argument("--model", default="DS-K5603-Z")
    p.add_argument("--heartbeat", type=float, default=5.0)
    ARGS = p.parse_args()
    server = ThreadingHTTPServer((ARGS.host, ARGS.port), Handler)
    server.daemon_threads = True
    server.serve_forever()


if __name__ == "__main__":
    main()
