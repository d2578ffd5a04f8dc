/* Stand-in for the pen SDK's native tnt_ble_utils: JNI for com.torsatec.penblesdk.utils.TntBleCommUtils. */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_com_torsatec_penblesdk_utils_TntBleCommUtils_##name

/* CRC-16/CCITT (polynomial 0x1021, MSB first, no final xor) over the whole file, starting from sLen
 * (the callers pass 0xFFFF). The OTA prepare command sends it as the file's uid and crc u16; the pen's
 * file tail carries the same CRC of the recording. Returns 0..0xFFFF, or -1 when the file can't be read. */
JNIEXPORT jint JNICALL FN(tntGetFileCrc)(JNIEnv *env, jobject self, jstring fileName, jint sLen) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (!f) return -1;
    unsigned int crc = sLen & 0xFFFF;
    unsigned char buf[8192];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) {
        for (size_t i = 0; i < n; i++) {
            crc ^= (unsigned int) buf[i] << 8;
            for (int b = 0; b < 8; b++) crc = (crc & 0x8000) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
    }
    int failed = ferror(f);
    fclose(f);
    return failed ? -1 : (jint) crc;
}

static int width(int bits) { return bits == 8 || bits == 16 || bits == 24 || bits == 32 || bits == 64; }

/* Writes the low `bits` (8, 16, 24, 32 or 64) of value little-endian at output[start].
 * Returns the index after the written bytes, or -1 for another width or too little room. */
JNIEXPORT jint JNICALL FN(packInt)(JNIEnv *env, jobject self, jint bits, jbyteArray output, jint start, jlong value) {
    int n = bits / 8;
    if (!width(bits) || start < 0 || start > (*env)->GetArrayLength(env, output) - n) return -1;
    jbyte b[8];
    for (int i = 0; i < n; i++) b[i] = (jbyte) ((unsigned long long) value >> (8 * i));
    (*env)->SetByteArrayRegion(env, output, start, n, b);
    return start + n;
}

/* Reads `bits` (8, 16, 24, 32 or 64) little-endian from data[offset], unsigned below 64 bits.
 * Returns -1 for another width or too few bytes. */
JNIEXPORT jlong JNICALL FN(readInt)(JNIEnv *env, jobject self, jint bits, jbyteArray data, jint offset) {
    int n = bits / 8;
    if (!width(bits) || offset < 0 || offset > (*env)->GetArrayLength(env, data) - n) return -1;
    unsigned char b[8];
    (*env)->GetByteArrayRegion(env, data, offset, n, (jbyte *) b);
    unsigned long long v = 0;
    for (int i = n - 1; i >= 0; i--) v = (v << 8) | b[i];
    return (jlong) v;
}
