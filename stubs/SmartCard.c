/*
 * Stand-in for SmartCard.dll, the card reader library, and for the driver card in its reader.
 * It is no real reader: it answers JSmartNatif's four natives from a card image file.
 *
 * Settings (Java system properties):
 *   smartcard.readers  reader names, ";"-separated (one reader when unset)
 *   smartcard.card     the card image: .C1B data blocks (2-byte file id, type 0, 2-byte length,
 *                      data); no such file means no card in the reader
 *
 * Built by Maven into SmartCard.dll in the project folder, where JSmartNatif.init loads it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_EF 32

static int efCount = 0;
static int efId[MAX_EF];
static int efLength[MAX_EF];
static unsigned char *efData[MAX_EF];
static int selectedId = -1;
static int hashedId = -1;

static char *property(JNIEnv *env, const char *name)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty,
			(*env)->NewStringUTF(env, name));
	if (value == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return copy;
}

/* Reads the card image; returns 0, or -1 when there is no card. */
static int loadCard(JNIEnv *env)
{
	char *path = property(env, "smartcard.card");
	FILE *f = path ? fopen(path, "rb") : NULL;
	free(path);
	for (int i = 0; i < efCount; i++)
		free(efData[i]);
	efCount = 0;
	if (f == NULL)
		return -1;
	unsigned char header[5];
	while (efCount < MAX_EF && fread(header, 1, 5, f) == 5) {
		int length = header[3] << 8 | header[4];
		unsigned char *data = malloc(length + 1);
		if (fread(data, 1, length, f) != (size_t) length) {
			free(data);
			break;
		}
		if (header[2] != 0) {
			free(data);
			continue;
		}
		efId[efCount] = header[0] << 8 | header[1];
		efLength[efCount] = length;
		efData[efCount++] = data;
	}
	fclose(f);
	return 0;
}

static void saveCard(JNIEnv *env)
{
	char *path = property(env, "smartcard.card");
	FILE *f = fopen(path, "wb");
	free(path);
	if (f == NULL)
		return;
	for (int i = 0; i < efCount; i++) {
		unsigned char header[5] = { efId[i] >> 8, efId[i], 0, efLength[i] >> 8, efLength[i] };
		fwrite(header, 1, 5, f);
		fwrite(efData[i], 1, efLength[i], f);
	}
	fclose(f);
}

static int findEf(int id)
{
	for (int i = 0; i < efCount; i++)
		if (efId[i] == id)
			return i;
	return -1;
}

static jbyteArray answer(JNIEnv *env, const unsigned char *data, int length, int status)
{
	jbyteArray result = (*env)->NewByteArray(env, length + 2);
	jbyte sw[2] = { status >> 8, status };
	if (length > 0)
		(*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) data);
	(*env)->SetByteArrayRegion(env, result, length, 2, sw);
	return result;
}

JNIEXPORT jstring JNICALL Java_transpo_system_jsmartcard_JSmartNatif_initSession(JNIEnv *env, jclass cls)
{
	char *readers = property(env, "smartcard.readers");
	jstring result = (*env)->NewStringUTF(env, readers ? readers : "Lecteur de carte a puce");
	free(readers);
	return result;
}

JNIEXPORT jint JNICALL Java_transpo_system_jsmartcard_JSmartNatif_waitForRelease(JNIEnv *env, jclass cls, jstring reader)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_transpo_system_jsmartcard_JSmartNatif_OnPowerOnCard(JNIEnv *env, jclass cls, jstring reader)
{
	return reader == NULL || loadCard(env) != 0;
}

JNIEXPORT jbyteArray JNICALL Java_transpo_system_jsmartcard_JSmartNatif_OnReadFile(JNIEnv *env, jclass cls, jstring reader, jstring command)
{
	if (loadCard(env) != 0) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "transpo/system/jsmartcard/JSmartException"),
				"Pas de carte dans le lecteur");
		return NULL;
	}
	const char *hex = (*env)->GetStringUTFChars(env, command, NULL);
	int length = strlen(hex) / 2;
	unsigned char *apdu = calloc(length + 5, 1);
	for (int i = 0; i < length; i++)
		sscanf(hex + 2 * i, "%2hhx", &apdu[i]);
	(*env)->ReleaseStringUTFChars(env, command, hex);

	static const unsigned char dfName[] = { 0xFF, 'T', 'A', 'C', 'H', 'O' };
	int ef = findEf(selectedId);
	int offset = apdu[2] << 8 | apdu[3];
	jbyteArray result;
	if (apdu[0] == 0x00 && apdu[1] == 0xA4 && apdu[2] == 0x04) {
		/* SELECT of the DF by name */
		result = answer(env, NULL, 0, length == 11 && memcmp(apdu + 5, dfName, 6) == 0 ? 0x9000 : 0x6A82);
	} else if (apdu[0] == 0x00 && apdu[1] == 0xA4 && apdu[2] == 0x02) {
		/* SELECT EF by its 2-byte id */
		int id = apdu[5] << 8 | apdu[6];
		int found = findEf(id);
		if (found >= 0)
			selectedId = id;
		result = answer(env, NULL, 0, found >= 0 ? 0x9000 : 0x6A82);
	} else if (apdu[0] == 0x00 && apdu[1] == 0xB0) {
		/* READ BINARY */
		if (ef < 0 || offset + apdu[4] > efLength[ef])
			result = answer(env, NULL, 0, 0x6B00);
		else
			result = answer(env, efData[ef] + offset, apdu[4], 0x9000);
	} else if (apdu[0] == 0x80 && apdu[1] == 0x2A && apdu[2] == 0x90) {
		/* PERFORM HASH OF FILE */
		hashedId = selectedId;
		result = answer(env, NULL, 0, 0x9000);
	} else if (apdu[0] == 0x00 && apdu[1] == 0x2A && apdu[2] == 0x9E) {
		/* COMPUTE DIGITAL SIGNATURE: 128 bytes spread from the hashed file's bytes, no real key */
		unsigned char signature[128];
		unsigned long long h = 14695981039346656037ULL;
		int hashed = findEf(hashedId);
		for (int i = 0; hashed >= 0 && i < efLength[hashed]; i++)
			h = (h ^ efData[hashed][i]) * 1099511628211ULL;
		for (int i = 0; i < 128; i++) {
			h = h * 6364136223846793005ULL + 1442695040888963407ULL;
			signature[i] = h >> 56;
		}
		result = answer(env, signature, 128, 0x9000);
	} else if (apdu[0] == 0x00 && apdu[1] == 0xD6) {
		/* UPDATE BINARY, written into the card image */
		if (ef < 0 || offset + apdu[4] > efLength[ef] || length < 5 + apdu[4]) {
			result = answer(env, NULL, 0, 0x6B00);
		} else {
			memcpy(efData[ef] + offset, apdu + 5, apdu[4]);
			saveCard(env);
			result = answer(env, NULL, 0, 0x9000);
		}
	} else {
		result = answer(env, NULL, 0, 0x6D00);
	}
	free(apdu);
	return result;
}
