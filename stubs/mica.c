/*
 * Stand-in for the native MICA card module (libmica64.so), which can't be had here, nor the card
 * reader behind it. The card state is computed from the resource name, and so is the 20-digit
 * serial written into a buffer that the caller left blank.
 */
#include <stdint.h>
#include <stdio.h>
#include <string.h>

int MICA_Init(void **pointers) { (void) pointers; return 0; }

int MICA_Terminer(void) { return 0; }

int MICA_LireVersion(char *version) {
	memcpy(version, "01.00.00", 8);
	return 0;
}

int MICA_ControlePresenceCarteVitale(const char *ressource, char *numSerie, unsigned char *etatCarte) {
	const char *c = ressource ? ressource : "";
	*etatCarte = (unsigned char) (strlen(c) % 128);
	if (numSerie[0] == 0) {
		/* FNV-1a of the name, as 20 decimal digits without a terminating zero */
		uint64_t hash = 14695981039346656037ULL;
		char digits[21];
		for (; *c; c++) hash = (hash ^ (unsigned char) *c) * 1099511628211ULL;
		snprintf(digits, sizeof digits, "%020llu", (unsigned long long) hash);
		memcpy(numSerie, digits, 20);
	}
	return 0;
}
