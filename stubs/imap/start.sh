#!/usr/bin/env bash
# Starts the local Gmail stand-in (Dovecot, see dovecot.conf) on 127.0.0.1 with IMAPS.
# Usage: stubs/imap/start.sh <mail-dir> [port]   (port defaults to 3993; user and password in ./users)
# Prints Dovecot's pid; stubs/imap/stop.sh [port] stops it. Run as root, the mail belongs to user
# "mail", so <mail-dir> must lie where that user can reach it (e.g. under /tmp).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
mail="$(mkdir -p "$1" && cd "$1" && pwd)"
port="${2:-3993}"
run="/tmp/awesync-imap-$port"
"$here/stop.sh" "$port"
rm -rf "$run" && mkdir -p "$run/state" && chmod 755 "$run"
if [ "$(id -u)" = 0 ]; then
  login=dovenull internal=dovecot owner=mail
else
  login="$(id -un)" internal="$(id -un)" owner="$(id -un)"
fi
chown -R "$owner" "$mail"
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost \
  -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
mkdir "$run/sieve" "$run/bin" && cp "$here/users" "$run/" && cp "$here"/*.sieve "$run/sieve/" && cp "$here/gmail" "$run/bin/"
chown -R "$owner" "$run/sieve"
sed -e "s|@RUN@|$run|g; s|@MAIL@|$mail|g; s|@PORT@|$port|g; s|@LOGIN_USER@|$login|; s|@INTERNAL_USER@|$internal|; s|@INTERNAL_GROUP@|$(id -gn "$internal")|" \
    -e "s|@MAIL_UID@|$(id -u "$owner")|; s|@MAIL_GID@|$(id -g "$owner")|" "$here/dovecot.conf" > "$run/imap.conf"
dovecot -c "$run/imap.conf"
for _ in $(seq 50); do
  [ -s "$run/master.pid" ] && (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  sleep 0.2
done
cat "$run/master.pid"
