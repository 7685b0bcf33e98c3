#!/bin/sh
# Stand-in for the gateway box's /root/frp_path/stop_tmp_port.sh: stops the tmpc tunnel that
# start_tmp_port.sh started (by its recorded pid).
S="${BOX_STATE:-/tmp/box}"; mkdir -p "$S"
echo "$(date '+%F %T') stop_tmp_port.sh $*" >> "$S/calls.log"
[ -f "$S/tmpc.pid" ] || exit 0
p=$(cat "$S/tmpc.pid"); rm -f "$S/tmpc.pid"; kill "$p" 2>/dev/null
for i in 1 2 3 4 5 6 7 8 9 10; do kill -0 "$p" 2>/dev/null || break; sleep 0.1; done
