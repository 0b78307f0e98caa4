/* Stand-in for the game's native library (the C++ game on Cocos2d-x is not here): the calls that
 * JniHelper declares native. Each writes a line to System.err; quit ends the game as the game does. */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *format, jint i) {
	char line[64];
	snprintf(line, sizeof line, format, (int) i);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject err = (*env)->GetStaticObjectField(env, system,
			(*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, err, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_fd_utils_JniHelper_quit(JNIEnv *env, jclass helper) {
	say(env, "quit()", 0);
	jobject activity = (*env)->CallStaticObjectMethod(env, helper,
			(*env)->GetStaticMethodID(env, helper, "getSingletonInstanceForApp", "()Ljava/lang/Object;"));
	(*env)->CallVoidMethod(env, activity,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), "finish", "()V"));
}

JNIEXPORT void JNICALL Java_com_fd_utils_JniHelper_buySuccess(JNIEnv *env, jclass helper, jint i) {
	say(env, "buySuccess(%d)", i);
}

JNIEXPORT void JNICALL Java_com_fd_utils_JniHelper_buyFailed(JNIEnv *env, jclass helper, jint i) {
	say(env, "buyFailed(%d)", i);
}
