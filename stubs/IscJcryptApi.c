/*
 * STAND-IN for the native library IscJcryptApi that isc.crypt.IscJcrypt loads; that library
 * cannot be had. Each native method that isc.crypt.IscJcrypt calls is registered here and
 * hands its arguments to the static method of the same name and parameters in
 * isc.stub.IscJcryptApi (stubs/isc/stub/IscJcryptApi.java), which does the work.
 * Built into libIscJcryptApi.so by the Maven build; for tests and tries only.
 */
#include <jni.h>
#include <stdarg.h>

static jclass api;

static jint call_int(JNIEnv *e, const char *name, const char *sig, ...)
{
    jint r;
    va_list args;
    jmethodID m = (*e)->GetStaticMethodID(e, api, name, sig);
    if (m == NULL)
        return -1;
    va_start(args, sig);
    r = (*e)->CallStaticIntMethodV(e, api, m, args);
    va_end(args);
    return r;
}

#define A jbyteArray
#define I jint
#define N jintArray
#define S jstring

#define SIG_OPEN "([I[BLjava/lang/String;II)I"
static I JNICALL Crypt_OpenDevice(JNIEnv *e, jobject o, N h, A c, S p, I t, I f)
{ return call_int(e, "Crypt_OpenDevice", SIG_OPEN, h, c, p, t, f); }
#define SIG_LOGIN "(ILjava/lang/String;)I"
static I JNICALL Crypt_Login(JNIEnv *e, jobject o, I h, S p)
{ return call_int(e, "Crypt_Login", SIG_LOGIN, h, p); }
#define SIG_CLOSE "(I)I"
static I JNICALL Crypt_CloseDevice(JNIEnv *e, jobject o, I h)
{ return call_int(e, "Crypt_CloseDevice", SIG_CLOSE, h); }
#define SIG_READCERT "(II[B[I)I"
static I JNICALL Crypt_ReadCert(JNIEnv *e, jobject o, I h, I n, A out, N len)
{ return call_int(e, "Crypt_ReadCert", SIG_READCERT, h, n, out, len); }
#define SIG_HASH "(I[BII[B[I)I"
static I JNICALL Crypt_Hash(JNIEnv *e, jobject o, I h, A d, I l, I a, A out, N len)
{ return call_int(e, "Crypt_Hash", SIG_HASH, h, d, l, a, out, len); }
#define SIG_HASHFILE "(ILjava/lang/String;I[B[I)I"
static I JNICALL Crypt_HashFile(JNIEnv *e, jobject o, I h, S f, I a, A out, N len)
{ return call_int(e, "Crypt_HashFile", SIG_HASHFILE, h, f, a, out, len); }
#define SIG_SIGN "(I[BIII[B[I)I"
static I JNICALL Crypt_Sign(JNIEnv *e, jobject o, I h, A d, I l, I a, I k, A out, N len)
{ return call_int(e, "Crypt_Sign", SIG_SIGN, h, d, l, a, k, out, len); }
static I JNICALL Crypt_SignHash(JNIEnv *e, jobject o, I h, A d, I l, I a, I k, A out, N len)
{ return call_int(e, "Crypt_SignHash", SIG_SIGN, h, d, l, a, k, out, len); }
#define SIG_SIGNDATA "(I[BII[BI[B[I)I"
static I JNICALL Crypt_SignData(JNIEnv *e, jobject o, I h, A d, I l, I a, A t, I f, A out, N len)
{ return call_int(e, "Crypt_SignData", SIG_SIGNDATA, h, d, l, a, t, f, out, len); }
#define SIG_VERIFYSIGN "(I[BIII[BI[BI)I"
static I JNICALL Crypt_VerifySign(JNIEnv *e, jobject o, I h, A d, I l, I a, I k, A s, I sl, A key, I kl)
{ return call_int(e, "Crypt_VerifySign", SIG_VERIFYSIGN, h, d, l, a, k, s, sl, key, kl); }
#define SIG_VERIFYSIGNED "(I[BII[BI[BI)I"
static I JNICALL Crypt_VerifySignedData(JNIEnv *e, jobject o, I h, A s, I sl, I f, A d, I dl, A c, I cl)
{ return call_int(e, "Crypt_VerifySignedData", SIG_VERIFYSIGNED, h, s, sl, f, d, dl, c, cl); }
#define SIG_HASHALG "([BI[I)I"
static I JNICALL Crypt_GetHashAlgId(JNIEnv *e, jobject o, A s, I l, N out)
{ return call_int(e, "Crypt_GetHashAlgId", SIG_HASHALG, s, l, out); }
#define SIG_ENVELOP "(I[BII[BII[BI[B[I)I"
static I JNICALL Crypt_EnvelopData(JNIEnv *e, jobject o, I h, A d, I l, I a, A c, I cl, I sa, A t, I f, A out, N len)
{ return call_int(e, "Crypt_EnvelopData", SIG_ENVELOP, h, d, l, a, c, cl, sa, t, f, out, len); }
#define SIG_UNENVELOP "(I[BI[BI[BI[B[I)I"
static I JNICALL Crypt_VerifyEnvelopedData(JNIEnv *e, jobject o, I h, A d, I l, A k, I kl, A c, I cl, A out, N len)
{ return call_int(e, "Crypt_VerifyEnvelopedData", SIG_UNENVELOP, h, d, l, k, kl, c, cl, out, len); }
#define SIG_SERVERHELLO "(I[BI[B[I[B[I)I"
static I JNICALL Crypt_ServerHello(JNIEnv *e, jobject o, I h, A c, I l, A out, N len, A r, N rl)
{ return call_int(e, "Crypt_ServerHello", SIG_SERVERHELLO, h, c, l, out, len, r, rl); }
#define SIG_SERVERAUTH "(I[BI[BI[B[I[B[I)I"
static I JNICALL Crypt_ServerAuth(JNIEnv *e, jobject o, I h, A c, I l, A r, I rl, A out, N len, A k, N kl)
{ return call_int(e, "Crypt_ServerAuth", SIG_SERVERAUTH, h, c, l, r, rl, out, len, k, kl); }
#define SIG_ALGNAME "(Ljava/lang/String;[I)I"
static I JNICALL Crypt_AlgNameToAlgId(JNIEnv *e, jobject o, S n, N out)
{ return call_int(e, "Crypt_AlgNameToAlgId", SIG_ALGNAME, n, out); }
#define SIG_SIGNTOHASH "(I[I)I"
static I JNICALL Crypt_SignAlgIdToHashAlgId(JNIEnv *e, jobject o, I a, N out)
{ return call_int(e, "Crypt_SignAlgIdToHashAlgId", SIG_SIGNTOHASH, a, out); }
#define SIG_ERRMSG "(I[BI)I"
static I JNICALL Crypt_GetErrorMsg(JNIEnv *e, jobject o, I c, A out, I max)
{ return call_int(e, "Crypt_GetErrorMsg", SIG_ERRMSG, c, out, max); }
#define SIG_CERTINFO "(I[BI[I[B)I"
static I JNICALL GetCertInfo(JNIEnv *e, jobject o, I l, A c, I n, N ol, A out)
{ return call_int(e, "GetCertInfo", SIG_CERTINFO, l, c, n, ol, out); }
#define SIG_TOBYTES "(Ljava/lang/String;[BI)I"
static I JNICALL HexStringToByteArray(JNIEnv *e, jobject o, S s, A out, I l)
{ return call_int(e, "HexStringToByteArray", SIG_TOBYTES, s, out, l); }
static I JNICALL StringToByteArray(JNIEnv *e, jobject o, S s, A out, I l)
{ return call_int(e, "StringToByteArray", SIG_TOBYTES, s, out, l); }
#define SIG_TIME "(Ljava/lang/String;[B)I"
static I JNICALL Time_StrToByte(JNIEnv *e, jclass c, S s, A out)
{ return call_int(e, "Time_StrToByte", SIG_TIME, s, out); }
#define SIG_TOHEX "([BI)Ljava/lang/String;"
static jobject JNICALL ByteToHexString(JNIEnv *e, jclass c, A d, I l)
{
    jmethodID m = (*e)->GetStaticMethodID(e, api, "ByteToHexString", SIG_TOHEX);
    return m == NULL ? NULL : (*e)->CallStaticObjectMethod(e, api, m, d, l);
}

#define M(name, sig) { #name, sig, (void *) name }
static JNINativeMethod methods[] = {
    M(Crypt_OpenDevice, SIG_OPEN), M(Crypt_Login, SIG_LOGIN), M(Crypt_CloseDevice, SIG_CLOSE),
    M(Crypt_ReadCert, SIG_READCERT), M(Crypt_Hash, SIG_HASH), M(Crypt_HashFile, SIG_HASHFILE),
    M(Crypt_Sign, SIG_SIGN), M(Crypt_SignHash, SIG_SIGN), M(Crypt_SignData, SIG_SIGNDATA),
    M(Crypt_VerifySign, SIG_VERIFYSIGN), M(Crypt_VerifySignedData, SIG_VERIFYSIGNED),
    M(Crypt_GetHashAlgId, SIG_HASHALG), M(Crypt_EnvelopData, SIG_ENVELOP),
    M(Crypt_VerifyEnvelopedData, SIG_UNENVELOP), M(Crypt_ServerHello, SIG_SERVERHELLO),
    M(Crypt_ServerAuth, SIG_SERVERAUTH), M(Crypt_AlgNameToAlgId, SIG_ALGNAME),
    M(Crypt_SignAlgIdToHashAlgId, SIG_SIGNTOHASH), M(Crypt_GetErrorMsg, SIG_ERRMSG),
    M(GetCertInfo, SIG_CERTINFO), M(HexStringToByteArray, SIG_TOBYTES),
    M(StringToByteArray, SIG_TOBYTES), M(Time_StrToByte, SIG_TIME), M(ByteToHexString, SIG_TOHEX)
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *e;
    jclass target;
    if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    api = (*e)->FindClass(e, "isc/stub/IscJcryptApi");
    target = (*e)->FindClass(e, "isc/crypt/IscJcrypt");
    if (api == NULL || target == NULL)
        return JNI_ERR;
    api = (*e)->NewGlobalRef(e, api);
    if ((*e)->RegisterNatives(e, target, methods, sizeof(methods) / sizeof(methods[0])) != 0)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}
