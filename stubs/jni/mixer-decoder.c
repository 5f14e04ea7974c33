/*
 * Stand-in for the native library "mixer-decoder" of player/MixerDecoder (its native code is not
 * in the tree). It does the real work: it mixes the tracks' decoded 16-bit samples into one
 * stereo 16-bit stream, each track scaled by its left and right volume.
 *
 * nativeSetup() reads the track settings back from the Java object (getTrackCount(),
 * getChannelCount(track), getLeftVolume(track), getRightVolume(track)) and keeps them until the
 * next call. awsMix(input, output, size) reads the tracks' chunks back to back from input (a
 * stereo track supplies size bytes, a mono track size / 2) and writes size bytes to output.
 * Buffers may be direct or array-backed.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define MAX_MIXERS 8

typedef struct {
    jweak owner;
    int track_count;
    int *channels;
    float *left;
    float *right;
} mixer_settings;

static mixer_settings mixers[MAX_MIXERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The entry of this decoder; with create, a new one (reusing entries of collected decoders). */
static mixer_settings *find_mixer(JNIEnv *env, jobject thiz, int create) {
    mixer_settings *free_slot = NULL;
    for (int i = 0; i < MAX_MIXERS; i++) {
        mixer_settings *m = &mixers[i];
        if (m->owner != NULL && (*env)->IsSameObject(env, m->owner, thiz)) {
            return m;
        }
        if (m->owner != NULL && (*env)->IsSameObject(env, m->owner, NULL)) {
            (*env)->DeleteWeakGlobalRef(env, m->owner);
            free(m->channels);
            free(m->left);
            free(m->right);
            memset(m, 0, sizeof(*m));
        }
        if (m->owner == NULL && free_slot == NULL) {
            free_slot = m;
        }
    }
    if (create && free_slot != NULL) {
        free_slot->owner = (*env)->NewWeakGlobalRef(env, thiz);
        return free_slot;
    }
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_MixerDecoder_nativeSetup(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID get_track_count = (*env)->GetMethodID(env, cls, "getTrackCount", "()I");
    jmethodID get_channel_count = (*env)->GetMethodID(env, cls, "getChannelCount", "(I)I");
    jmethodID get_left = (*env)->GetMethodID(env, cls, "getLeftVolume", "(I)F");
    jmethodID get_right = (*env)->GetMethodID(env, cls, "getRightVolume", "(I)F");
    if (get_track_count == NULL || get_channel_count == NULL || get_left == NULL || get_right == NULL) {
        return; /* NoSuchMethodError pending */
    }
    int count = (*env)->CallIntMethod(env, thiz, get_track_count);
    int *channels = calloc(count > 0 ? count : 1, sizeof(int));
    float *left = calloc(count > 0 ? count : 1, sizeof(float));
    float *right = calloc(count > 0 ? count : 1, sizeof(float));
    for (int t = 0; t < count; t++) {
        channels[t] = (*env)->CallIntMethod(env, thiz, get_channel_count, t);
        left[t] = (*env)->CallFloatMethod(env, thiz, get_left, t);
        right[t] = (*env)->CallFloatMethod(env, thiz, get_right, t);
        if ((*env)->ExceptionCheck(env)) {
            free(channels);
            free(left);
            free(right);
            return;
        }
    }

    pthread_mutex_lock(&lock);
    mixer_settings *m = find_mixer(env, thiz, 1);
    if (m != NULL) {
        free(m->channels);
        free(m->left);
        free(m->right);
        m->track_count = count;
        m->channels = channels;
        m->left = left;
        m->right = right;
    } else {
        free(channels);
        free(left);
        free(right);
    }
    pthread_mutex_unlock(&lock);
}

/* Bytes of a ByteBuffer from its start: the direct address, or the backing array and offset.
 * Both buffers are resolved before either array is pinned: no JNI call may run while pinned. */
typedef struct {
    uint8_t *data;
    void *pinned;
    jbyteArray array;
    jint offset;
} buffer_access;

static int resolve_buffer(JNIEnv *env, jobject buffer, buffer_access *access) {
    access->array = NULL;
    access->pinned = NULL;
    access->offset = 0;
    access->data = (*env)->GetDirectBufferAddress(env, buffer);
    if (access->data != NULL) {
        return 1;
    }
    jclass cls = (*env)->GetObjectClass(env, buffer);
    jmethodID array = (*env)->GetMethodID(env, cls, "array", "()[B");
    jmethodID offset = (*env)->GetMethodID(env, cls, "arrayOffset", "()I");
    if (array == NULL || offset == NULL) {
        return 0;
    }
    access->array = (*env)->CallObjectMethod(env, buffer, array);
    if ((*env)->ExceptionCheck(env) || access->array == NULL) {
        return 0;
    }
    access->offset = (*env)->CallIntMethod(env, buffer, offset);
    return !(*env)->ExceptionCheck(env);
}

static int pin_buffer(JNIEnv *env, buffer_access *access) {
    if (access->array == NULL) {
        return 1;
    }
    access->pinned = (*env)->GetPrimitiveArrayCritical(env, access->array, NULL);
    if (access->pinned == NULL) {
        return 0;
    }
    access->data = (uint8_t *) access->pinned + access->offset;
    return 1;
}

static void unpin_buffer(JNIEnv *env, buffer_access *access) {
    if (access->pinned != NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, access->array, access->pinned, 0);
        access->pinned = NULL;
    }
}

static inline int16_t read_sample(const uint8_t *p) {
    return (int16_t) (p[0] | (p[1] << 8));
}

static inline void write_sample(uint8_t *p, float value) {
    int32_t v = (int32_t) value;
    if (v > 32767) v = 32767;
    if (v < -32768) v = -32768;
    p[0] = (uint8_t) (v & 0xff);
    p[1] = (uint8_t) ((v >> 8) & 0xff);
}

JNIEXPORT void JNICALL
Java_com_milador_musicplayalong_player_MixerDecoder_awsMix(JNIEnv *env, jobject thiz,
                                                          jobject input, jobject output, jint size) {
    pthread_mutex_lock(&lock);
    mixer_settings *m = find_mixer(env, thiz, 0);
    int count = m != NULL ? m->track_count : 0;
    int channels[count > 0 ? count : 1];
    float left[count > 0 ? count : 1];
    float right[count > 0 ? count : 1];
    for (int t = 0; t < count; t++) {
        channels[t] = m->channels[t];
        left[t] = m->left[t];
        right[t] = m->right[t];
    }
    pthread_mutex_unlock(&lock);

    buffer_access in, out;
    if (!resolve_buffer(env, input, &in) || !resolve_buffer(env, output, &out)) {
        return;
    }
    if (!pin_buffer(env, &in)) {
        return;
    }
    if (!pin_buffer(env, &out)) {
        unpin_buffer(env, &in);
        return;
    }

    int frames = size / 4;
    for (int f = 0; f < frames; f++) {
        float l = 0, r = 0;
        const uint8_t *chunk = in.data;
        for (int t = 0; t < count; t++) {
            if (channels[t] == 1) {
                int16_t s = read_sample(chunk + f * 2);
                l += s * left[t];
                r += s * right[t];
                chunk += size / 2;
            } else {
                l += read_sample(chunk + f * 4) * left[t];
                r += read_sample(chunk + f * 4 + 2) * right[t];
                chunk += size;
            }
        }
        write_sample(out.data + f * 4, l);
        write_sample(out.data + f * 4 + 2, r);
    }

    /* release in reverse order of pinning */
    unpin_buffer(env, &out);
    unpin_buffer(env, &in);
}
