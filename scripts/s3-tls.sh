#!/usr/bin/env bash
# Settings that route the AWS client's S3 host names to the S3 stand-in (stubs/s3/S3Server.java),
# made at build time into target/s3:
#   s3-key.p12  the stand-in's self-signed certificate for the S3 names below
#               (the AWS client asks s3-us-west-1 for a bucket's region before its first request)
#   trust.p12   a trust store holding only that certificate (-Djavax.net.ssl.trustStore)
#   hosts       those names, with the test bucket "wantok-media", on 127.0.0.1 or $S3_ADDR (-Djdk.net.hosts.file;
#               another loopback address lets two builds on one machine run their tests at once)
# Store passwords: changeit.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/s3
mkdir -p "$out"
if [ ! -f "$out/trust.p12" ] || [ scripts/s3-tls.sh -nt "$out/trust.p12" ]; then
  rm -f "$out/s3-key.p12" "$out/s3.cer" "$out/trust.p12"
  keytool -genkeypair -alias s3 -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=s3.amazonaws.com" \
    -ext "SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:s3-us-west-1.amazonaws.com,dns:*.s3-us-west-1.amazonaws.com,dns:s3.us-east-1.amazonaws.com,dns:*.s3.us-east-1.amazonaws.com" \
    -storetype PKCS12 -keystore "$out/s3-key.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias s3 -keystore "$out/s3-key.p12" -storepass changeit -file "$out/s3.cer"
  keytool -importcert -noprompt -alias s3 -file "$out/s3.cer" -storetype PKCS12 \
    -keystore "$out/trust.p12" -storepass changeit
fi
a=${S3_ADDR:-127.0.0.1}
cat > "$out/hosts" <<HOSTS
127.0.0.1 localhost $(hostname)
$a s3.amazonaws.com wantok-media.s3.amazonaws.com
$a s3-us-west-1.amazonaws.com wantok-media.s3-us-west-1.amazonaws.com
$a s3.us-east-1.amazonaws.com wantok-media.s3.us-east-1.amazonaws.com
HOSTS
