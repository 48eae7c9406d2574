#!/usr/bin/env bash
# Stops the Google stand-in started by start.sh. Usage: stubs/google/stop.sh [port]
run="/tmp/awesync-google-${1:-8480}"
[ -f "$run/pid" ] || exit 0
pid="$(cat "$run/pid")"
kill "$pid" 2>/dev/null
for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || exit 0; sleep 0.2; done
