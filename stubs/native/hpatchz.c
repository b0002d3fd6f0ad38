/*
 * Stand-in for the native library hpatchz (the patcher of the HDiffPatch format), which can't be
 * had here. It applies no patch: setAssetManager keeps nothing, patch and patch_dir return an
 * error code and say on stderr that this is the stand-in.
 */
#include <jni.h>
#include <stdio.h>

#define HPATCH_STANDIN_ERROR 1

JNIEXPORT void JNICALL Java_com_torbenix_hpatchz_HPatch_setAssetManager(JNIEnv *env, jclass cls,
                                                                        jobject assetManager) {
}

JNIEXPORT jint JNICALL Java_com_torbenix_hpatchz_HPatch_patch_1dir(JNIEnv *env, jclass cls,
        jstring oldPath, jstring newPath, jstring hdiffPath, jstring tmpPath, jobject listener) {
    fprintf(stderr, "hpatchz stand-in: patch_dir applies nothing\n");
    return HPATCH_STANDIN_ERROR;
}

JNIEXPORT jint JNICALL Java_com_torbenix_hpatchz_HPatch_patch(JNIEnv *env, jclass cls,
        jstring oldPath, jstring newPath, jstring hdiffPath, jlong maxFileSize) {
    fprintf(stderr, "hpatchz stand-in: patch applies nothing\n");
    return HPATCH_STANDIN_ERROR;
}
