#!/usr/bin/env bash
# Starts the local Google stand-in (sign-in and Contacts feed, see GoogleServer.java) on 127.0.0.1.
# Usage: stubs/google/start.sh <data-dir> [port] [default-account]   (port defaults to 8480)
# Compiles the stand-in's own files against the project's dependencies, then prints the server's
# pid; stubs/google/stop.sh [port] stops it. The data folder keeps contacts and tokens.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
data="$(mkdir -p "$1" && cd "$1" && pwd)"
port="${2:-8480}"
run="/tmp/awesync-google-$port"
"$here/stop.sh" "$port"
rm -rf "$run" && mkdir -p "$run/classes"
(cd "$here/../.." && mvn -B -q dependency:build-classpath -Dmdep.outputFile="$run/cp" >"$run/mvn.log" 2>&1)
javac -nowarn -d "$run/classes" -cp "$(cat "$run/cp")" "$here"/*.java
nohup java -cp "$run/classes:$(cat "$run/cp")" google.GoogleServer "$data" "$port" ${3:+"$3"} >"$run/log" 2>&1 &
echo $! >"$run/pid"
for _ in $(seq 50); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  sleep 0.2
done
cat "$run/pid"
