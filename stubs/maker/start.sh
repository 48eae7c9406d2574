#!/usr/bin/env bash
# Starts the stand-in for the maker's web services (stubs/maker/WebServiceStandIn.java: mail web
# service and update server) on 127.0.0.1:8490, from a compiled build (mvn compile -DbuildDir=$BUILD).
# IMAP server and port: JAVA_OPTS="-Dawesync.imap.host=... -Dawesync.imap.port=... -Dawesync.imap.trustAll=true"
set -euo pipefail
cd "$(dirname "$0")/../.."
BUILD=${BUILD:-target}
mvn -q dependency:build-classpath -DbuildDir="$BUILD" -Dmdep.outputFile="$BUILD/standin-cp.txt" >/dev/null
exec java ${JAVA_OPTS:-} -cp "$BUILD/classes:$(cat "$BUILD/standin-cp.txt")" maker.WebServiceStandIn
