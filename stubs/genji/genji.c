/*
 * Stand-in for the native library genji and the USB dongle behind it, not the real library:
 * one dongle, number 1 on port 85, whose state lives in memory for the life of the process,
 * with its RSA work done by OpenSSL's libcrypto. The dongle counts as pulled out while a file
 * named genji.unplugged exists in the working directory.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <pthread.h>
#include <arpa/inet.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_jp_co_qualaza_genji_ELGenji_##name

#define DNG_NR		1
#define PORT_NR		85
#define SER_NR		100001
#define MEM2_SIZE	256
#define SLOTS		8

#define ERR_DNG		-1	/* no such dongle, or pulled out */
#define ERR_ARG		-2	/* bad argument, or data that doesn't fit */
#define ERR_KEY		-3	/* the slot lacks the key */

static const char gusn[] = "GENJI-STANDIN-0000100001";
static unsigned char mem2[MEM2_SIZE];
static EVP_PKEY *privKey[SLOTS + 1], *pubKey[SLOTS + 1];
static jshort ledState;
static struct timespec timerStart;
static volatile int callbackPort;
static int plugged;

static int present(void)
{
	return access("genji.unplugged", F_OK) != 0;
}

static int there(jshort dngNr, jshort portNr)
{
	return dngNr == DNG_NR && portNr == PORT_NR && present();
}

static int slotOk(jshort slot)
{
	return slot >= 1 && slot <= SLOTS;
}

static int inRange(JNIEnv *env, jbyteArray buf, int from, int size, int limit)
{
	return from >= 0 && size >= 0 && from + size <= limit && size <= (*env)->GetArrayLength(env, buf);
}

FN(jshort, Init_1MatrixAPI)(JNIEnv *env, jclass c)
{
	return 1;
}

FN(jshort, Release_1MatrixAPI)(JNIEnv *env, jclass c)
{
	return 1;
}

FN(jshort, Dongle_1Count)(JNIEnv *env, jclass c, jshort portNr)
{
	return there(DNG_NR, portNr) ? 1 : 0;
}

FN(jint, Dongle_1ReadSerNr)(JNIEnv *env, jclass c, jint user, jshort dngNr, jshort portNr)
{
	return there(dngNr, portNr) ? SER_NR : ERR_DNG;
}

FN(jshort, Dongle_1ReadGUSN)(JNIEnv *env, jclass c, jint user, jbyteArray buf, jshort dngNr, jshort portNr)
{
	if( !there(dngNr, portNr) ) return ERR_DNG;
	if( !inRange(env, buf, 0, 24, 24) ) return ERR_ARG;
	(*env)->SetByteArrayRegion(env, buf, 0, 24, (const jbyte *)gusn);
	return 1;
}

FN(jshort, Dongle_1SetLED)(JNIEnv *env, jclass c, jshort led, jshort dngNr, jshort portNr)
{
	if( !there(dngNr, portNr) ) return ERR_DNG;
	if( led != 0 && led != 3 && led != -1 ) return ERR_ARG;
	ledState = led;
	fprintf(stderr, "[Genji LED] %s\n", ledState == 0 ? "消灯" : ledState == 3 ? "点滅" : "点灯");
	return 1;
}

FN(jshort, Dongle_1MemSize2)(JNIEnv *env, jclass c, jshort dngNr, jshort portNr)
{
	return there(dngNr, portNr) ? MEM2_SIZE : ERR_DNG;
}

FN(jshort, Dongle_1WriteData2)(JNIEnv *env, jclass c, jint user, jbyteArray buf, jshort address, jshort size, jshort dngNr, jshort portNr)
{
	if( !there(dngNr, portNr) ) return ERR_DNG;
	if( !inRange(env, buf, address, size, MEM2_SIZE) ) return ERR_ARG;
	(*env)->GetByteArrayRegion(env, buf, 0, size, (jbyte *)mem2 + address);
	return size;
}

FN(jshort, Dongle_1ReadData2)(JNIEnv *env, jclass c, jint user, jbyteArray buf, jshort address, jshort size, jshort dngNr, jshort portNr)
{
	if( !there(dngNr, portNr) ) return ERR_DNG;
	if( !inRange(env, buf, address, size, MEM2_SIZE) ) return ERR_ARG;
	(*env)->SetByteArrayRegion(env, buf, 0, size, (const jbyte *)mem2 + address);
	return size;
}

static void putKey(jshort slot, EVP_PKEY **keys, EVP_PKEY *k)
{
	EVP_PKEY_free(keys[slot]);
	keys[slot] = k;
}

FN(jshort, Dongle_1CreateRSAKeyPair)(JNIEnv *env, jclass c, jint user, jshort slot, jshort dngNr, jshort portNr)
{
	EVP_PKEY *k;

	if( !there(dngNr, portNr) ) return ERR_DNG;
	if( !slotOk(slot) ) return ERR_ARG;
	k = EVP_RSA_gen(1024);
	if( k == NULL ) return ERR_ARG;
	EVP_PKEY_up_ref(k);
	putKey(slot, privKey, k);
	putKey(slot, pubKey, k);
	return 1;
}

FN(jshort, Dongle_1WriteRSAKey)(JNIEnv *env, jclass c, jint user, jshort slot, jint opt, jshort size, jbyteArray buf, jshort dngNr, jshort portNr)
{
	unsigned char der[4096];
	const unsigned char *p = der;
	EVP_PKEY *k;

	if( !there(dngNr, portNr) ) return ERR_DNG;
	if( !slotOk(slot) || (opt != 0 && opt != 1) || !inRange(env, buf, 0, size, sizeof der) ) return ERR_ARG;
	(*env)->GetByteArrayRegion(env, buf, 0, size, (jbyte *)der);
	k = opt == 1 ? d2i_AutoPrivateKey(NULL, &p, size) : d2i_PUBKEY(NULL, &p, size);
	if( k == NULL || EVP_PKEY_get_base_id(k) != EVP_PKEY_RSA ) {
		EVP_PKEY_free(k);
		return ERR_ARG;
	}
	putKey(slot, opt == 1 ? privKey : pubKey, k);
	return 1;
}

/* Copies a result of n bytes into out, whose capacity comes in as len[0] and goes back as n. */
static jshort putResult(JNIEnv *env, int ok, unsigned char *res, size_t n, jbyteArray out, jshortArray len)
{
	jshort cap;

	(*env)->GetShortArrayRegion(env, len, 0, 1, &cap);
	if( !ok || !inRange(env, out, 0, n, cap) ) return ERR_ARG;
	(*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *)res);
	cap = (jshort)n;
	(*env)->SetShortArrayRegion(env, len, 0, 1, &cap);
	return 1;
}

/* mode 0 encrypts with the public key, 1 decrypts with the private key, 2 signs with it. */
static jshort rsa(JNIEnv *env, jshort slot, int mode, jbyteArray in, jshort inLen, jbyteArray out, jshortArray outLen, jshort dngNr, jshort portNr)
{
	unsigned char src[512], res[512];
	size_t n = sizeof res;
	EVP_PKEY *k;
	EVP_PKEY_CTX *ctx = NULL;
	EVP_MD_CTX *md = NULL;
	int ok;

	if( !there(dngNr, portNr) ) return ERR_DNG;
	if( !slotOk(slot) || !inRange(env, in, 0, inLen, sizeof src) ) return ERR_ARG;
	k = mode == 0 ? pubKey[slot] : privKey[slot];
	if( k == NULL ) return ERR_KEY;
	(*env)->GetByteArrayRegion(env, in, 0, inLen, (jbyte *)src);

	if( mode == 2 ) {
		md = EVP_MD_CTX_new();
		ok = md != NULL && EVP_DigestSignInit(md, NULL, EVP_sha256(), NULL, k) == 1
			&& EVP_DigestSign(md, res, &n, src, inLen) == 1;
	}else {
		ctx = EVP_PKEY_CTX_new(k, NULL);
		ok = ctx != NULL && (mode == 0 ? EVP_PKEY_encrypt_init : EVP_PKEY_decrypt_init)(ctx) == 1
			&& EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) == 1
			&& (mode == 0 ? EVP_PKEY_encrypt : EVP_PKEY_decrypt)(ctx, res, &n, src, inLen) == 1;
	}
	EVP_MD_CTX_free(md);
	EVP_PKEY_CTX_free(ctx);
	return putResult(env, ok, res, n, out, outLen);
}

FN(jshort, Dongle_1EncryptDataRSA)(JNIEnv *env, jclass c, jint user, jshort slot, jbyteArray in, jshort inLen, jbyteArray out, jshortArray outLen, jshort dngNr, jshort portNr)
{
	return rsa(env, slot, 0, in, inLen, out, outLen, dngNr, portNr);
}

FN(jshort, Dongle_1DecryptDataRSA)(JNIEnv *env, jclass c, jint user, jshort slot, jbyteArray in, jshort inLen, jbyteArray out, jshortArray outLen, jshort dngNr, jshort portNr)
{
	return rsa(env, slot, 1, in, inLen, out, outLen, dngNr, portNr);
}

FN(jshort, Dongle_1SignDataRSA)(JNIEnv *env, jclass c, jint user, jshort slot, jbyteArray in, jshort inLen, jbyteArray out, jshortArray outLen, jshort dngNr, jshort portNr)
{
	return rsa(env, slot, 2, in, inLen, out, outLen, dngNr, portNr);
}

FN(jshort, Dongle_1VerifySigRSA)(JNIEnv *env, jclass c, jint user, jshort slot, jbyteArray in, jshort inLen, jbyteArray sig, jshort sigLen, jshort dngNr, jshort portNr)
{
	unsigned char src[512], s[512];
	EVP_MD_CTX *md;
	int ok;

	if( !there(dngNr, portNr) ) return ERR_DNG;
	if( !slotOk(slot) || !inRange(env, in, 0, inLen, sizeof src) || !inRange(env, sig, 0, sigLen, sizeof s) ) return ERR_ARG;
	if( pubKey[slot] == NULL ) return ERR_KEY;
	(*env)->GetByteArrayRegion(env, in, 0, inLen, (jbyte *)src);
	(*env)->GetByteArrayRegion(env, sig, 0, sigLen, (jbyte *)s);
	md = EVP_MD_CTX_new();
	ok = md != NULL && EVP_DigestVerifyInit(md, NULL, EVP_sha256(), NULL, pubKey[slot]) == 1
		&& EVP_DigestVerify(md, s, sigLen, src, inLen) == 1;
	EVP_MD_CTX_free(md);
	return ok ? 1 : 0;
}

FN(jshort, Dongle_1GetRand)(JNIEnv *env, jclass c, jint user, jshort len, jbyteArray buf, jshort dngNr, jshort portNr)
{
	unsigned char r[32767];

	if( !there(dngNr, portNr) ) return ERR_DNG;
	if( !inRange(env, buf, 0, len, sizeof r) || RAND_bytes(r, len) != 1 ) return ERR_ARG;
	(*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *)r);
	return 1;
}

FN(jshort, Dongle_1GetTime)(JNIEnv *env, jclass c, jint user, jobject tm, jshort dngNr, jshort portNr)
{
	static const char *names[] = { "tm_sec", "tm_min", "tm_hour", "tm_mday", "tm_mon", "tm_year", "tm_wday", "tm_yday", "tm_isdst" };
	time_t now = time(NULL);
	struct tm t;
	jclass cls;
	int i;

	if( !there(dngNr, portNr) ) return ERR_DNG;
	localtime_r(&now, &t);
	const int v[] = { t.tm_sec, t.tm_min, t.tm_hour, t.tm_mday, t.tm_mon, t.tm_year, t.tm_wday, t.tm_yday, t.tm_isdst };
	cls = (*env)->GetObjectClass(env, tm);
	for( i = 0; i < 9; i++ ) {
		(*env)->SetIntField(env, tm, (*env)->GetFieldID(env, cls, names[i], "I"), v[i]);
	}
	return 1;
}

FN(jshort, Dongle_1SetTimer)(JNIEnv *env, jclass c, jint user, jshort index, jshort dngNr, jshort portNr)
{
	return there(dngNr, portNr) ? 1 : ERR_DNG;
}

FN(jshort, Dongle_1StartTimer)(JNIEnv *env, jclass c, jint user, jshort dngNr, jshort portNr)
{
	if( !there(dngNr, portNr) ) return ERR_DNG;
	clock_gettime(CLOCK_MONOTONIC, &timerStart);
	return 1;
}

/* Ticks of 64 cycles of a 24 MHz clock: 375 a millisecond. */
FN(jshort, Dongle_1GetTimer)(JNIEnv *env, jclass c, jint user, jintArray ticks, jshort dngNr, jshort portNr)
{
	struct timespec now;
	jint t;

	if( !there(dngNr, portNr) ) return ERR_DNG;
	clock_gettime(CLOCK_MONOTONIC, &now);
	t = (jint)(((now.tv_sec - timerStart.tv_sec) * 1000000000LL + now.tv_nsec - timerStart.tv_nsec) * 375 / 1000000);
	(*env)->SetIntArrayRegion(env, ticks, 0, 1, &t);
	return 1;
}

FN(jshort, Dongle_1StopTimer)(JNIEnv *env, jclass c, jint user, jshort dngNr, jshort portNr)
{
	return there(dngNr, portNr) ? 1 : ERR_DNG;
}

/* Sends the number of dongles present to 127.0.0.1 at the registered port on each change. */
static void *watch(void *arg)
{
	struct sockaddr_in to;
	char msg[8];
	int s = socket(AF_INET, SOCK_DGRAM, 0);

	memset(&to, 0, sizeof to);
	to.sin_family = AF_INET;
	to.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	for( ;; ) {
		usleep(200000);
		if( present() == plugged ) continue;
		plugged = !plugged;
		to.sin_port = htons(callbackPort);
		snprintf(msg, sizeof msg, "%d", plugged);
		sendto(s, msg, strlen(msg), 0, (struct sockaddr *)&to, sizeof to);
	}
	return NULL;
}

FN(void, RegisterGenjiCallbackPort)(JNIEnv *env, jclass c, jint port)
{
	static int started;
	pthread_t th;

	callbackPort = port;
	if( started ) return;
	started = 1;
	plugged = present();
	pthread_create(&th, NULL, watch, NULL);
	pthread_detach(th);
}
