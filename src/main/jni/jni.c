/* The library's JNI side: loading, handles, and the sensor hook. */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "jsc.h"
#include "handles.h"

JavaVM *jsc_vm;
static jclass long_class;
static jmethodID long_value_of, number_long_value;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jsc_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass k = (*env)->FindClass(env, "java/lang/Long");
    long_class = (*env)->NewGlobalRef(env, k);
    long_value_of = (*env)->GetStaticMethodID(env, k, "valueOf", "(J)Ljava/lang/Long;");
    jclass number = (*env)->FindClass(env, "java/lang/Number");
    number_long_value = (*env)->GetMethodID(env, number, "longValue", "()J");
    return JNI_VERSION_1_6;
}

jobject box(JNIEnv *env, void *p) {
    return (*env)->CallStaticObjectMethod(env, long_class, long_value_of, (jlong) (intptr_t) p);
}

void *unbox(JNIEnv *env, jobject h) {
    if (!h) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"),
                         "no native handle");
        return NULL;
    }
    return (void *) (intptr_t) (*env)->CallLongMethod(env, h, number_long_value);
}

char *jstring_dup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

/* Makes sure the VM is known before a candy reads a sensor (JNI_OnLoad has already kept it). */
JNIEXPORT void JNICALL Java_com_solrivia_jonglasoundcandy_sensors_JVMInit_initializeJVM(
        JNIEnv *env, jclass k) {
    if (!jsc_vm) (*env)->GetJavaVM(env, &jsc_vm);
}
