/*
 * Stand-in for the native library "ztx-processor" of player/ZtxProcessor (its native code, a
 * tempo and pitch processor, is not in the tree). A plain stand-in: nativeReadData(buffer) pulls
 * the source audio through the Java callback nativeReadDataCallback(buffer) and hands it on
 * unchanged. Tempo and pitch are set as the code says (kept per processor) but not applied to
 * the audio.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define MAX_PROCESSORS 8

typedef struct {
    jweak owner;
    int channels;
    int sampling_rate;
    int bytes_per_sample;
    float tempo;
    float pitch_semi;
} processor_settings;

static processor_settings processors[MAX_PROCESSORS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The entry of this processor; with create, a new one (reusing entries of collected ones). */
static processor_settings *find_processor(JNIEnv *env, jobject thiz, int create) {
    processor_settings *free_slot = NULL;
    for (int i = 0; i < MAX_PROCESSORS; i++) {
        processor_settings *p = &processors[i];
        if (p->owner != NULL && (*env)->IsSameObject(env, p->owner, thiz)) {
            return p;
        }
        if (p->owner != NULL && (*env)->IsSameObject(env, p->owner, NULL)) {
            (*env)->DeleteWeakGlobalRef(env, p->owner);
            memset(p, 0, sizeof(*p));
        }
        if (p->owner == NULL && free_slot == NULL) {
            free_slot = p;
        }
    }
    if (create && free_slot != NULL) {
        free_slot->owner = (*env)->NewWeakGlobalRef(env, thiz);
        return free_slot;
    }
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_ZtxProcessor_nativeSetup(JNIEnv *env, jobject thiz, jint channels,
        jint sampling_rate, jint bytes_per_sample, jfloat tempo, jfloat pitch_semi) {
    pthread_mutex_lock(&lock);
    processor_settings *p = find_processor(env, thiz, 1);
    if (p != NULL) {
        p->channels = channels;
        p->sampling_rate = sampling_rate;
        p->bytes_per_sample = bytes_per_sample;
        p->tempo = tempo;
        p->pitch_semi = pitch_semi;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_ZtxProcessor_nativeSetTempo(JNIEnv *env, jobject thiz, jfloat tempo) {
    pthread_mutex_lock(&lock);
    processor_settings *p = find_processor(env, thiz, 0);
    if (p != NULL) {
        p->tempo = tempo;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_ZtxProcessor_nativeSetPitchSemi(JNIEnv *env, jobject thiz, jfloat pitch_semi) {
    pthread_mutex_lock(&lock);
    processor_settings *p = find_processor(env, thiz, 0);
    if (p != NULL) {
        p->pitch_semi = pitch_semi;
    }
    pthread_mutex_unlock(&lock);
}

/* Bytes read into the buffer, or 0 when the source has nothing (end or stop time). */
JNIEXPORT jint JNICALL
Java_com_milador_musicplayalong_player_ZtxProcessor_nativeReadData(JNIEnv *env, jobject thiz, jobject buffer) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID callback = (*env)->GetMethodID(env, cls, "nativeReadDataCallback", "(Ljava/nio/ByteBuffer;)J");
    if (callback == NULL) {
        return 0;
    }
    jlong read = (*env)->CallLongMethod(env, thiz, callback, buffer);
    if ((*env)->ExceptionCheck(env) || read <= 0) {
        return 0;
    }
    return (jint) read;
}

JNIEXPORT jstring JNICALL
Java_com_milador_musicplayalong_player_ZtxProcessor_getVersionString(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "ztx-processor stand-in 1.0 (pass-through)");
}

/* Nothing is buffered here, so there is nothing to clear. */
JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_ZtxProcessor_nativeClearBuffer(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_ZtxProcessor_nativeFinish(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    processor_settings *p = find_processor(env, thiz, 0);
    if (p != NULL) {
        (*env)->DeleteWeakGlobalRef(env, p->owner);
        memset(p, 0, sizeof(*p));
    }
    pthread_mutex_unlock(&lock);
}
