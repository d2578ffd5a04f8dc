/* Stand-in for the pen SDK's native jni_ogg: JNI for com.torsatec.penblesdk.utils.OggUtils, writing Opus packets
 * into an Ogg Opus file (RFC 7845) with Debian's libogg. One file at a time, as the Java singleton implies. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ogg/ogg.h>

#define FN(name) Java_com_torsatec_penblesdk_utils_OggUtils_##name

static FILE *out;
static ogg_stream_state os;
static ogg_int64_t granule, packetno, step;
/* The last packet is held back so that destroy can mark it end-of-stream. */
static unsigned char *held;
static long heldLen;

static int writePages(int flush) {
    ogg_page og;
    while (flush ? ogg_stream_flush(&os, &og) : ogg_stream_pageout(&os, &og)) {
        if (fwrite(og.header, 1, og.header_len, out) != (size_t) og.header_len
            || fwrite(og.body, 1, og.body_len, out) != (size_t) og.body_len) return -1;
    }
    return 0;
}

static int submit(unsigned char *data, long len, int bos, int eos, ogg_int64_t gp) {
    ogg_packet op = { data, len, bos, eos, gp, packetno++ };
    return ogg_stream_packetin(&os, &op);
}

static void le16(unsigned char *p, int v) { p[0] = v & 0xFF; p[1] = (v >> 8) & 0xFF; }
static void le32(unsigned char *p, long v) { le16(p, v & 0xFFFF); le16(p + 2, (v >> 16) & 0xFFFF); }

static void closeFile(void) {
    if (!out) return;
    ogg_stream_clear(&os);
    fclose(out);
    out = NULL;
    free(held);
    held = NULL;
    heldLen = 0;
}

/* Opens fileName and writes the OpusHead and OpusTags pages. frameSize is the samples per channel of each packet.
 * Above two channels the packets are multistream with one mono stream per channel (as OpusUtils makes them).
 * Returns 0, or -1 when the file can't be written. */
JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jobject self, jstring fileName, jint sampleRate, jint channels, jint frameSize) {
    closeFile();
    if (channels < 1 || channels > 255 || sampleRate <= 0 || frameSize <= 0) return -1;
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    out = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (!out) return -1;
    ogg_stream_init(&os, rand());
    granule = packetno = 0;
    step = (ogg_int64_t) frameSize * 48000 / sampleRate;

    unsigned char head[21 + 255] = "OpusHead";
    int headLen = 19;
    head[8] = 1;
    head[9] = (unsigned char) channels;
    le16(head + 10, 0);                     /* pre-skip */
    le32(head + 12, sampleRate);            /* input sample rate */
    le16(head + 16, 0);                     /* output gain */
    head[18] = channels > 2 ? 255 : 0;      /* channel mapping family */
    if (channels > 2) {
        head[19] = (unsigned char) channels; /* streams */
        head[20] = 0;                        /* coupled streams */
        for (int i = 0; i < channels; i++) head[21 + i] = (unsigned char) i;
        headLen = 21 + channels;
    }
    static const char vendor[] = "jni_ogg";
    unsigned char tags[8 + 4 + sizeof vendor - 1 + 4] = "OpusTags";
    le32(tags + 8, sizeof vendor - 1);
    memcpy(tags + 12, vendor, sizeof vendor - 1);
    le32(tags + 12 + sizeof vendor - 1, 0);  /* no comments */

    submit(head, headLen, 1, 0, 0);
    if (writePages(1) == 0) {
        submit(tags, sizeof tags, 0, 0, 0);
        if (writePages(1) == 0) return 0;
    }
    closeFile();
    return -1;
}

/* Adds one Opus packet of bufLen bytes. Returns 0, or -1 without an open file or on a write error. */
JNIEXPORT jint JNICALL FN(putPkg)(JNIEnv *env, jobject self, jbyteArray buf, jint bufLen) {
    if (!out || bufLen < 0 || bufLen > (*env)->GetArrayLength(env, buf)) return -1;
    if (held) {
        granule += step;
        if (submit(held, heldLen, 0, 0, granule) != 0 || writePages(0) != 0) return -1;
    }
    held = realloc(held, bufLen ? bufLen : 1);
    heldLen = bufLen;
    (*env)->GetByteArrayRegion(env, buf, 0, bufLen, (jbyte *) held);
    return 0;
}

/* Writes the held packet as the end of the stream and closes the file. */
JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jobject self) {
    if (!out) return;
    if (held) {
        granule += step;
        submit(held, heldLen, 0, 1, granule);
    }
    writePages(1);
    closeFile();
}
