/*
 * Stand-in for the game's native engine (libmain), which is not part of this project.
 * It implements only the native methods that common.MainView declares. Each call appends one
 * line with its arguments to the file named by the environment variable ENGINE_LOG (else to
 * stderr), so that a test or a run can read what reached the engine. GameUpdate, called in a
 * tight loop while the game is paused, only counts; GameRelease writes the count.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static long s_updates = 0;

static FILE *open_log(void)
{
	const char *path = getenv("ENGINE_LOG");
	FILE *log = path ? fopen(path, "a") : NULL;
	return log ? log : stderr;
}

static void close_log(FILE *log)
{
	if (log != stderr)
		fclose(log);
	else
		fflush(log);
}

JNIEXPORT void JNICALL Java_common_MainView_NativeSetContentText(JNIEnv *env, jclass cls, jstring text)
{
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	FILE *log = open_log();
	fprintf(log, "NativeSetContentText %s\n", chars);
	close_log(log);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_common_MainView_GameUpdate(JNIEnv *env, jclass cls)
{
	++s_updates;
}

JNIEXPORT void JNICALL Java_common_MainView_GameRelease(JNIEnv *env, jclass cls)
{
	FILE *log = open_log();
	fprintf(log, "GameRelease updates=%ld\n", s_updates);
	close_log(log);
	s_updates = 0;
}

JNIEXPORT void JNICALL Java_common_MainView_SetUpSoundArray(JNIEnv *env, jclass cls, jintArray state, jintArray loop)
{
	FILE *log = open_log();
	fprintf(log, "SetUpSoundArray %d %d\n", (*env)->GetArrayLength(env, state), (*env)->GetArrayLength(env, loop));
	close_log(log);
}

/* The message's bytes: printable ASCII as it is, any other byte as \xNN. */
JNIEXPORT void JNICALL Java_common_MainView_NativeSendMessage(JNIEnv *env, jclass cls, jint cmdId, jbyteArray data)
{
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	FILE *log = open_log();
	fprintf(log, "NativeSendMessage %d ", cmdId);
	for (jsize i = 0; i < length; ++i) {
		unsigned char c = (unsigned char)bytes[i];
		if (c >= 0x20 && c < 0x7f && c != '\\')
			fputc(c, log);
		else
			fprintf(log, "\\x%02x", c);
	}
	fputc('\n', log);
	close_log(log);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}
