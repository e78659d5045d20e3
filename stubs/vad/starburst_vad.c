/*
 * Stand-in for the native VAD library "starburst_vad" (not served by any registry), loaded by the
 * unchanged com.bytedance.starburst.vad.StarburstVad. An energy-based voice activity detector on
 * 30 ms frames of 16 kHz mono PCM16:
 *   a frame is voiced when its mean square reaches energyThreshold, and silent when it stays below
 *   energyThreshold * silenceThreshold / 127;
 *   minSpeechMs of voiced frames (with no silence gap of silenceDetectMs) start speech;
 *   during speech, silence of silenceDetectMs marks trailing silence, and silence of endSilenceMs
 *   (longSpeechEndSilenceMs once speech has lasted resetSilenceMs * 10) ends it.
 * The result is the state (0 silence, 1 speech, 2 end) with bit 2 set for trailing silence.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>

#define FRAME_MS 30

typedef struct {
    int silence_threshold, energy_threshold, min_speech_ms, silence_detect_ms, reset_silence_ms,
        end_silence_ms, long_speech_end_silence_ms;
    int in_speech;
    int voiced_ms;
    int gap_ms;
    int speech_ms;
    int silence_ms;
} vad_t;

JNIEXPORT jlong JNICALL Java_com_bytedance_starburst_vad_StarburstVad_nativeCreate(JNIEnv *env, jclass cls, jintArray params) {
    jint p[7];
    if ((*env)->GetArrayLength(env, params) < 7) return 0;
    (*env)->GetIntArrayRegion(env, params, 0, 7, p);
    vad_t *vad = calloc(1, sizeof(vad_t));
    if (!vad) return 0;
    vad->silence_threshold = p[0];
    vad->energy_threshold = p[1];
    vad->min_speech_ms = p[2];
    vad->silence_detect_ms = p[3];
    vad->reset_silence_ms = p[4];
    vad->end_silence_ms = p[5];
    vad->long_speech_end_silence_ms = p[6];
    return (jlong) (intptr_t) vad;
}

JNIEXPORT void JNICALL Java_com_bytedance_starburst_vad_StarburstVad_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    free((vad_t *) (intptr_t) handle);
}

static void reset(vad_t *vad) {
    vad->in_speech = 0;
    vad->voiced_ms = vad->gap_ms = vad->speech_ms = vad->silence_ms = 0;
}

JNIEXPORT void JNICALL Java_com_bytedance_starburst_vad_StarburstVad_nativeReset(JNIEnv *env, jclass cls, jlong handle) {
    reset((vad_t *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL Java_com_bytedance_starburst_vad_StarburstVad_nativeProcess(JNIEnv *env, jclass cls, jlong handle, jshortArray frame) {
    vad_t *vad = (vad_t *) (intptr_t) handle;
    jsize n = (*env)->GetArrayLength(env, frame);
    jshort *samples = (*env)->GetShortArrayElements(env, frame, NULL);
    double sum = 0;
    for (jsize i = 0; i < n; i++) sum += (double) samples[i] * samples[i];
    (*env)->ReleaseShortArrayElements(env, frame, samples, JNI_ABORT);
    double energy = n > 0 ? sum / n : 0;
    int voiced = energy >= vad->energy_threshold;
    int silent = energy < (double) vad->energy_threshold * vad->silence_threshold / 127.0;

    if (!vad->in_speech) {
        if (voiced) {
            vad->voiced_ms += FRAME_MS;
            vad->gap_ms = 0;
        } else if (silent) {
            vad->gap_ms += FRAME_MS;
            if (vad->gap_ms >= vad->silence_detect_ms) vad->voiced_ms = 0;
        }
        if (vad->voiced_ms >= vad->min_speech_ms) {
            vad->in_speech = 1;
            vad->speech_ms = vad->voiced_ms;
            vad->silence_ms = 0;
        }
        return vad->in_speech ? 1 : 0;
    }
    vad->speech_ms += FRAME_MS;
    if (voiced) {
        vad->silence_ms = 0;
    } else if (silent) {
        vad->silence_ms += FRAME_MS;
    }
    int end_ms = vad->speech_ms >= vad->reset_silence_ms * 10 ? vad->long_speech_end_silence_ms : vad->end_silence_ms;
    if (vad->silence_ms >= end_ms) {
        reset(vad);
        return 2 | 4;
    }
    return 1 | (vad->silence_ms >= vad->silence_detect_ms ? 4 : 0);
}
