#!/usr/bin/env bash
# Starts what the gateway and its tests need on this machine: redis-server and mosquitto (the IoT platform's
# stand-in) on 127.0.0.1, lays the gateway box's stand-ins (stubs/box/setup.sh) and builds the HK SDK stand-in
# library. Source it: it also puts the box stand-ins first on PATH.
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
  redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save '' --appendonly no >/dev/null
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  mosquitto -d -c "$root/stubs/mosquitto.conf"
fi
for _ in $(seq 50); do
  redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && break
  sleep 0.2
done
[ -f "$root/stubs/box/setup.sh" ] && sh "$root/stubs/box/setup.sh" >/dev/null
# on the box the program runs beside its start.sh (IoT reboot runs ./start.sh): the stand-in, in this working folder
ln -sf /root/server/start.sh "$root/start.sh"
# the box ships with its default face (k12api.face-location/0.jpg), so the sync never fetches one from outside
mkdir -p "$root/data/faces" && cp -n "$root/stubs/box/default-face.jpg" "$root/data/faces/0.jpg"
[ -f "$root/stubs/hcnetsdk/Makefile" ] && make -s -C "$root/stubs/hcnetsdk" >/dev/null
export PATH="$root/stubs/box/bin:$PATH"
