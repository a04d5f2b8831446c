/*
 * Stand-in for the native H.264 decoder module (libH264Module-jni.so), the JNI side of
 * com.sydarex.h264module.H264Decoder, built over libavcodec.
 *
 * dalDecoder takes one Annex-B NAL (with its start code; several glued NALs are fine) per call.
 * When a picture is complete it writes imgSize = {width, height} and, if outData holds
 * width*height*3/2 bytes, the picture as tightly packed I420 (Y, then U, then V), and returns > 0.
 * A too small outData gets nothing written, but the size is still reported and > 0 returned, so
 * the caller can enlarge it. Calls that complete no picture return <= 0.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <libavcodec/avcodec.h>

typedef struct {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
} Decoder;

static void freeDecoder(Decoder *d)
{
	avcodec_free_context(&d->ctx);
	av_packet_free(&d->pkt);
	av_frame_free(&d->frame);
	av_free(d);
}

JNIEXPORT jlong JNICALL Java_com_sydarex_h264module_H264Decoder_initDecoder(JNIEnv *env, jobject self)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	Decoder *d = codec ? av_mallocz(sizeof(Decoder)) : NULL;
	if (!d)
		return 0;
	d->ctx = avcodec_alloc_context3(codec);
	d->pkt = av_packet_alloc();
	d->frame = av_frame_alloc();
	if (!d->ctx || !d->pkt || !d->frame) {
		freeDecoder(d);
		return 0;
	}
	/* NALs come one by one: finish a picture as soon as its last slice is in, on this thread */
	d->ctx->flags2 |= AV_CODEC_FLAG2_CHUNKS;
	d->ctx->thread_count = 1;
	if (avcodec_open2(d->ctx, codec, NULL) < 0) {
		freeDecoder(d);
		return 0;
	}
	return (jlong)(intptr_t)d;
}

/* Copies the frame into out as packed I420: Y, then U and V, each without row padding. */
static void copyI420(const AVFrame *f, jbyte *out)
{
	int w = f->width, h = f->height, p, y;
	for (p = 0; p < 3; p++) {
		int pw = p ? w / 2 : w, ph = p ? h / 2 : h;
		for (y = 0; y < ph; y++)
			memcpy(out + y * pw, f->data[p] + y * f->linesize[p], pw);
		out += pw * ph;
	}
}

JNIEXPORT jint JNICALL Java_com_sydarex_h264module_H264Decoder_dalDecoder(JNIEnv *env, jobject self,
		jlong handle, jbyteArray inData, jint size, jbyteArray outData, jintArray imgSize)
{
	Decoder *d = (Decoder *)(intptr_t)handle;
	int got = 0, ret;
	if (!d || !inData || !outData || !imgSize || size <= 0 || size > (*env)->GetArrayLength(env, inData)
			|| (*env)->GetArrayLength(env, imgSize) < 2)
		return -1;
	if (av_new_packet(d->pkt, size) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, inData, 0, size, (jbyte *)d->pkt->data);
	ret = avcodec_send_packet(d->ctx, d->pkt);
	av_packet_unref(d->pkt);
	if (ret < 0)
		return -1;
	/* keep the last picture this NAL completed */
	while (avcodec_receive_frame(d->ctx, d->frame) == 0) {
		enum AVPixelFormat fmt = d->frame->format;
		jint wh[2] = { d->frame->width, d->frame->height };
		if (fmt != AV_PIX_FMT_YUV420P && fmt != AV_PIX_FMT_YUVJ420P) {
			av_frame_unref(d->frame);
			continue;
		}
		jsize len = (*env)->GetArrayLength(env, outData);
		if (len >= wh[0] * wh[1] * 3 / 2) {
			jbyte *out = (*env)->GetPrimitiveArrayCritical(env, outData, NULL);
			if (out) {
				copyI420(d->frame, out);
				(*env)->ReleasePrimitiveArrayCritical(env, outData, out, 0);
			}
		}
		(*env)->SetIntArrayRegion(env, imgSize, 0, 2, wh);
		av_frame_unref(d->frame);
		got = 1;
	}
	return got;
}

JNIEXPORT void JNICALL Java_com_sydarex_h264module_H264Decoder_releaseDecoder(JNIEnv *env, jobject self, jlong handle)
{
	Decoder *d = (Decoder *)(intptr_t)handle;
	if (d)
		freeDecoder(d);
}
