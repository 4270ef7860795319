#!/usr/bin/env bash
# Settings that point the tests at the backend stand-in (stubs/server/backend):
#   target/backend/hosts        from stubs/hosts.template with the given address (-Djdk.net.hosts.file)
#   target/backend/backend.p12  the stand-in's TLS key + certificate for every name in the template
#   target/backend/trust.p12    that certificate alone (-Djavax.net.ssl.trustStore)
# Usage: build/backend.sh <backend.host>
set -euo pipefail
addr="${1:-127.0.0.1}"
cd "$(dirname "$0")/.."
out=target/backend
mkdir -p "$out"
names=$(sed -n 's/^@BACKEND@[[:space:]]\+\([^[:space:]#]\+\).*/\1/p' stubs/hosts.template)
{
  echo "# written by build/backend.sh from stubs/hosts.template"
  echo "127.0.0.1 localhost"
  for n in $names; do echo "$addr $n"; done
  me=$(hostname 2>/dev/null || true)
  [ -n "$me" ] && [ "$me" != localhost ] && echo "127.0.0.1 $me"
  echo "::1 localhost"
} > "$out/hosts"
san="dns:localhost"
for n in $names; do san="$san,dns:$n"; done
san="$san,ip:$addr"
# Remake the certificate only when its names change.
if [ ! -f "$out/backend.p12" ] || [ ! -f "$out/trust.p12" ] || [ "$(cat "$out/san.txt" 2>/dev/null)" != "$san" ]; then
  rm -f "$out/backend.p12" "$out/trust.p12" "$out/backend.crt"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend stand-in" \
    -ext "SAN=$san" -keystore "$out/backend.p12" -storetype PKCS12 -storepass backend -keypass backend 2>/dev/null
  keytool -exportcert -alias backend -keystore "$out/backend.p12" -storepass backend -file "$out/backend.crt" 2>/dev/null
  keytool -importcert -noprompt -alias backend -file "$out/backend.crt" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass backend 2>/dev/null
  echo "$san" > "$out/san.txt"
fi
