#!/usr/bin/env python3
"""Stand-in for the discovery tool on a PC of the school's LAN, which finds gateway boxes and sets their IP: it sends
one XML Probe to the gateway's discovery group (UdpService, udp.multicast-host / port 37020) and prints every
ProbeMatch reply that comes back to port 37020 within the wait, with the address it was sent to. The gateway binds
port 37020 itself to send its replies, so replies are read with raw sockets (run as root); nothing is bound.

  probe.py [--group ff01::9d9c] [--port 37020] [--wait 3] inquiry
  probe.py ... update MAC dhcp
  probe.py ... update MAC IP MASK GATEWAY
Exit status 0 when at least one reply came, 1 otherwise.
"""
import argparse, select, socket, sys, time, uuid

ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
ap.add_argument("--group", default="ff01::9d9c")
ap.add_argument("--port", type=int, default=37020)
ap.add_argument("--wait", type=float, default=3.0)
ap.add_argument("types", choices=["inquiry", "update"])
ap.add_argument("args", nargs="*")
a = ap.parse_args()

fields = {"Uuid": str(uuid.uuid4()).upper(), "Types": a.types}
if a.types == "update":
    if len(a.args) not in (2, 4):
        ap.error("update needs MAC dhcp | MAC IP MASK GATEWAY")
    fields["MAC"] = a.args[0]
    fields["DHCP"] = "true" if a.args[1] == "dhcp" else "false"
    if len(a.args) == 4:
        fields.update(IPv4Address=a.args[1], IPv4SubnetMask=a.args[2], IPv4Gateway=a.args[3], CommandPort="8000", HttpPort="80")
probe = '<?xml version="1.0" encoding="utf-8"?><Probe>%s</Probe>' % "".join("<%s>%s</%s>" % (k, v, k) for k, v in fields.items())

raws = [(socket.socket(socket.AF_INET, socket.SOCK_RAW, socket.IPPROTO_UDP), 4),
        (socket.socket(socket.AF_INET6, socket.SOCK_RAW, socket.IPPROTO_UDP), 6)]
fam = socket.AF_INET6 if ":" in a.group else socket.AF_INET
# the reply to the group reaches this host only while someone here has joined it (the gateway has not, then)
if fam == socket.AF_INET6:
    raws[1][0].setsockopt(socket.IPPROTO_IPV6, socket.IPV6_JOIN_GROUP, socket.inet_pton(fam, a.group) + bytes(4))
else:
    raws[0][0].setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP, socket.inet_aton(a.group) + bytes(4))
out = socket.socket(fam, socket.SOCK_DGRAM)
out.sendto(probe.encode(), (a.group, a.port))
print("sent to %s:%d: %s" % (a.group, a.port, probe))

got, end = 0, time.time() + a.wait
while time.time() < end:
    ready, _, _ = select.select([s for s, _ in raws], [], [], max(0.0, end - time.time()))
    for s, v in raws:
        if s not in ready:
            continue
        pkt, src = s.recvfrom(65535)
        if v == 4:  # IPv4 raw sockets see the IP header; IPv6 ones start at the UDP header
            dst = socket.inet_ntoa(pkt[16:20])
            pkt = pkt[(pkt[0] & 15) * 4:]
        else:
            dst = a.group
        body = pkt[8:].decode("utf-8", "replace")
        if int.from_bytes(pkt[2:4], "big") == a.port and "<ProbeMatch" in body and fields["Uuid"] in body:
            got += 1
            print("reply from %s to %s:\n%s" % (src[0], dst, body))
sys.exit(0 if got else 1)
