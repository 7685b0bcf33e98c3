#!/bin/sh
# Stand-in for the gateway box's /root/server/start.sh, which restarts the gateway program: records that
# it was run and from which folder; the running program is left as it is.
S="${BOX_STATE:-/tmp/box}"; mkdir -p "$S"
echo "$(date '+%F %T') start.sh $* (in $(pwd))" >> "$S/calls.log"
