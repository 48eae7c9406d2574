#!/usr/bin/env bash
# Stops the Gmail stand-in started by start.sh. Usage: stubs/imap/stop.sh [port]
run="/tmp/awesync-imap-${1:-3993}"
[ -f "$run/master.pid" ] || exit 0
pid="$(cat "$run/master.pid")"
kill "$pid" 2>/dev/null
for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || exit 0; sleep 0.2; done
