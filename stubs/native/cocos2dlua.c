/*
 * Stand-in for the native side of the Cocos2d-x game engine (libcocos2dlua), which is not rebuilt.
 * It keeps the items NativeSetConfigItems hands it ("key=value|key=value|..."), answers
 * NativeGetConfigItem from them ("" for an unknown key), and for every other Native* call prints one
 * line on stderr and keeps its last arguments as an item under the method's own name.
 * JNI_OnLoad binds MQHelper's natives, so the copy loaded last (a hot update) serves every call.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

typedef struct Item {
    char *key;
    char *value;
    struct Item *next;
} Item;

static Item *items = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void set_item(const char *key, size_t keylen, const char *value, size_t valuelen) {
    Item *it;
    for (it = items; it != NULL; it = it->next) {
        if (strlen(it->key) == keylen && strncmp(it->key, key, keylen) == 0) {
            break;
        }
    }
    if (it == NULL) {
        it = calloc(1, sizeof(Item));
        it->key = strndup(key, keylen);
        it->next = items;
        items = it;
    } else {
        free(it->value);
    }
    it->value = strndup(value, valuelen);
}

/* Called with the method's name and up to two arguments (NULL where there is none). */
static void record(JNIEnv *env, const char *name, jstring a, jstring b) {
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    size_t len = strlen("called") + 2 + (sa ? strlen(sa) : 0) + (sb ? strlen(sb) : 0);
    char *args = malloc(len);
    if (sb) {
        snprintf(args, len, "%s,%s", sa ? sa : "", sb);
    } else {
        snprintf(args, len, "%s", sa ? sa : "called");
    }
    fprintf(stderr, "%s(%s)\n", name, a || b ? args : "");
    pthread_mutex_lock(&lock);
    set_item(name, strlen(name), args, strlen(args));
    pthread_mutex_unlock(&lock);
    free(args);
    if (sa) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (sb) (*env)->ReleaseStringUTFChars(env, b, sb);
}

static void NativeSetConfigItems(JNIEnv *env, jclass clz, jstring value) {
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    const char *p = s;
    pthread_mutex_lock(&lock);
    while (*p) {
        const char *end = strchr(p, '|');
        size_t n = end ? (size_t)(end - p) : strlen(p);
        const char *eq = memchr(p, '=', n);
        if (eq) {
            set_item(p, eq - p, eq + 1, n - (eq - p) - 1);
        }
        p += n;
        if (*p == '|') p++;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, value, s);
}

static jstring NativeGetConfigItem(JNIEnv *env, jclass clz, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jstring ret = NULL;
    Item *it;
    pthread_mutex_lock(&lock);
    for (it = items; it != NULL; it = it->next) {
        if (strcmp(it->key, k) == 0) {
            ret = (*env)->NewStringUTF(env, it->value);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return ret ? ret : (*env)->NewStringUTF(env, "");
}

static void NativeSetPlatformID(JNIEnv *env, jclass clz, jstring id) {
    record(env, "NativeSetPlatformID", id, NULL);
}

static void NativeLoginEnd(JNIEnv *env, jclass clz, jstring data) {
    record(env, "NativeLoginEnd", data, NULL);
}

static void NativeLogoutEnd(JNIEnv *env, jclass clz, jstring flag) {
    record(env, "NativeLogoutEnd", flag, NULL);
}

static void NativeRechargeEnd(JNIEnv *env, jclass clz, jstring data) {
    record(env, "NativeRechargeEnd", data, NULL);
}

static void NativeShareEnd(JNIEnv *env, jclass clz, jstring data) {
    record(env, "NativeShareEnd", data, NULL);
}

static void NativeDestroy(JNIEnv *env, jclass clz) {
    record(env, "NativeDestroy", NULL, NULL);
}

static void NativeDump(JNIEnv *env, jclass clz, jstring msg) {
    record(env, "NativeDump", msg, NULL);
}

static void NativeInvokeEnd(JNIEnv *env, jclass clz, jstring method, jstring data) {
    record(env, "NativeInvokeEnd", method, data);
}

static void NativeOnLowMemory(JNIEnv *env, jclass clz) {
    record(env, "NativeOnLowMemory", NULL, NULL);
}

static JNINativeMethod methods[] = {
    {"NativeSetConfigItems", "(Ljava/lang/String;)V", (void *)NativeSetConfigItems},
    {"NativeGetConfigItem", "(Ljava/lang/String;)Ljava/lang/String;", (void *)NativeGetConfigItem},
    {"NativeSetPlatformID", "(Ljava/lang/String;)V", (void *)NativeSetPlatformID},
    {"NativeLoginEnd", "(Ljava/lang/String;)V", (void *)NativeLoginEnd},
    {"NativeLogoutEnd", "(Ljava/lang/String;)V", (void *)NativeLogoutEnd},
    {"NativeRechargeEnd", "(Ljava/lang/String;)V", (void *)NativeRechargeEnd},
    {"NativeShareEnd", "(Ljava/lang/String;)V", (void *)NativeShareEnd},
    {"NativeDestroy", "()V", (void *)NativeDestroy},
    {"NativeDump", "(Ljava/lang/String;)V", (void *)NativeDump},
    {"NativeInvokeEnd", "(Ljava/lang/String;Ljava/lang/String;)V", (void *)NativeInvokeEnd},
    {"NativeOnLowMemory", "()V", (void *)NativeOnLowMemory},
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jclass helper;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    helper = (*env)->FindClass(env, "com/garririx/sdk/MQHelper");
    if (helper == NULL || (*env)->RegisterNatives(env, helper, methods, sizeof(methods) / sizeof(methods[0])) != 0) {
        return JNI_ERR;
    }
    return JNI_VERSION_1_6;
}
