#!/bin/sh
# Stand-in for the gateway box's /root/frp_path/start_tmp_port.sh: (re)starts the temporary-port tunnel,
# the frpc stand-in run under the name tmpc (what `ps -A | grep tmpc` looks for) on frpc_tmp.ini.
S="${BOX_STATE:-/tmp/box}"; mkdir -p "$S"; cd "$(dirname "$0")" || exit 1
echo "$(date '+%F %T') start_tmp_port.sh $*" >> "$S/calls.log"
[ -f "$S/tmpc.pid" ] && kill "$(cat "$S/tmpc.pid")" 2>/dev/null
ln -sf "$(command -v frpc)" ./tmpc
# a waiting shell in between reaps tmpc when it stops, so `ps` no longer lists it
nohup sh -c './tmpc -c ./frpc_tmp.ini & echo $! > "$0"; wait' "$S/tmpc.pid" >/dev/null 2>&1 &
