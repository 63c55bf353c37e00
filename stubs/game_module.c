/* Stand-in for the native library game_module, whose source the project does not hold: each
   function of GameModuleUseNative prints to stderr what it was given, and does nothing else. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_norridex_dtpk_app_GameModuleUseNative_initModule(JNIEnv *env, jclass cls, jobject application) {
    jclass appClass = (*env)->GetObjectClass(env, application);
    jmethodID getName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, appClass), "getName", "()Ljava/lang/String;");
    jstring name = (jstring) (*env)->CallObjectMethod(env, appClass, getName);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    fprintf(stderr, "game_module: initModule(%s)\n", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT void JNICALL Java_com_norridex_dtpk_app_GameModuleUseNative_useModule(JNIEnv *env, jclass cls, jstring zipName, jint sampleSize) {
    const char *chars = (*env)->GetStringUTFChars(env, zipName, NULL);
    fprintf(stderr, "game_module: useModule(%s, %d)\n", chars, (int) sampleSize);
    (*env)->ReleaseStringUTFChars(env, zipName, chars);
}
