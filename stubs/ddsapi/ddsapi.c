/* Stand-in for the transfer agent's native libddsapi.so: the JNI side of com.talveno.DDSApi. */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include "com_talveno_DDSApi.h"

/* System property naming the folder that holds local.pem (the local chain) and trusted.pem. */
#define CERT_DIR_PROPERTY "ddsapi.certdir"
#define PEM_BEGIN "-----BEGIN CERTIFICATE-----"
#define PEM_END "-----END CERTIFICATE-----"

static FILE *logFile;
static pthread_mutex_t logLock = PTHREAD_MUTEX_INITIALIZER;

/* Writes one time-stamped line to the log file when one is open. */
static void logLine(const char *call, const char *detail)
{
	char stamp[32];
	time_t now = time(NULL);
	struct tm tm;

	pthread_mutex_lock(&logLock);
	if (logFile != NULL) {
		strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime_r(&now, &tm));
		fprintf(logFile, "%s %s%s%s\n", stamp, call, *detail ? " " : "", detail);
		fflush(logFile);
	}
	pthread_mutex_unlock(&logLock);
}

/* Closes the log file after logging the call; false when none was open. */
static jboolean closeLog(const char *call)
{
	jboolean wasOpen;

	logLine(call, "");
	pthread_mutex_lock(&logLock);
	wasOpen = logFile != NULL;
	if (wasOpen)
		fclose(logFile);
	logFile = NULL;
	pthread_mutex_unlock(&logLock);
	return wasOpen;
}

JNIEXPORT jboolean JNICALL Java_com_talveno_DDSApi_openJniLogFile(JNIEnv *env, jclass cls, jstring filePath)
{
	const char *path;
	FILE *file;

	if (filePath == NULL || (path = (*env)->GetStringUTFChars(env, filePath, NULL)) == NULL)
		return JNI_FALSE;
	file = fopen(path, "a");
	if (file != NULL) {
		pthread_mutex_lock(&logLock);
		if (logFile != NULL)
			fclose(logFile);
		logFile = file;
		pthread_mutex_unlock(&logLock);
		logLine("openJniLogFile", path);
	}
	(*env)->ReleaseStringUTFChars(env, filePath, path);
	return file != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_talveno_DDSApi_closeJniLogFile(JNIEnv *env, jclass cls)
{
	return closeLog("closeJniLogFile");
}

/* Ends the library's session: the log file is closed. */
JNIEXPORT jboolean JNICALL Java_com_talveno_DDSApi_terminate(JNIEnv *env, jclass cls)
{
	closeLog("terminate");
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_talveno_DDSApi_getlocalhostname(JNIEnv *env, jclass cls)
{
	char name[HOST_NAME_MAX + 1];

	if (gethostname(name, sizeof name) != 0)
		return NULL;
	name[HOST_NAME_MAX] = '\0';
	logLine("getlocalhostname", name);
	return (*env)->NewStringUTF(env, name);
}

/* The whole of a file as a NUL-terminated string, or NULL when it can't be read. */
static char *readFile(const char *path)
{
	FILE *file = fopen(path, "rb");
	char chunk[4096], *text = NULL, *grown;
	size_t length = 0, n;

	if (file == NULL)
		return NULL;
	while ((n = fread(chunk, 1, sizeof chunk, file)) > 0) {
		if ((grown = realloc(text, length + n + 1)) == NULL)
			break;
		text = grown;
		memcpy(text + length, chunk, n);
		length += n;
	}
	fclose(file);
	if (text != NULL)
		text[length] = '\0';
	return text;
}

/* Finds the next certificate block at or after *from: sets *start and returns its length with the
 * END line's line break, and moves *from past it; 0 when there is none. */
static size_t nextCert(char **from, char **start)
{
	char *end;

	if ((*start = strstr(*from, PEM_BEGIN)) == NULL || (end = strstr(*start, PEM_END)) == NULL)
		return 0;
	end += strlen(PEM_END);
	if (*end == '\r')
		end++;
	if (*end == '\n')
		end++;
	*from = end;
	return end - *start;
}

/* The certificates of a PEM file in the setting's folder, one PEM string each, in file order. */
static jobjectArray pemCerts(JNIEnv *env, const char *call, const char *fileName)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring dir = (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, CERT_DIR_PROPERTY));
	char *text = NULL, *from, *start, saved, path[PATH_MAX], count[16];
	const char *dirChars;
	jsize n = 0, i;
	size_t length;
	jobjectArray certs;

	if (dir != NULL && (dirChars = (*env)->GetStringUTFChars(env, dir, NULL)) != NULL) {
		snprintf(path, sizeof path, "%s/%s", dirChars, fileName);
		(*env)->ReleaseStringUTFChars(env, dir, dirChars);
		text = readFile(path);
	}
	for (from = text; from != NULL && nextCert(&from, &start) > 0; )
		n++;
	certs = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (from = text, i = 0; certs != NULL && i < n; i++) {
		length = nextCert(&from, &start);
		saved = start[length];
		start[length] = '\0';
		(*env)->SetObjectArrayElement(env, certs, i, (*env)->NewStringUTF(env, start));
		start[length] = saved;
	}
	free(text);
	snprintf(count, sizeof count, "%d", (int) n);
	logLine(call, count);
	return certs;
}

JNIEXPORT jobjectArray JNICALL Java_com_talveno_DDSApi_getLocalCertChain(JNIEnv *env, jclass cls)
{
	return pemCerts(env, "getLocalCertChain", "local.pem");
}

JNIEXPORT jobjectArray JNICALL Java_com_talveno_DDSApi_getTrustedCACert(JNIEnv *env, jclass cls)
{
	return pemCerts(env, "getTrustedCACert", "trusted.pem");
}

/* A clock reading in nanoseconds. */
static jlong nanos(clockid_t clock)
{
	struct timespec now;

	clock_gettime(clock, &now);
	return (jlong) now.tv_sec * 1000000000 + now.tv_nsec;
}

/* Eight bytes, most significant first (as ByteBuffer.getLong reads them). */
static jbyteArray longBytes(JNIEnv *env, jlong value)
{
	jbyte bytes[8];
	int i;
	jbyteArray array = (*env)->NewByteArray(env, 8);

	for (i = 7; i >= 0; i--, value >>= 8)
		bytes[i] = (jbyte) (value & 0xff);
	if (array != NULL)
		(*env)->SetByteArrayRegion(env, array, 0, 8, bytes);
	return array;
}

/* The offset in nanoseconds that turns a timer value into wall-clock time since 1970. */
JNIEXPORT jbyteArray JNICALL Java_com_talveno_DDSApi_currentTimerOffset(JNIEnv *env, jclass cls)
{
	jlong monotonic = nanos(CLOCK_MONOTONIC);

	return longBytes(env, nanos(CLOCK_REALTIME) - monotonic);
}

/* The timer's value: the monotonic clock in nanoseconds. */
JNIEXPORT jbyteArray JNICALL Java_com_talveno_DDSApi_currentTimerValue(JNIEnv *env, jclass cls)
{
	return longBytes(env, nanos(CLOCK_MONOTONIC));
}
