/*
 * Stand-in for the native library "audio-processor" of player/NativeAudioProcessor (older player; its native code is not in
 * the tree). A plain stand-in that hands the audio on: see track_processor.h.
 */
#include "track_processor.h"

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_NativeAudioProcessor_setup(JNIEnv *env, jobject thiz, jint track, jint channels,
        jint sampling_rate, jint bytes_per_sample, jfloat tempo, jfloat pitch_semi) {
    tp_setup(env, thiz, track, channels, sampling_rate, bytes_per_sample, tempo, pitch_semi);
}

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_NativeAudioProcessor_setEnabled(JNIEnv *env, jclass cls, jint track, jboolean enabled) {
    tp_set_enabled(track, enabled);
}

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_NativeAudioProcessor_setTempo(JNIEnv *env, jclass cls, jint track, jfloat tempo) {
    tp_set_tempo(track, tempo);
}

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_NativeAudioProcessor_setPitchSemi(JNIEnv *env, jclass cls, jint track, jfloat pitch_semi) {
    tp_set_pitch_semi(track, pitch_semi);
}

JNIEXPORT jint JNICALL
Java_com_milador_musicplayalong_player_NativeAudioProcessor_getBytes(JNIEnv *env, jclass cls, jint track, jbyteArray out, jint max_return) {
    return tp_get_bytes(env, track, out, max_return);
}

JNIEXPORT jstring JNICALL
Java_com_milador_musicplayalong_player_NativeAudioProcessor_getVersionString(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "audio-processor stand-in 1.0 (pass-through)");
}

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_NativeAudioProcessor_clearBytes(JNIEnv *env, jclass cls, jint track) {
    tp_clear(track);
}

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_NativeAudioProcessor_finish(JNIEnv *env, jclass cls, jint track, jint buffer_size) {
    tp_finish(env, track);
}
