#!/usr/bin/env bash
# Builds the JNI stand-ins in stubs/jni (C, gcc) into target/jni: libjeventsip.so (the SDK's
# native engine, JNIBridge) and libnative-lib.so (KeyManager). Load them with
# -Djava.library.path=<project>/target/jni.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
out=target/jni
mkdir -p "$out"
for lib in jeventsip native-lib; do
  gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/lib$lib.so" "stubs/jni/$lib.c"
done
