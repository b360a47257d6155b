#!/usr/bin/env bash
# Key material and hosts file for the mirror stand-in (stubs/MirrorStub.java):
#  <outdir>/server.p12      its key and certificate for the mirror and DoH names (made when missing)
#  <outdir>/truststore.p12  that certificate, for -Djavax.net.ssl.trustStore (made when missing)
#  <outdir>/hosts           those names on this machine, for -Djdk.net.hosts.file (always rewritten)
# password "changeit" for both stores.  usage: stub-keys.sh <outdir>
set -euo pipefail
OUT=$1; PW=changeit
mkdir -p "$OUT"
NAMES="mirror1.example mirror2.example mirror3.example mirror4.example mirror5.example doh.pub cloudflare-dns.com"
if [ ! -e "$OUT/server.p12" ]; then
  SAN=$(for n in $NAMES localhost; do printf 'dns:%s,' "$n"; done)
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=mirror1.example \
    -ext "SAN=${SAN%,}" -keystore "$OUT/server.p12" -storetype PKCS12 -storepass $PW -keypass $PW
fi
if [ ! -e "$OUT/truststore.p12" ]; then
  keytool -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storepass $PW -file "$OUT/server.pem"
  keytool -importcert -noprompt -alias server -file "$OUT/server.pem" \
    -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass $PW
fi
printf '127.0.0.1 localhost %s %s\n::1 ip6-localhost\n' "$(hostname)" "$NAMES" > "$OUT/hosts"
