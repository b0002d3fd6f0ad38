/*
 * Stand-in for the protection SDK's native library ali_agp, which can't be had here. It only
 * says on stderr that it was loaded.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    fprintf(stderr, "ali_agp stand-in loaded\n");
    return JNI_VERSION_1_6;
}
