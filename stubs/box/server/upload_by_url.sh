#!/bin/sh
# Stand-in for the gateway box's /root/server/upload_by_url.sh URL (v4 upgrade): fetches the new program jar into
# /root/server/upgrade/ and records it with its md5, then runs ./start.sh as the real one does.
# Only addresses on this machine are fetched; any other URL is recorded as refused.
S="${BOX_STATE:-/tmp/box}"; mkdir -p "$S"; cd "$(dirname "$0")" || exit 1
log() { echo "$(date '+%F %T') $(basename "$0") $*" >> "$S/calls.log"; }
case "$1" in
  http://127.*|http://localhost[:/]*) mkdir -p upgrade; f="upgrade/$(basename "${1%%\?*}")"
    if curl -fsS -o "$f" "$1"; then log "$1 -> $f md5 $(md5sum < "$f" | cut -c1-32)"; ./start.sh; else log "$1 download failed"; exit 1; fi;;
  *) log "$1 refused (not on this machine)"; exit 1;;
esac
