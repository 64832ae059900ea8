/*
 * The native pitch-correction library that AutotalentInterface loads (libautotalent), which is
 * not served here: a small JNI library that hands the work on to Debian's LADSPA plugin
 * "autotalent" (/usr/lib/ladspa/autotalent.so, package autotalent).
 * create() makes a plugin instance at the sample rate with the twelve note switches (A .. Ab,
 * 1 on, -1 off), run() feeds it samples and returns the detected pitch (semitones from A),
 * writing the corrected samples back when asked, and destroy() frees it.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <ladspa.h>

#define PLUGIN "/usr/lib/ladspa/autotalent.so"
#define PORT_NOTES 3
#define PORT_PITCH 27
#define PORT_INPUT 29
#define PORT_OUTPUT 30
#define PORT_COUNT 32

/* Debian's plugin was linked against these glibc entry points, which glibc no longer exports. */
double __exp_finite(double x) { return exp(x); }
double __exp2_finite(double x) { return exp2(x); }
double __log10_finite(double x) { return log10(x); }

static const LADSPA_Descriptor *descriptor;
static LADSPA_Handle instance;
static LADSPA_Data ports[PORT_COUNT];
static LADSPA_Data *input, *output;
static int capacity;

static void fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

static const LADSPA_Descriptor *load(JNIEnv *env) {
    if (descriptor == NULL) {
        /* The plugin resolves __exp_finite & co. from the global scope: join it first. */
        Dl_info self;
        if (dladdr((void *) __exp_finite, &self) == 0
                || dlopen(self.dli_fname, RTLD_NOW | RTLD_NOLOAD | RTLD_GLOBAL) == NULL) {
            fail(env, dlerror());
            return NULL;
        }
        void *plugin = dlopen(PLUGIN, RTLD_NOW);
        LADSPA_Descriptor_Function function = plugin ? (LADSPA_Descriptor_Function) dlsym(plugin, "ladspa_descriptor") : NULL;
        if (function == NULL || (descriptor = function(0)) == NULL) {
            fail(env, plugin ? "no LADSPA descriptor in " PLUGIN : dlerror());
            return NULL;
        }
    }
    return descriptor;
}

static void destroyInstance(void) {
    if (instance != NULL) {
        if (descriptor->deactivate) descriptor->deactivate(instance);
        descriptor->cleanup(instance);
        instance = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_evbelor_evbelor_AutotalentInterface_create(JNIEnv *env, jclass type,
        jint sampleRate, jfloat a, jfloat bb, jfloat b, jfloat c, jfloat db, jfloat d, jfloat eb, jfloat e,
        jfloat f, jfloat gb, jfloat g, jfloat ab) {
    if (load(env) == NULL) return;
    destroyInstance();
    instance = descriptor->instantiate(descriptor, (unsigned long) sampleRate);
    if (instance == NULL) {
        fail(env, "autotalent refused the sample rate");
        return;
    }
    const float notes[12] = {a, bb, b, c, db, d, eb, e, f, gb, g, ab};
    for (int i = 0; i < PORT_COUNT; i++) ports[i] = 0;
    ports[0] = 440;    /* concert A */
    for (int i = 0; i < 12; i++) ports[PORT_NOTES + i] = notes[i];
    ports[15] = 1;     /* correction strength */
    ports[20] = 5;     /* LFO rate (depth 0: off) */
    ports[26] = 1;     /* mix: all corrected */
    for (int i = 0; i < PORT_COUNT; i++) {
        if (i != PORT_INPUT && i != PORT_OUTPUT) descriptor->connect_port(instance, i, &ports[i]);
    }
    capacity = 0;
    if (descriptor->activate) descriptor->activate(instance);
}

JNIEXPORT jfloat JNICALL Java_com_evbelor_evbelor_AutotalentInterface_run(JNIEnv *env, jclass type,
        jshortArray audio, jint count, jboolean write) {
    if (instance == NULL) {
        fail(env, "create() was not called");
        return 0;
    }
    if (count <= 0) return ports[PORT_PITCH];
    if (count > capacity) {
        input = realloc(input, count * sizeof(LADSPA_Data));
        output = realloc(output, count * sizeof(LADSPA_Data));
        capacity = count;
    }
    descriptor->connect_port(instance, PORT_INPUT, input);
    descriptor->connect_port(instance, PORT_OUTPUT, output);

    jshort *samples = (*env)->GetShortArrayElements(env, audio, NULL);
    for (int i = 0; i < count; i++) input[i] = samples[i] / 32768.0f;
    descriptor->run(instance, (unsigned long) count);
    if (write) {
        for (int i = 0; i < count; i++) {
            float v = output[i] * 32768.0f;
            samples[i] = (jshort) (v > 32767 ? 32767 : (v < -32768 ? -32768 : v));
        }
    }
    (*env)->ReleaseShortArrayElements(env, audio, samples, write ? 0 : JNI_ABORT);
    return ports[PORT_PITCH];
}

JNIEXPORT void JNICALL Java_com_evbelor_evbelor_AutotalentInterface_destroy(JNIEnv *env, jclass type) {
    destroyInstance();
}
