/*
 * nx-libs: packet headers, signals and the tunnel cipher behind com.bridaro.flyfish.vpn.NxVPN.
 *
 * Header (integers big-endian unless noted):
 *   0..8   random bytes
 *   8      drt (0 for registration and signals, the caller's drt for payload headers)
 *   9..11  external: 111 = signal, 222 = tunnel payload
 *   11..13 13 (the offset of the flags field)
 *   13..17 flags, little-endian: 0x020A0000 (bytes 00 00 0A 02), bit 0 set = a session id follows
 *   17..25 session id (int64), present only when flags bit 0 is set
 * Registration (built by SignalHandle): 17-byte header (flags 0x020A0000), session text, 8 random bytes.
 * Signal: 25-byte header (external 111), then code (int32) and ~code (int32).
 * Payload: 25-byte header (external 222), then counter (uint64) || ciphertext || tag (16 bytes).
 * Cipher: "aes-256-gcm"; key = SHA-256(UTF-8 key text);
 *   nonce = SHA-256(UTF-8 nonce text)[0..12) XOR (dir (uint32) || counter (uint64)),
 *   dir 0 = client to server (initEn/encrypt), 1 = server to client (initDe/decrypt).
 *   The send counter starts at a random value at init and grows by one per packet.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <openssl/crypto.h>

#define FIXED_LEN 17
#define SESSION_LEN 25
#define FLAGS 0x020A0000u
#define CTR_LEN 8
#define TAG_LEN 16
#define SIGNAL_UNKNOWN 109

typedef struct {
    pthread_mutex_t lock;
    const EVP_CIPHER *cipher;
    unsigned char key[32];
    unsigned char nonce[12];
    uint64_t counter;
    uint32_t dir;
} dir_state;

static dir_state en = {PTHREAD_MUTEX_INITIALIZER, NULL, {0}, {0}, 0, 0};
static dir_state de = {PTHREAD_MUTEX_INITIALIZER, NULL, {0}, {0}, 0, 1};

static void put_be(unsigned char *p, uint64_t v, int n) {
    for (int i = n - 1; i >= 0; i--, v >>= 8) p[i] = (unsigned char) v;
}

static uint64_t get_be(const unsigned char *p, int n) {
    uint64_t v = 0;
    for (int i = 0; i < n; i++) v = (v << 8) | p[i];
    return v;
}

static void write_header(unsigned char *h, jlong session, jint drt, jint external) {
    RAND_bytes(h, 8);
    h[8] = (unsigned char) drt;
    put_be(h + 9, (uint16_t) external, 2);
    put_be(h + 11, 13, 2);
    uint32_t flags = FLAGS | 1u;
    for (int i = 0; i < 4; i++) h[13 + i] = (unsigned char) (flags >> (8 * i));
    put_be(h + 17, (uint64_t) session, 8);
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *p, jsize n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
    return a;
}

/* SHA-256 of the text's UTF-8 bytes (String.getBytes("UTF-8"), as on the Java side). */
static int sha_of_text(JNIEnv *env, jstring text, unsigned char out[32]) {
    if (!text) return 0;
    jclass cls = (*env)->GetObjectClass(env, text);
    jmethodID mid = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = mid && cs ? (jbyteArray) (*env)->CallObjectMethod(env, text, mid, cs) : NULL;
    if ((*env)->ExceptionCheck(env) || !bytes) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *p = (*env)->GetByteArrayElements(env, bytes, NULL);
    SHA256((const unsigned char *) p, (size_t) n, out);
    (*env)->ReleaseByteArrayElements(env, bytes, p, JNI_ABORT);
    return 1;
}

static const EVP_CIPHER *cipher_named(JNIEnv *env, jstring algo) {
    if (!algo) return NULL;
    const char *name = (*env)->GetStringUTFChars(env, algo, NULL);
    if (!name) return NULL;
    const EVP_CIPHER *c = !strcasecmp(name, "aes-256-gcm") ? EVP_aes_256_gcm() : NULL;
    (*env)->ReleaseStringUTFChars(env, algo, name);
    return c;
}

static void init_dir(JNIEnv *env, dir_state *s, jstring algo, jstring key, jstring nonce) {
    const EVP_CIPHER *c = cipher_named(env, algo);
    unsigned char k[32], n[32];
    int ok = c && sha_of_text(env, key, k) && sha_of_text(env, nonce, n);
    pthread_mutex_lock(&s->lock);
    s->cipher = ok ? c : NULL;
    if (ok) {
        memcpy(s->key, k, 32);
        memcpy(s->nonce, n, 12);
        RAND_bytes((unsigned char *) &s->counter, sizeof s->counter);
    }
    pthread_mutex_unlock(&s->lock);
    OPENSSL_cleanse(k, sizeof k);
}

static void make_nonce(const dir_state *s, uint64_t counter, unsigned char iv[12]) {
    unsigned char x[12];
    put_be(x, s->dir, 4);
    put_be(x + 4, counter, 8);
    for (int i = 0; i < 12; i++) iv[i] = s->nonce[i] ^ x[i];
}

/* Seals in into out (counter || ciphertext || tag); returns the output length or -1. */
static int seal(dir_state *s, const unsigned char *in, int len, unsigned char *out) {
    int ok = 0, n = 0, f = 0;
    pthread_mutex_lock(&s->lock);
    if (s->cipher) {
        unsigned char iv[12];
        uint64_t ctr = s->counter++;
        make_nonce(s, ctr, iv);
        put_be(out, ctr, CTR_LEN);
        EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
        ok = ctx && EVP_EncryptInit_ex(ctx, s->cipher, NULL, s->key, iv)
             && EVP_EncryptUpdate(ctx, out + CTR_LEN, &n, in, len)
             && EVP_EncryptFinal_ex(ctx, out + CTR_LEN + n, &f)
             && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_AEAD_GET_TAG, TAG_LEN, out + CTR_LEN + n + f);
        EVP_CIPHER_CTX_free(ctx);
    }
    pthread_mutex_unlock(&s->lock);
    return ok ? CTR_LEN + n + f + TAG_LEN : -1;
}

/* Opens in (counter || ciphertext || tag) into out; returns the plaintext length or -1. */
static int open_sealed(dir_state *s, unsigned char *in, int len, unsigned char *out) {
    int ok = 0, n = 0, f = 0, clen = len - CTR_LEN - TAG_LEN;
    pthread_mutex_lock(&s->lock);
    if (s->cipher && clen >= 0) {
        unsigned char iv[12];
        make_nonce(s, get_be(in, CTR_LEN), iv);
        EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
        ok = ctx && EVP_DecryptInit_ex(ctx, s->cipher, NULL, s->key, iv)
             && EVP_DecryptUpdate(ctx, out, &n, in + CTR_LEN, clen)
             && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_AEAD_SET_TAG, TAG_LEN, in + CTR_LEN + clen)
             && EVP_DecryptFinal_ex(ctx, out + n, &f) > 0;
        EVP_CIPHER_CTX_free(ctx);
    }
    pthread_mutex_unlock(&s->lock);
    return ok ? n + f : -1;
}

static unsigned char *copy_in(JNIEnv *env, jbyteArray a, jsize *len) {
    *len = a ? (*env)->GetArrayLength(env, a) : 0;
    unsigned char *p = malloc((size_t) *len + 1);
    if (p && *len) (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) p);
    return p;
}

JNIEXPORT void JNICALL Java_com_bridaro_flyfish_vpn_NxVPN_initEn(JNIEnv *env, jobject self, jstring algo, jstring key, jstring salt) {
    init_dir(env, &en, algo, key, salt);
}

JNIEXPORT void JNICALL Java_com_bridaro_flyfish_vpn_NxVPN_initDe(JNIEnv *env, jobject self, jstring algo, jstring key, jstring salt) {
    init_dir(env, &de, algo, key, salt);
}

JNIEXPORT void JNICALL Java_com_bridaro_flyfish_vpn_NxVPN_release(JNIEnv *env, jobject self) {
    dir_state *all[] = {&en, &de};
    for (int i = 0; i < 2; i++) {
        pthread_mutex_lock(&all[i]->lock);
        all[i]->cipher = NULL;
        OPENSSL_cleanse(all[i]->key, sizeof all[i]->key);
        pthread_mutex_unlock(&all[i]->lock);
    }
}

JNIEXPORT jobject JNICALL Java_com_bridaro_flyfish_vpn_NxVPN_parseHeader(JNIEnv *env, jobject self, jbyteArray buffer) {
    unsigned char h[SESSION_LEN];
    jsize len = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
    if (len < FIXED_LEN) return NULL;
    (*env)->GetByteArrayRegion(env, buffer, 0, len < SESSION_LEN ? len : SESSION_LEN, (jbyte *) h);
    uint32_t flags = h[13] | h[14] << 8 | h[15] << 16 | (uint32_t) h[16] << 24;
    if (get_be(h + 11, 2) != 13 || (flags & ~1u) != FLAGS) return NULL;
    jint hlen = (flags & 1) ? SESSION_LEN : FIXED_LEN;
    if (len < hlen) return NULL;
    jclass cls = (*env)->FindClass(env, "com/bridaro/flyfish/vpn/TlvData");
    if (!cls) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(II)V");
    return ctor ? (*env)->NewObject(env, cls, ctor, (jint) get_be(h + 9, 2), hlen) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_bridaro_flyfish_vpn_NxVPN_payload(JNIEnv *env, jobject self, jlong session, jint drt, jint external) {
    unsigned char h[SESSION_LEN];
    write_header(h, session, drt, external);
    return to_array(env, h, SESSION_LEN);
}

JNIEXPORT jbyteArray JNICALL Java_com_bridaro_flyfish_vpn_NxVPN_signPayload(JNIEnv *env, jobject self, jlong session, jint code) {
    unsigned char p[SESSION_LEN + 8];
    write_header(p, session, 0, 111);
    put_be(p + SESSION_LEN, (uint32_t) code, 4);
    put_be(p + SESSION_LEN + 4, ~(uint32_t) code, 4);
    return to_array(env, p, sizeof p);
}

JNIEXPORT jint JNICALL Java_com_bridaro_flyfish_vpn_NxVPN_signParse(JNIEnv *env, jobject self, jbyteArray buffer) {
    unsigned char b[8];
    if (!buffer || (*env)->GetArrayLength(env, buffer) < 8) return SIGNAL_UNKNOWN;
    (*env)->GetByteArrayRegion(env, buffer, 0, 8, (jbyte *) b);
    uint32_t code = (uint32_t) get_be(b, 4);
    return (uint32_t) get_be(b + 4, 4) == ~code ? (jint) code : SIGNAL_UNKNOWN;
}

JNIEXPORT jbyteArray JNICALL Java_com_bridaro_flyfish_vpn_NxVPN_encrypt(JNIEnv *env, jobject self, jbyteArray input) {
    jsize len;
    unsigned char *in = copy_in(env, input, &len);
    unsigned char *out = in ? malloc((size_t) len + CTR_LEN + TAG_LEN) : NULL;
    int n = out ? seal(&en, in, len, out) : -1;
    jbyteArray r = n >= 0 ? to_array(env, out, n) : NULL;
    free(in);
    free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_bridaro_flyfish_vpn_NxVPN_decrypt(JNIEnv *env, jobject self, jbyteArray input) {
    jsize len;
    unsigned char *in = copy_in(env, input, &len);
    unsigned char *out = in ? malloc((size_t) len + 1) : NULL;
    int n = out ? open_sealed(&de, in, len, out) : -1;
    jbyteArray r = n >= 0 ? to_array(env, out, n) : NULL;
    free(in);
    free(out);
    return r;
}
