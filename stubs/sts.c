/*
 * Stand-in for the native STS module (libstslux64.so), which can't be had here. It answers each
 * call the Java side makes with a plain text record of its inputs (see stub.h); its codes are
 * 16-bit with the high bit set.
 */
#include <wchar.h>
#include "stub.h"

#define NOT_INITIALISED ((short) 0xC011)
#define INIT_ERROR ((short) 0xC012)

/* A char argument (wchar_t on the native side), written as the character when it is ASCII. */
static void rec_wchar(record *r, wchar_t c) {
	if (c > 0 && c < 128) rec_printf(r, "|%c", (int) c);
	else rec_printf(r, "|%ld", (long) c);
}

short STS_InitLIB2(const char *pcRepSesamIni) { return stub_init(pcRepSesamIni) ? 0 : INIT_ERROR; }

short STS_TermLIB(void) { initialised = 0; return 0; }

short STS_LireVersion(void **buffer, long *size) {
	START("STS stand-in 1.0");
	rec_printf(&r, "|%s", sesam_ini);
	return REC_OUT(r, buffer, size);
}

short STS_Assistance(wchar_t motif, short portee, const void *input, long inputSize, void **buffer, long *size) {
	START("STS_Assistance");
	rec_wchar(&r, motif);
	rec_printf(&r, "|%d", portee);
	rec_bytes(&r, input, inputSize);
	return REC_OUT(r, buffer, size);
}

short STS_Tarification(wchar_t motif, const void *input, long inputSize, void **buffer, long *size) {
	START("STS_Tarification");
	rec_wchar(&r, motif);
	rec_bytes(&r, input, inputSize);
	return REC_OUT(r, buffer, size);
}
