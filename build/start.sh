#!/usr/bin/env bash
# Starts the app as a user does, with Robolectric as Android: the mirror stand-in (stubs/) comes up
# over ${MIRRORS:-stubs/mirrors}, then AppStart launches the launcher activity and prints each screen.
# usage: build/start.sh [-Dpress=同意[,label...]]
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
bash build/stub-keys.sh target/stub
java stubs/MirrorStub.java "${MIRRORS:-stubs/mirrors}" target/stub/hosts target/stub/server.p12 changeit > target/stub/mirrors.log 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for _ in $(seq 100); do grep -q listening target/stub/mirrors.log 2>/dev/null && break; sleep 0.2; done
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@" > target/stub/start.log 2>&1 || status=$?
sed -n '/Running live.chunshui.app.AppStart/,/Tests run:/p' target/stub/start.log \
  | grep -v 'Incorrect protocol\|okhttp3.internal.platform\|^\[Robolectric\]\|^\[INFO\]' || true
[ "${status:-0}" = 0 ] || { tail -40 target/stub/start.log; exit "$status"; }
echo "-- the mirrors saw:"; cat target/stub/mirrors.log
