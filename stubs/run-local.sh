#!/usr/bin/env bash
# Builds the program, starts the stand-ins of stubs/ (Gmail's IMAP, Google's sign-in and contacts,
# the maker's web service, update and licence servers) with a copy of the sample Notes data, then
# starts the program against them. Usage: stubs/run-local.sh [-sync | -exit]
# Data in $RUN (default /tmp/awesync-local); ports IMAP_PORT, GOOGLE_PORT, MAKER_PORT, LICENSE_PORT.
set -euo pipefail
cd "$(dirname "$0")/.."
run="${RUN:-/tmp/awesync-local}" imap="${IMAP_PORT:-3993}" google="${GOOGLE_PORT:-8480}"
maker="${MAKER_PORT:-8490}" license="${LICENSE_PORT:-8491}"
opts=(-Dawesync.dataDir="$run/data" -Dnotes.data="$run/notes-data" -Dawesync.imap.host=127.0.0.1
  -Dawesync.imap.port="$imap" -Dawesync.imap.trustAll=true -Dawesync.google.url="http://127.0.0.1:$google"
  -Dawesync.serviceAddress="127.0.0.1:$maker/mail" -Dawesync.updateUrl="http://127.0.0.1:$maker/latest-version"
  -Dawesync.licenseUrl="http://127.0.0.1:$license/")
if [ "${1:-}" != -exit ]; then
  mvn -B -q package -DskipTests
  [ -d "$run/notes-data" ] || { mkdir -p "$run" && cp -r stubs/notes-data "$run/notes-data"; }
  # With the program already running (its lock held) or the stand-ins up, none is started or stopped.
  if ! lslocks -n -o PATH | grep -qxF "$run/data/lock.txt" && ! (exec 3<>"/dev/tcp/127.0.0.1/$imap") 2>/dev/null; then
    mkdir -p "$run/mail" && chmod 755 "$run" "$run/mail"
    stubs/imap/start.sh "$run/mail" "$imap" >/dev/null
    stubs/google/start.sh "$run/google" "$google" user@gmail.com >/dev/null
    JAVA_OPTS="${opts[*]} -Dawesync.standin.port=$maker" stubs/maker/start.sh >"$run/maker.log" 2>&1 &
    java -cp "target/classes:target/lib/*" maker.LicenseServerStandIn "$license" >"$run/license.log" 2>&1 &
    trap 'kill $(jobs -p) 2>/dev/null; stubs/google/stop.sh "$google"; stubs/imap/stop.sh "$imap"' EXIT
  fi
fi
(cd target && java "${opts[@]}" -jar AweSync.Mail.jar "$@")
