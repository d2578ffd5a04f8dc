/* Stand-in for the pen SDK's native opusJni: JNI for com.torsatec.penblesdk.utils.OpusUtils over Debian's libopus. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>
#include <opus/opus_multistream.h>

#define FN(name) Java_com_torsatec_penblesdk_utils_OpusUtils_##name

/* A handle: the libopus state and its channel count (frame size = samples / channels). */
typedef struct { int channels; void *st; } Codec;

static jlong wrap(void *st, int err, int channels) {
    if (err != OPUS_OK || !st) return 0;
    Codec *c = malloc(sizeof *c);
    c->channels = channels;
    c->st = st;
    return (jlong) (intptr_t) c;
}

/* Above two channels each channel is its own mono stream (streams = channels, none coupled). */
static unsigned char *mapping(unsigned char *map, int channels) {
    for (int i = 0; i < channels && i < 255; i++) map[i] = (unsigned char) i;
    return map;
}

/* The pen sends 80 bytes per channel per 20 ms: 32 kbit/s per channel at a constant bitrate.
 * mode is what the callers pass as the complexity. */
JNIEXPORT jlong JNICALL FN(createEncoder)(JNIEnv *env, jobject self, jint rate, jint channels, jint mode) {
    int err;
    OpusEncoder *enc = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
    if (err == OPUS_OK) {
        opus_encoder_ctl(enc, OPUS_SET_BITRATE(32000 * channels));
        opus_encoder_ctl(enc, OPUS_SET_VBR(0));
        opus_encoder_ctl(enc, OPUS_SET_COMPLEXITY(mode));
    }
    return wrap(enc, err, channels);
}

JNIEXPORT jlong JNICALL FN(createDecoder)(JNIEnv *env, jobject self, jint rate, jint channels) {
    int err;
    OpusDecoder *dec = opus_decoder_create(rate, channels, &err);
    return wrap(dec, err, channels);
}

JNIEXPORT jlong JNICALL FN(createMsEncoder)(JNIEnv *env, jobject self, jint rate, jint channels, jint mode) {
    int err = OPUS_BAD_ARG;
    unsigned char map[255];
    OpusMSEncoder *enc = channels < 1 || channels > 255 ? NULL : opus_multistream_encoder_create(
            rate, channels, channels, 0, mapping(map, channels), OPUS_APPLICATION_VOIP, &err);
    if (err == OPUS_OK) {
        opus_multistream_encoder_ctl(enc, OPUS_SET_BITRATE(32000 * channels));
        opus_multistream_encoder_ctl(enc, OPUS_SET_VBR(0));
        opus_multistream_encoder_ctl(enc, OPUS_SET_COMPLEXITY(mode));
    }
    return wrap(enc, err, channels);
}

JNIEXPORT jlong JNICALL FN(createMsDecoder)(JNIEnv *env, jobject self, jint rate, jint channels) {
    int err = OPUS_BAD_ARG;
    unsigned char map[255];
    OpusMSDecoder *dec = channels < 1 || channels > 255 ? NULL : opus_multistream_decoder_create(
            rate, channels, channels, 0, mapping(map, channels), &err);
    return wrap(dec, err, channels);
}

#define DESTROY(name, type, fn) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject self, jlong h) { \
        Codec *c = (Codec *) (intptr_t) h; \
        if (c) { fn((type *) c->st); free(c); } \
    }
DESTROY(destroyEncoder, OpusEncoder, opus_encoder_destroy)
DESTROY(destroyDecoder, OpusDecoder, opus_decoder_destroy)
DESTROY(destroyMsEncoder, OpusMSEncoder, opus_multistream_encoder_destroy)
DESTROY(destroyMsDecoder, OpusMSDecoder, opus_multistream_decoder_destroy)

/* inLen counts the samples to encode; 0 (what the callers pass) means the whole array.
 * Returns the packet length written to out, or a negative libopus error. */
static jint encode(JNIEnv *env, jlong h, jshortArray in, jint inLen, jbyteArray out, int ms) {
    Codec *c = (Codec *) (intptr_t) h;
    if (!c) return OPUS_INVALID_STATE;
    jint n = (*env)->GetArrayLength(env, in);
    if (inLen > 0 && inLen < n) n = inLen;
    jint max = (*env)->GetArrayLength(env, out);
    jshort *pcm = (*env)->GetShortArrayElements(env, in, NULL);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    jint ret = ms ? opus_multistream_encode(c->st, pcm, n / c->channels, (unsigned char *) buf, max)
                  : opus_encode(c->st, pcm, n / c->channels, (unsigned char *) buf, max);
    (*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return ret;
}

/* Decodes one packet into out (room for out.length / channels samples per channel).
 * Returns the samples decoded per channel, or a negative libopus error. */
static jint decode(JNIEnv *env, jlong h, jbyteArray in, jshortArray out, int ms) {
    Codec *c = (Codec *) (intptr_t) h;
    if (!c) return OPUS_INVALID_STATE;
    jint len = (*env)->GetArrayLength(env, in);
    jint frame = (*env)->GetArrayLength(env, out) / c->channels;
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    jshort *pcm = (*env)->GetShortArrayElements(env, out, NULL);
    jint ret = ms ? opus_multistream_decode(c->st, (unsigned char *) data, len, pcm, frame, 0)
                  : opus_decode(c->st, (unsigned char *) data, len, pcm, frame, 0);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, out, pcm, 0);
    return ret;
}

JNIEXPORT jint JNICALL FN(encode)(JNIEnv *env, jobject self, jlong h, jshortArray in, jint inLen, jbyteArray out) {
    return encode(env, h, in, inLen, out, 0);
}

JNIEXPORT jint JNICALL FN(encodeMs)(JNIEnv *env, jobject self, jlong h, jshortArray in, jint inLen, jbyteArray out) {
    return encode(env, h, in, inLen, out, 1);
}

JNIEXPORT jint JNICALL FN(decode)(JNIEnv *env, jobject self, jlong h, jbyteArray in, jshortArray out) {
    return decode(env, h, in, out, 0);
}

JNIEXPORT jint JNICALL FN(decodeMs)(JNIEnv *env, jobject self, jlong h, jbyteArray in, jshortArray out) {
    return decode(env, h, in, out, 1);
}
