/*
 * Stand-in for the native library behind vip.inode.demo.opusaudiodemo.utils.OpusUtils (stubs/opus):
 * its three natives, handed on to libopus (Debian's libopus-dev). A decoder handle is a pointer
 * to the libopus decoder and its channel count.
 */
#include <jni.h>
#include <stdlib.h>
#include <opus/opus.h>

typedef struct {
  OpusDecoder *decoder;
  int channels;
} Decoder;

JNIEXPORT jlong JNICALL Java_vip_inode_demo_opusaudiodemo_utils_OpusUtils_createDecoder(
    JNIEnv *env, jobject self, jint sample_rate, jint channels) {
  int error = OPUS_OK;
  OpusDecoder *decoder = opus_decoder_create(sample_rate, channels, &error);
  if (error != OPUS_OK) return 0;
  Decoder *handle = malloc(sizeof(Decoder));
  handle->decoder = decoder;
  handle->channels = channels;
  return (jlong) (intptr_t) handle;
}

JNIEXPORT void JNICALL Java_vip_inode_demo_opusaudiodemo_utils_OpusUtils_destroyDecoder(
    JNIEnv *env, jobject self, jlong decoder) {
  Decoder *handle = (Decoder *) (intptr_t) decoder;
  if (handle == NULL) return;
  opus_decoder_destroy(handle->decoder);
  free(handle);
}

/* Decodes one packet into pcm (interleaved); the samples a channel, or a negative libopus error. */
JNIEXPORT jint JNICALL Java_vip_inode_demo_opusaudiodemo_utils_OpusUtils_decode(
    JNIEnv *env, jobject self, jlong decoder, jbyteArray in, jshortArray pcm) {
  Decoder *handle = (Decoder *) (intptr_t) decoder;
  if (handle == NULL) return OPUS_INVALID_STATE;
  jsize in_length = (*env)->GetArrayLength(env, in);
  jsize pcm_length = (*env)->GetArrayLength(env, pcm);
  jbyte *packet = (*env)->GetByteArrayElements(env, in, NULL);
  jshort *samples = (*env)->GetShortArrayElements(env, pcm, NULL);
  int decoded = opus_decode(handle->decoder, (const unsigned char *) packet, in_length, samples,
                            pcm_length / handle->channels, 0);
  (*env)->ReleaseByteArrayElements(env, in, packet, JNI_ABORT);
  (*env)->ReleaseShortArrayElements(env, pcm, samples, 0);
  return decoded;
}
