/* Handles: native pointers boxed as java.lang.Long, the Java side's T. */
#ifndef JSC_HANDLES_H
#define JSC_HANDLES_H

#include <jni.h>

jobject box(JNIEnv *env, void *p);
/* The pointer in a boxed handle; a null handle throws NullPointerException and gives NULL. */
void *unbox(JNIEnv *env, jobject h);
char *jstring_dup(JNIEnv *env, jstring s);
extern JavaVM *jsc_vm;

#endif
