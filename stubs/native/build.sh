#!/bin/sh
# Compiles the JNI shims in stubs/native into target/native (called by the pom before the tests).
set -e
cd "$(dirname "$0")/../.."
JH=$JAVA_HOME
[ -f "$JH/include/jni.h" ] || JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
CC="${CC:-gcc} -shared -fPIC -O2 -Wall -I$JH/include -I$JH/include/linux"
mkdir -p target/native
$CC -o target/native/libopusJni.so stubs/native/opus_jni.c -lopus
$CC -o target/native/libjni_ogg.so stubs/native/ogg_jni.c -logg
$CC -o target/native/libtnt_ble_utils.so stubs/native/tnt_ble_utils.c
$CC -o target/native/libvorbis-encoder.so stubs/native/vorbis_encoder.c -lvorbisenc -lvorbis -logg -lm
