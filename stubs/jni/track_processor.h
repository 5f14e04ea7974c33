/*
 * Shared body of the stand-ins for the native libraries "ztx" (player/Ztx) and "audio-processor"
 * (player/NativeAudioProcessor) of the older player; their native code, a tempo and pitch
 * processor addressed by track id, is not in the tree. A plain stand-in: getBytes(track, out, max)
 * pulls up to max bytes through the processor's Java callback readDataCallback(long) and hands
 * them on unchanged. Tempo, pitch and the enabled flag are set as the code says (kept per track)
 * but not applied to the audio.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define MAX_TRACKS 64

typedef struct {
    jobject processor;
    int channels;
    int sampling_rate;
    int bytes_per_sample;
    float tempo;
    float pitch_semi;
    jboolean enabled;
} track_state;

static track_state tracks[MAX_TRACKS];
static pthread_mutex_t track_lock = PTHREAD_MUTEX_INITIALIZER;

static track_state *track_at(jint track) {
    return (track >= 0 && track < MAX_TRACKS) ? &tracks[track] : NULL;
}

static void tp_setup(JNIEnv *env, jobject thiz, jint track, jint channels, jint sampling_rate,
                     jint bytes_per_sample, jfloat tempo, jfloat pitch_semi) {
    track_state *t = track_at(track);
    if (t == NULL) {
        return;
    }
    pthread_mutex_lock(&track_lock);
    if (t->processor != NULL) {
        (*env)->DeleteGlobalRef(env, t->processor);
    }
    t->processor = (*env)->NewGlobalRef(env, thiz);
    t->channels = channels;
    t->sampling_rate = sampling_rate;
    t->bytes_per_sample = bytes_per_sample;
    t->tempo = tempo;
    t->pitch_semi = pitch_semi;
    t->enabled = JNI_TRUE;
    pthread_mutex_unlock(&track_lock);
}

static void tp_set_enabled(jint track, jboolean enabled) {
    track_state *t = track_at(track);
    if (t != NULL) {
        t->enabled = enabled;
    }
}

static void tp_set_tempo(jint track, jfloat tempo) {
    track_state *t = track_at(track);
    if (t != NULL) {
        t->tempo = tempo;
    }
}

static void tp_set_pitch_semi(jint track, jfloat pitch_semi) {
    track_state *t = track_at(track);
    if (t != NULL) {
        t->pitch_semi = pitch_semi;
    }
}

static jint tp_get_bytes(JNIEnv *env, jint track, jbyteArray out, jint max_return) {
    track_state *t = track_at(track);
    if (t == NULL || out == NULL) {
        return 0;
    }
    pthread_mutex_lock(&track_lock);
    jobject processor = t->processor != NULL ? (*env)->NewLocalRef(env, t->processor) : NULL;
    pthread_mutex_unlock(&track_lock);
    if (processor == NULL) {
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, processor);
    jmethodID callback = (*env)->GetMethodID(env, cls, "readDataCallback", "(J)[B");
    if (callback == NULL) {
        return 0;
    }
    jbyteArray data = (*env)->CallObjectMethod(env, processor, callback, (jlong) max_return);
    if ((*env)->ExceptionCheck(env) || data == NULL) {
        return 0;
    }
    jint length = (*env)->GetArrayLength(env, data);
    jint room = (*env)->GetArrayLength(env, out);
    if (length > max_return) length = max_return;
    if (length > room) length = room;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, length, bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return length;
}

/* Nothing is buffered here, so there is nothing to clear. */
static void tp_clear(jint track) {
    (void) track;
}

static void tp_finish(JNIEnv *env, jint track) {
    track_state *t = track_at(track);
    if (t == NULL) {
        return;
    }
    pthread_mutex_lock(&track_lock);
    if (t->processor != NULL) {
        (*env)->DeleteGlobalRef(env, t->processor);
    }
    memset(t, 0, sizeof(*t));
    pthread_mutex_unlock(&track_lock);
}
