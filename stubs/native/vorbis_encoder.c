/* Stand-in for the native Vorbis encoder behind org.brivarel.vorbis.encoder.VorbisEncoder, over Debian's libvorbisenc. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <vorbis/vorbisenc.h>

typedef struct { JNIEnv *env; jobject feed; jmethodID write; } Sink;

/* Hands one Ogg page to feed.writeVorbisData(bytes, length). Returns 0, or -1 if it threw. */
static int writePage(Sink *s, ogg_page *og) {
    JNIEnv *env = s->env;
    jint len = og->header_len + og->body_len;
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (!arr) return -1;
    (*env)->SetByteArrayRegion(env, arr, 0, og->header_len, (jbyte *) og->header);
    (*env)->SetByteArrayRegion(env, arr, og->header_len, og->body_len, (jbyte *) og->body);
    (*env)->CallIntMethod(env, s->feed, s->write, arr, len);
    (*env)->DeleteLocalRef(env, arr);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Encodes what vorbis_analysis_wrote has queued and writes the pages that are complete (all of them if flush). */
static int drain(Sink *s, vorbis_dsp_state *vd, vorbis_block *vb, ogg_stream_state *os, int flush) {
    ogg_packet op;
    ogg_page og;
    while (vorbis_analysis_blockout(vd, vb) == 1) {
        vorbis_analysis(vb, NULL);
        vorbis_bitrate_addblock(vb);
        while (vorbis_bitrate_flushpacket(vd, &op)) ogg_stream_packetin(os, &op);
    }
    while (flush ? ogg_stream_flush(os, &og) : ogg_stream_pageout(os, &og))
        if (writePage(s, &og) != 0) return -1;
    return 0;
}

/* Calls feed.start(), pulls 16-bit little-endian interleaved PCM from feed.readPCMData(buffer, size) until it
 * returns 0 or less, pushes the Ogg Vorbis pages (average bitrate `bitrate`) to feed.writeVorbisData, then
 * calls feed.stopEncoding() and feed.stop(). Returns 0, a negative libvorbis error, or -1 if a callback threw. */
JNIEXPORT jint JNICALL Java_org_brivarel_vorbis_encoder_VorbisEncoder_startEncodingWithBitrate(
        JNIEnv *env, jclass cls, jlong rate, jlong channels, jlong bitrate, jobject feed) {
    jclass fc = (*env)->GetObjectClass(env, feed);
    jmethodID start = (*env)->GetMethodID(env, fc, "start", "()V");
    jmethodID read = (*env)->GetMethodID(env, fc, "readPCMData", "([BI)J");
    jmethodID stopEncoding = (*env)->GetMethodID(env, fc, "stopEncoding", "()V");
    jmethodID stop = (*env)->GetMethodID(env, fc, "stop", "()V");
    Sink s = { env, feed, (*env)->GetMethodID(env, fc, "writeVorbisData", "([BI)I") };
    if (!start || !read || !stopEncoding || !stop || !s.write || channels < 1 || channels > 255) return -1;

    vorbis_info vi;
    vorbis_info_init(&vi);
    int ret = vorbis_encode_init(&vi, channels, rate, -1, bitrate, -1);
    if (ret != 0) {
        vorbis_info_clear(&vi);
        return ret;
    }
    vorbis_comment vc;
    vorbis_dsp_state vd;
    vorbis_block vb;
    ogg_stream_state os;
    ogg_packet hdr, hdrComm, hdrCode;
    vorbis_comment_init(&vc);
    vorbis_analysis_init(&vd, &vi);
    vorbis_block_init(&vd, &vb);
    ogg_stream_init(&os, (int) rate ^ (int) bitrate);
    vorbis_analysis_headerout(&vd, &vc, &hdr, &hdrComm, &hdrCode);
    ogg_stream_packetin(&os, &hdr);
    ogg_stream_packetin(&os, &hdrComm);
    ogg_stream_packetin(&os, &hdrCode);

    (*env)->CallVoidMethod(env, feed, start);
    int failed = (*env)->ExceptionCheck(env) || drain(&s, &vd, &vb, &os, 1);

    enum { FRAMES = 1024 };
    int frameBytes = 2 * (int) channels;
    jint size = FRAMES * frameBytes;
    jbyteArray jbuf = failed ? NULL : (*env)->NewByteArray(env, size);
    unsigned char *pcm = malloc(size + frameBytes);
    int have = 0; /* bytes of an incomplete frame carried over */
    while (!failed) {
        jlong got = jbuf && pcm ? (*env)->CallLongMethod(env, feed, read, jbuf, size) : -1;
        if ((failed = !jbuf || !pcm || (*env)->ExceptionCheck(env))) break;
        if (got <= 0) break;
        if (got > size) got = size;
        (*env)->GetByteArrayRegion(env, jbuf, 0, (jint) got, (jbyte *) pcm + have);
        have += (int) got;
        int frames = have / frameBytes;
        float **buf = vorbis_analysis_buffer(&vd, frames);
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++) {
                unsigned char *p = pcm + (i * channels + c) * 2;
                buf[c][i] = (short) (p[0] | p[1] << 8) / 32768.f;
            }
        vorbis_analysis_wrote(&vd, frames);
        have -= frames * frameBytes;
        memmove(pcm, pcm + frames * frameBytes, have);
        failed = drain(&s, &vd, &vb, &os, 0);
    }
    if (!failed) {
        vorbis_analysis_wrote(&vd, 0);
        failed = drain(&s, &vd, &vb, &os, 1);
    }
    free(pcm);
    ogg_stream_clear(&os);
    vorbis_block_clear(&vb);
    vorbis_dsp_clear(&vd);
    vorbis_comment_clear(&vc);
    vorbis_info_clear(&vi);
    if (failed) return -1;
    (*env)->CallVoidMethod(env, feed, stopEncoding);
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, feed, stop);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}
