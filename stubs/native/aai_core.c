/* Stand-in for the maker's native library aai_core_v1.4.5 (see README). */
/* Only the AAITelemetryJNI natives the code calls have bodies: ooooooooo keeps the device info, */
/* O0OO0oOo0o00000 turns an event JSON into one record: {"time":..,"device":{..},"event":{..}}. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *data;
    size_t len, cap;
} buf_t;

static pthread_mutex_t device_lock = PTHREAD_MUTEX_INITIALIZER;
static char *device_json = NULL;

static void put(buf_t *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void puts_(buf_t *b, const char *s) { put(b, s, strlen(s)); }

/* "name": then the Java string as a JSON string, or null. */
static void put_string(JNIEnv *env, buf_t *b, const char *name, jstring value) {
    char tmp[8];
    puts_(b, "\"");
    puts_(b, name);
    puts_(b, "\":");
    if (value == NULL) {
        puts_(b, "null,");
        return;
    }
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    puts_(b, "\"");
    for (const unsigned char *p = (const unsigned char *) s; *p; p++) {
        if (*p == '"' || *p == '\\') {
            tmp[0] = '\\';
            tmp[1] = (char) *p;
            put(b, tmp, 2);
        } else if (*p < 0x20) {
            snprintf(tmp, sizeof tmp, "\\u%04x", *p);
            puts_(b, tmp);
        } else {
            put(b, (const char *) p, 1);
        }
    }
    puts_(b, "\",");
    (*env)->ReleaseStringUTFChars(env, value, s);
}

static void put_number(buf_t *b, const char *name, const char *format, double value) {
    char tmp[64];
    puts_(b, "\"");
    puts_(b, name);
    puts_(b, "\":");
    snprintf(tmp, sizeof tmp, format, value);
    puts_(b, tmp);
    puts_(b, ",");
}

JNIEXPORT void JNICALL Java_aai_telemetry_AAITelemetryJNI_ooooooooo(JNIEnv *env, jclass cls,
        jstring deviceId, jstring codeName, jstring customerId, jstring packageName, jstring buildVersion,
        jstring hostName, jstring sdkChannel, jint cpuCount, jdouble totalMemory, jint sdkInt, jboolean canPass,
        jstring platform, jstring region, jstring language, jstring disk, jstring deviceValue,
        jstring deviceValueCopy, jstring identifier, jstring versionCode, jstring runtimeInfo,
        jstring sdkVersion, jstring coreVersion) {
    buf_t b = {0};
    puts_(&b, "{");
    put_string(env, &b, "deviceId", deviceId);
    put_string(env, &b, "codeName", codeName);
    put_string(env, &b, "customerId", customerId);
    put_string(env, &b, "packageName", packageName);
    put_string(env, &b, "buildVersion", buildVersion);
    put_string(env, &b, "hostName", hostName);
    put_string(env, &b, "sdkChannel", sdkChannel);
    put_number(&b, "cpuCount", "%.0f", cpuCount);
    put_number(&b, "totalMemory", "%.3f", totalMemory);
    put_number(&b, "sdkInt", "%.0f", sdkInt);
    puts_(&b, canPass ? "\"canPass\":true," : "\"canPass\":false,");
    put_string(env, &b, "platform", platform);
    put_string(env, &b, "region", region);
    put_string(env, &b, "language", language);
    put_string(env, &b, "disk", disk);
    put_string(env, &b, "deviceValue", deviceValue);
    put_string(env, &b, "deviceValueCopy", deviceValueCopy);
    put_string(env, &b, "identifier", identifier);
    put_string(env, &b, "versionCode", versionCode);
    put_string(env, &b, "runtimeInfo", runtimeInfo);
    put_string(env, &b, "sdkVersion", sdkVersion);
    put_string(env, &b, "coreVersion", coreVersion);
    b.data[b.len - 1] = '}';

    pthread_mutex_lock(&device_lock);
    free(device_json);
    device_json = b.data;
    pthread_mutex_unlock(&device_lock);
}

JNIEXPORT jbyteArray JNICALL Java_aai_telemetry_AAITelemetryJNI_O0OO0oOo0o00000(JNIEnv *env, jclass cls,
        jstring data, jlong timestamp) {
    buf_t b = {0};
    char tmp[64];
    snprintf(tmp, sizeof tmp, "{\"time\":%lld,\"device\":", (long long) timestamp);
    puts_(&b, tmp);
    pthread_mutex_lock(&device_lock);
    puts_(&b, device_json != NULL ? device_json : "null");
    pthread_mutex_unlock(&device_lock);
    puts_(&b, ",\"event\":");
    const char *event = (*env)->GetStringUTFChars(env, data, NULL);
    puts_(&b, event);
    (*env)->ReleaseStringUTFChars(env, data, event);
    puts_(&b, "}");

    jbyteArray out = (*env)->NewByteArray(env, (jsize) b.len);
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) b.len, (const jbyte *) b.data);
    free(b.data);
    return out;
}
