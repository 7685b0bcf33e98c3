#!/usr/bin/env python3
"""Stand-in for one JL (Julong) access host: the device the gateway's JLAccessHostMainAPI drives.

Listens (default 127.0.0.2:8011, the port the driver calls on the device's IP) and answers
`POST /Request` from its own state:
  setHTTPParametersRequest  -> stores the HTTP parameters (VerifyAddress, Mode, ...)
  setDeviceInfoRequest      -> stores DeviceAddress
  deviceInfoRequest         -> DeviceId (sn), DeviceMac, DeviceAddress
  IOControlRequest          -> opens the door (door_open_count, door_opened_at)
  timeSynchronizationRequest-> sets the device clock to the request's TimeStamp
Stand-in controls (not part of the device):
  POST /_stub/swipe {"card": "...", "temperature": 36.5}
       posts a card swipe to the VerifyAddress it was given, opens the door on VerifyStatus 1,
       and returns {"sent": ..., "answer": ..., "door_opened": bool}
  GET  /_stub/state   the device's state
Usage: python3 jl_host.py [--host 127.0.0.2] [--port 8011] [--sn JL0001] [--mac 02:4A:4C:00:00:01] [--skew SECONDS]
"""
import argparse
import json
import threading
import time
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STATE = {"sn": None, "mac": None, "http_parameters": {}, "device_address": None,
         "clock_offset": 0, "door_open_count": 0, "door_opened_at": None, "swipes": []}
LOCK = threading.Lock()


def device_time():
    return int(time.time()) + STATE["clock_offset"]


def open_door():
    STATE["door_open_count"] += 1
    STATE["door_opened_at"] = time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(device_time()))


def answer(name, code=1, data=None, message="成功"):
    res = {"Name": name.replace("Request", "Response"), "TimeStamp": device_time(), "Code": code, "Message": message}
    if data is not None:
        res["Data"] = data
    return res


def handle_request(req):
    name = req.get("Name")
    data = req.get("Data") or {}
    with LOCK:
        if name == "setHTTPParametersRequest":
            if not str(data.get("VerifyAddress", "")).startswith("http"):
                return answer(name, 0, message="VerifyAddress missing")
            STATE["http_parameters"].update(data)
            return answer(name)
        if name == "setDeviceInfoRequest":
            if "DeviceAddress" not in data:
                return answer(name, 0, message="DeviceAddress missing")
            STATE["device_address"] = str(data["DeviceAddress"])
            return answer(name)
        if name == "deviceInfoRequest":
            return answer(name, data={"DeviceId": STATE["sn"], "DeviceMac": STATE["mac"],
                                      "DeviceAddress": STATE["device_address"]})
        if name == "IOControlRequest":
            open_door()
            return answer(name)
        if name == "timeSynchronizationRequest":
            if not isinstance(req.get("TimeStamp"), int):
                return answer(name, 0, message="TimeStamp missing")
            STATE["clock_offset"] = req["TimeStamp"] - int(time.time())
            return answer(name, data={"DeviceTime": device_time()})
    return answer(name or "unknownRequest", 0, message="unknown request")


def swipe(card, temperature):
    address = STATE["http_parameters"].get("VerifyAddress")
    if not address:
        return {"error": "no VerifyAddress set: the gateway has not activated this device"}
    body = {"Name": "verifyInfoRequest", "TimeStamp": device_time(), "DeviceId": STATE["sn"],
            "Data": {"ICCardInfo": {"ICCardNo": str(card)}}}
    if temperature is not None:
        body["Data"]["TemperaInfo"] = {"Temperature": str(temperature)}
    req = urllib.request.Request(address, json.dumps(body).encode(), {"Content-Type": "application/json"})
    with urllib.request.urlopen(req, timeout=15) as r:
        ans = json.loads(r.read().decode())
    opened = (ans.get("Data") or {}).get("VerifyStatus") == 1
    with LOCK:
        if opened:
            open_door()
        STATE["swipes"].append({"card": str(card), "temperature": temperature, "verify_status": (ans.get("Data") or {}).get("VerifyStatus")})
    print("swipe", card, temperature, "->", ans, flush=True)
    return {"sent": body, "answer": ans, "door_opened": opened}


class Handler(BaseHTTPRequestHandler):
    def reply(self, obj, status=200):
        raw = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n).decode() or "{}")

    def do_GET(self):
        if self.path == "/_stub/state":
            with LOCK:
                return self.reply(dict(STATE, device_time=device_time()))
        self.reply({"error": "not found"}, 404)

    def do_POST(self):
        try:
            if self.path == "/Request":
                req = self.body()
                res = handle_request(req)
                print(req.get("Name"), "->", res, flush=True)
                return self.reply(res)
            if self.path == "/_stub/swipe":
                req = self.body()
                return self.reply(swipe(req.get("card"), req.get("temperature")))
            self.reply({"error": "not found"}, 404)
        except Exception as e:  # show the fault to the caller
            self.reply({"error": repr(e)}, 500)

    def log_message(self, *args):
        pass


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--host", default="127.0.0.2")
    p.add_argument("--port", type=int, default=8011)
    p.add_argument("--sn", default="JL0001")
    p.add_argument("--mac", default="02:4A:4C:00:00:01")
    p.add_argument("--skew", type=int, default=0, help="seconds the device clock is off at start")
    a = p.parse_args()
    if not a.host.startswith("127."):
        raise SystemExit("listen on a loopback address only")
    STATE["sn"], STATE["mac"], STATE["clock_offset"] = a.sn, a.mac, a.skew
    print("JL access host stand-in on %s:%d sn=%s" % (a.host, a.port, a.sn), flush=True)
    ThreadingHTTPServer((a.host, a.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
