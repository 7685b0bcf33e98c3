#!/bin/sh
# Lays the gateway box's stand-ins where the program looks for them (run once before a run or the tests):
# the box scripts into /root/server and /root/frp_path, the box's log file, and a fresh state folder
# $BOX_STATE (default /tmp/box) where every stand-in records what it was run with (calls.log) and nmcli
# keeps its one made-up wired connection. Put stubs/box/bin first on PATH for the run and the tests.
# BOX_MAC / BOX_IP choose the made-up interface's MAC and DHCP address (keep the address on 127.0.0.0/8).
set -e
D="$(cd "$(dirname "$0")" && pwd)"; S="${BOX_STATE:-/tmp/box}"
[ -f "$S/tmpc.pid" ] && kill "$(cat "$S/tmpc.pid")" 2>/dev/null || true
rm -rf "$S"; mkdir -p "$S" /root/server/logs /root/frp_path
cp "$D"/server/* /root/server/; cp "$D"/server/upload_jar /root/server/upload_by_url.sh; cp "$D"/frp_path/* /root/frp_path/
touch /root/server/logs/web-gateway.log; : > "$S/calls.log"
cat > "$S/nmcli.state" <<EOS
CON_NAME='Wired connection 1'
DEVICE=enp2s0
TYPE=ethernet
HWADDR=${BOX_MAC:-02:00:00:C9:2A:01}
METHOD=auto
ADDRESSES=
GATEWAY=
DNS=
DHCP_ADDRESS=${BOX_IP:-127.0.0.1}/8
DHCP_GATEWAY=127.0.0.1
IP4_ADDRESS=${BOX_IP:-127.0.0.1}/8
IP4_GATEWAY=127.0.0.1
EOS
echo "box stand-ins laid: /root/server /root/frp_path, state in $S; now: export PATH=$D/bin:\$PATH"
