#!/usr/bin/env bash
# Build step run by Maven: makes the replacement backend's self-signed certificate for the app's
# host names (target/backend/keystore.p12) and the trust store the app's JVM is given
# (target/backend/truststore.p12). Both use the password "changeit". Argument: build dir.
set -euo pipefail
dir="$1/backend"
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$dir/keystore.p12" -storepass changeit -dname "CN=api.audiobook-portal.example" \
    -ext "SAN=dns:api.portal.example,dns:api.audiobook-portal.example,dns:api.audiobook.example,dns:localhost,ip:127.0.0.1"
keytool -exportcert -alias backend -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/backend.cer"
keytool -importcert -noprompt -alias backend -file "$dir/backend.cer" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass changeit
