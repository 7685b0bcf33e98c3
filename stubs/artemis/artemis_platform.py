#!/usr/bin/env python3
"""Stand-in for the Hikvision video platform's Artemis API gateway, which HikServerController (/hik/server,
/hik/server2, /hik/server3) calls through artemis-http-client over http://.

Each POST must carry a known x-ca-key and a valid x-ca-signature: Base64(HMAC-SHA256(appSecret, string to
sign)), the string being the method, Accept, Content-MD5, Content-Type and Date values present (each + "\\n"),
the headers listed in x-ca-signature-headers ("name:value\\n") and the path with its query.
Answers {"code":"0","msg":"success","data":...}; a refusal has code "401" (unknown key, bad signature; or
--refusal-code),
"400" (a needed field missing), "404" (unknown camera or API path).
  /artemis/api/video/v2/cameras/previewURLs  {cameraIndexCode, protocol, streamType, transmode, expand}
                                             -> data.url built from the request
  --erm-path (the erm live-play path)        header domainId, {indexCode, protocol, streamType} -> data.url
  /artemis/api/resource/v1/cameras           {pageNo, pageSize} -> data {total, pageNo, pageSize, list}
Usage: python3 artemis_platform.py [--host 127.0.0.1] [--port 18443] [--keys appKey:appSecret,...]
       [--cameras code=name,...] [--media-host 127.0.0.1] [--erm-path /artemis/api/erm/v1/live/play/url]
       [--refusal-code 401]
"""
import argparse
import base64
import hashlib
import hmac
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ARGS = None
KEYS = {}
CAMERAS = {}
PORTS = {"rtsp": 554, "rtmp": 1935, "ws": 559, "wss": 6014, "hls": 83, "hlss": 443, "hik": 554}


def media_url(protocol, camera, stream_type, extra=""):
    scheme = {"hls": "http", "hlss": "https", "hik": "rtsp"}.get(protocol, protocol)
    tail = "/live.m3u8" if protocol in ("hls", "hlss") else ""
    return "%s://%s:%d/openUrl/%s_%s%s%s" % (scheme, ARGS.media_host, PORTS[protocol], camera, stream_type,
                                              extra, tail)


def preview(body, headers):
    cam = body.get("cameraIndexCode")
    if not cam or body.get("protocol") not in PORTS:
        return "400", "cameraIndexCode and a known protocol are required", None
    if cam not in CAMERAS:
        return "404", "camera %s not found" % cam, None
    extra = "_t%s" % body["transmode"] if "transmode" in body else ""
    return "0", "success", {"url": media_url(body["protocol"], cam, body.get("streamType", 0), extra)}


def erm_play(body, headers):
    cam = body.get("indexCode")
    if headers.get("domainId") is None or not cam or body.get("protocol") not in PORTS:
        return "400", "domainId header, indexCode and a known protocol are required", None
    if cam not in CAMERAS:
        return "404", "camera %s not found" % cam, None
    return "0", "success", {"url": media_url(body["protocol"], cam, body.get("streamType", 0),
                                             "_d" + headers["domainId"])}


def cameras(body, headers):
    page, size = int(body.get("pageNo", 1)), int(body.get("pageSize", 20))
    if page < 1 or size < 1:
        return "400", "pageNo and pageSize must be positive", None
    items = [{"cameraIndexCode": c, "cameraName": n} for c, n in CAMERAS.items()]
    return "0", "success", {"total": len(items), "pageNo": page, "pageSize": size,
                            "list": items[(page - 1) * size:page * size]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def signed(self):
        secret = KEYS.get(self.headers.get("x-ca-key"))
        if secret is None:
            return False
        lines = [self.command] + [self.headers[h] for h in ("Accept", "Content-MD5", "Content-Type", "Date")
                                  if self.headers.get(h) is not None]
        names = [n for n in (self.headers.get("x-ca-signature-headers") or "").split(",") if n]
        text = "\n".join(lines) + "\n" + "".join("%s:%s\n" % (n, self.headers.get(n, "")) for n in names) + self.path
        want = base64.b64encode(hmac.new(secret.encode(), text.encode(), hashlib.sha256).digest()).decode()
        return hmac.compare_digest(want, self.headers.get("x-ca-signature") or "")

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path.split("?")[0]
        api = {"/artemis/api/video/v2/cameras/previewURLs": preview, ARGS.erm_path: erm_play,
               "/artemis/api/resource/v1/cameras": cameras}.get(path)
        if not self.signed():
            code, msg, data = ARGS.refusal_code, "unknown appKey or bad signature", None
        elif api is None:
            code, msg, data = "404", "api %s not found" % path, None
        else:
            try:
                body = json.loads(raw or b"{}")
            except ValueError:
                body = None
            code, msg, data = api(body, self.headers) if isinstance(body, dict) else ("400", "body is not JSON", None)
        out = json.dumps({"code": code, "msg": msg, "data": data}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, fmt, *args):
        pass


def main():
    global ARGS
    p = argparse.ArgumentParser(description="Artemis video platform stand-in")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=18443)
    p.add_argument("--keys", default="23456789:ArtemisSecret01")
    p.add_argument("--cameras", default="cam001=Main gate,cam002=Hall")
    p.add_argument("--media-host", default="127.0.0.1")
    p.add_argument("--erm-path", default="/artemis/api/erm/v1/live/play/url")
    p.add_argument("--refusal-code", default="401")
    ARGS = p.parse_args()
    KEYS.update(kv.split(":", 1) for kv in ARGS.keys.split(",") if kv)
    CAMERAS.update(kv.split("=", 1) for kv in ARGS.cameras.split(",") if kv)
    ThreadingHTTPServer((ARGS.host, ARGS.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
