/*
 * Stand-in for the native library "sodiumjni" of libsodium-jni 2.0.1, whose Maven artifact holds
 * only the Java classes. It implements just the natives of org.libsodium.jni.SodiumJNI that the
 * app reaches, each handing on to Debian's libsodium. The build compiles it into libsodiumjni.so.
 */
#include <jni.h>
#include <sodium.h>

#define SODIUM_JNI(type, name) JNIEXPORT type JNICALL Java_org_libsodium_jni_SodiumJNI_##name

#define BYTES(array) (unsigned char *) (*env)->GetByteArrayElements(env, array, NULL)
#define RELEASE(array, bytes) (*env)->ReleaseByteArrayElements(env, array, (jbyte *) bytes, 0)

SODIUM_JNI(jint, sodium_1init)(JNIEnv *env, jclass cls) {
    return sodium_init();
}

SODIUM_JNI(jint, crypto_1box_1publickeybytes)(JNIEnv *env, jclass cls) {
    return crypto_box_publickeybytes();
}

SODIUM_JNI(jint, crypto_1box_1secretkeybytes)(JNIEnv *env, jclass cls) {
    return crypto_box_secretkeybytes();
}

SODIUM_JNI(jint, crypto_1box_1seed_1keypair)(JNIEnv *env, jclass cls, jbyteArray pk, jbyteArray sk, jbyteArray seed) {
    unsigned char *p = BYTES(pk), *s = BYTES(sk), *d = BYTES(seed);
    jint r = crypto_box_seed_keypair(p, s, d);
    RELEASE(pk, p); RELEASE(sk, s); RELEASE(seed, d);
    return r;
}

SODIUM_JNI(jint, crypto_1box_1seal)(JNIEnv *env, jclass cls, jbyteArray c, jbyteArray m, jint mlen, jbyteArray pk) {
    unsigned char *cb = BYTES(c), *mb = BYTES(m), *p = BYTES(pk);
    jint r = crypto_box_seal(cb, mb, (unsigned long long) mlen, p);
    RELEASE(c, cb); RELEASE(m, mb); RELEASE(pk, p);
    return r;
}

SODIUM_JNI(jint, crypto_1box_1seal_1open)(JNIEnv *env, jclass cls, jbyteArray m, jbyteArray c, jint clen, jbyteArray pk, jbyteArray sk) {
    unsigned char *mb = BYTES(m), *cb = BYTES(c), *p = BYTES(pk), *s = BYTES(sk);
    jint r = crypto_box_seal_open(mb, cb, (unsigned long long) clen, p, s);
    RELEASE(m, mb); RELEASE(c, cb); RELEASE(pk, p); RELEASE(sk, s);
    return r;
}

SODIUM_JNI(jint, crypto_1generichash)(JNIEnv *env, jclass cls, jbyteArray out, jint outlen, jbyteArray in, jint inlen, jbyteArray key, jint keylen) {
    unsigned char *o = BYTES(out), *i = BYTES(in), *k = BYTES(key);
    jint r = crypto_generichash(o, (size_t) outlen, i, (unsigned long long) inlen, k, (size_t) keylen);
    RELEASE(out, o); RELEASE(in, i); RELEASE(key, k);
    return r;
}

SODIUM_JNI(jint, crypto_1hash_1sha512)(JNIEnv *env, jclass cls, jbyteArray out, jbyteArray in, jint inlen) {
    unsigned char *o = BYTES(out), *i = BYTES(in);
    jint r = crypto_hash_sha512(o, i, (unsigned long long) inlen);
    RELEASE(out, o); RELEASE(in, i);
    return r;
}
