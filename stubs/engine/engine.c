/*
 * Stands in for the game's native engine (libdawn.so), which is not here. It holds one JNI
 * function for every native method of the project's Java classes (com.evrevel.igl). Each writes
 * one line "engine: <method> <args>" to stderr (through Java's System.err) and returns 0,
 * nothing, or an empty string.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define J(cls, name) JNIEXPORT void JNICALL Java_com_evrevel_igl_##cls##_##name

static __thread FILE *out;
static __thread char *line;
static __thread size_t size;

static void begin(const char *name)
{
	out = open_memstream(&line, &size);
	fprintf(out, "engine: %s", name);
}

/* The line goes to Java's System.err, so that it shows on stderr and a test can read it there. */
static void end(JNIEnv *env)
{
	jclass sys;
	jobject err;
	fclose(out);
	sys = (*env)->FindClass(env, "java/lang/System");
	err = (*env)->GetStaticObjectField(env, sys,
			(*env)->GetStaticFieldID(env, sys, "err", "Ljava/io/PrintStream;"));
	(*env)->CallVoidMethod(env, err, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, err),
			"println", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, line));
	free(line);
}

static void str(JNIEnv *env, jstring s)
{
	const char *c;
	if (s == NULL) {
		fputs(" null", out);
		return;
	}
	c = (*env)->GetStringUTFChars(env, s, NULL);
	fprintf(out, " %s", c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static void strs(JNIEnv *env, jobjectArray a)
{
	jsize i, n = a ? (*env)->GetArrayLength(env, a) : 0;
	fputs(" [", out);
	for (i = 0; i < n; i++) {
		jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
		str(env, s);
		(*env)->DeleteLocalRef(env, s);
	}
	fputs(" ]", out);
}

static void ints(JNIEnv *env, jintArray a)
{
	jsize i, n = a ? (*env)->GetArrayLength(env, a) : 0;
	jint v;
	fputs(" [", out);
	for (i = 0; i < n; i++) {
		(*env)->GetIntArrayRegion(env, a, i, 1, &v);
		fprintf(out, " %d", (int)v);
	}
	fputs(" ]", out);
}

static void floats(JNIEnv *env, jfloatArray a)
{
	jsize i, n = a ? (*env)->GetArrayLength(env, a) : 0;
	jfloat v;
	fputs(" [", out);
	for (i = 0; i < n; i++) {
		(*env)->GetFloatArrayRegion(env, a, i, 1, &v);
		fprintf(out, " %g", (double)v);
	}
	fputs(" ]", out);
}

/* byte[] holding UTF-8 text: printed as that text */
static void bytes(JNIEnv *env, jbyteArray a)
{
	jbyte *b;
	if (a == NULL) {
		fputs(" null", out);
		return;
	}
	b = (*env)->GetByteArrayElements(env, a, NULL);
	fprintf(out, " %.*s", (int)(*env)->GetArrayLength(env, a), (const char *)b);
	(*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}

/* static methods without arguments */
#define NOARGS(cls, name) J(cls, name)(JNIEnv *env, jclass c) { begin(#name); end(env); }
/* static methods with one String */
#define STR(cls, name) J(cls, name)(JNIEnv *env, jclass c, jstring s) { begin(#name); str(env, s); end(env); }
/* static methods with one int */
#define INT(cls, name) J(cls, name)(JNIEnv *env, jclass c, jint v) { begin(#name); fprintf(out, " %d", (int)v); end(env); }

/* iglChatManager */
NOARGS(iglChatManager, onDidOpen)
STR(iglChatManager, onMessageReceived)
NOARGS(iglChatManager, onDidClose)
NOARGS(iglChatManager, onDidError)

/* iglAudioHelper */
NOARGS(iglAudioHelper, suspendMusicPlayback)
NOARGS(iglAudioHelper, resumeMusicPlayback)

/* iglNotificationService */
STR(iglNotificationService, registerPushToken)
NOARGS(iglNotificationService, unRegisterPushToken)

/* iglIAPManager */
J(iglIAPManager, requestProductsRecived)(JNIEnv *env, jclass c, jobjectArray productIds,
		jobjectArray titles, jobjectArray descriptions, jobjectArray prices)
{
	begin("requestProductsRecived");
	strs(env, productIds);
	strs(env, titles);
	strs(env, descriptions);
	strs(env, prices);
	end(env);
}

INT(iglIAPManager, requestProductsFailed)

J(iglIAPManager, purchaseProductSucceeded)(JNIEnv *env, jclass c, jstring productId, jstring orderId,
		jlong purchaseTime, jstring purchaseToken, jstring signature, jstring purchaseData)
{
	begin("purchaseProductSucceeded");
	str(env, productId);
	str(env, orderId);
	fprintf(out, " %lld", (long long)purchaseTime);
	str(env, purchaseToken);
	str(env, signature);
	str(env, purchaseData);
	end(env);
}

INT(iglIAPManager, purchaseProductFailed)
STR(iglIAPManager, consumeProductSucceeded)
INT(iglIAPManager, consumeProductFailed)
STR(iglIAPManager, consumeProductRefunded)
STR(iglIAPManager, consumeProductCanceled)

J(iglIAPManager, claimUnconsume)(JNIEnv *env, jclass c, jstring productId, jstring orderId,
		jlong purchaseTime, jstring purchaseToken, jstring dataSignature, jstring purchaseData,
		jint type, jint gem, jint gold, jint sale, jint cost)
{
	begin("claimUnconsume");
	str(env, productId);
	str(env, orderId);
	fprintf(out, " %lld", (long long)purchaseTime);
	str(env, purchaseToken);
	str(env, dataSignature);
	str(env, purchaseData);
	fprintf(out, " %d %d %d %d %d", (int)type, (int)gem, (int)gold, (int)sale, (int)cost);
	end(env);
}

NOARGS(iglIAPManager, checkPendingPurchaseInfo)

/* iglBrowser (instance method) */
J(iglBrowser, nativeOnBrowserClose)(JNIEnv *env, jobject self)
{
	begin("nativeOnBrowserClose");
	end(env);
}

/* iglHelper */
INT(iglHelper, nativeDialogCallback)

J(iglHelper, nativeSetEditTextDialogResult)(JNIEnv *env, jclass c, jbyteArray text)
{
	begin("nativeSetEditTextDialogResult");
	bytes(env, text);
	end(env);
}

NOARGS(iglHelper, nativeSaveGame)
STR(iglHelper, nativeSetBinaryMd5Hash)
STR(iglHelper, nativeSetApkPath)
STR(iglHelper, nativeSetInternalAssetPath)
STR(iglHelper, nativeSetInternalDocPath)
STR(iglHelper, nativeSetInternalLibPath)
STR(iglHelper, nativeSetInternalCachePath)

JNIEXPORT jstring JNICALL Java_com_evrevel_igl_iglHelper_nativeGetPlayerId(JNIEnv *env, jclass c)
{
	begin("nativeGetPlayerId");
	end(env);
	return (*env)->NewStringUTF(env, "");
}

NOARGS(iglHelper, nativeDismissPopup)
NOARGS(iglHelper, nativeShowNoOfferPopup)

/* iglRenderer */
NOARGS(iglRenderer, nativeHandleBack)
NOARGS(iglRenderer, nativeRender)

J(iglRenderer, nativeOnSurfaceCreated)(JNIEnv *env, jclass c, jint realWidth, jint realHeight,
		jint width, jint height)
{
	begin("nativeOnSurfaceCreated");
	fprintf(out, " %d %d %d %d", (int)realWidth, (int)realHeight, (int)width, (int)height);
	end(env);
}

J(iglRenderer, nativeOnSurfaceChanged)(JNIEnv *env, jclass c, jint width, jint height)
{
	begin("nativeOnSurfaceChanged");
	fprintf(out, " %d %d", (int)width, (int)height);
	end(env);
}

NOARGS(iglRenderer, nativeOnSurfaceDestroyed)
NOARGS(iglRenderer, nativeOnPause)
NOARGS(iglRenderer, nativeOnResume)
NOARGS(iglRenderer, nativeOnDestroy)
NOARGS(iglRenderer, nativeKeyboardClosed)
STR(iglRenderer, nativeUpdateText)

J(iglRenderer, nativeTouchesBegin)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y)
{
	begin("nativeTouchesBegin");
	fprintf(out, " %d %g %g", (int)id, (double)x, (double)y);
	end(env);
}

J(iglRenderer, nativeTouchesEnd)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y)
{
	begin("nativeTouchesEnd");
	fprintf(out, " %d %g %g", (int)id, (double)x, (double)y);
	end(env);
}

J(iglRenderer, nativeTouchesMove)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys)
{
	begin("nativeTouchesMove");
	ints(env, ids);
	floats(env, xs);
	floats(env, ys);
	end(env);
}

J(iglRenderer, nativeTouchesCancel)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys)
{
	begin("nativeTouchesCancel");
	ints(env, ids);
	floats(env, xs);
	floats(env, ys);
	end(env);
}
