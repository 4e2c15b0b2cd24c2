/*
 * Stand-in for the native SRT module (libsrtlux64.so), which can't be had here. It answers each
 * call the Java side makes with a plain text record of its inputs (see stub.h); its codes are
 * 16-bit with the high bit set.
 */
#include "stub.h"

#define NOT_INITIALISED ((short) 0xC001)
#define INIT_ERROR ((short) 0xC002)

short SRT_InitLIB2(const char *pcRepSesamIni) { return stub_init(pcRepSesamIni) ? 0 : INIT_ERROR; }

short SRT_TermLIB(void) { initialised = 0; return 0; }

short SRT_LireVersion(void **buffer, long *size) {
	START("SRT stand-in 1.0");
	rec_printf(&r, "|%s", sesam_ini);
	return REC_OUT(r, buffer, size);
}

short SRT_SauvegarderReferentiel(const char *commentaire) {
	(void) commentaire;
	CHECK_INIT;
	return 0;
}

short SRT_RechercherParMotCle(const char *motCle, int cadre, void **buffer, long *size) {
	START("SRT_RechercherParMotCle");
	rec_printf(&r, "|%s|%d", S(motCle), cadre);
	return REC_OUT(r, buffer, size);
}

short SRT_RechercherParFiltre(const char *filtre, void **buffer, long *size) {
	START("SRT_RechercherParFiltre");
	rec_printf(&r, "|%s", S(filtre));
	return REC_OUT(r, buffer, size);
}

short SRT_ConsulterDonnee(const char *identifiant, const char *date, const void *input, long inputSize, void **buffer, long *size) {
	ONE_INPUT("SRT_ConsulterDonnee", "|%s|%s", S(identifiant), S(date));
}

short SRT_ModifierDonnee(const char *identifiant, const char *date, const void *input, long inputSize) {
	(void) identifiant; (void) date; (void) input; (void) inputSize;
	CHECK_INIT;
	return 0;
}

short SRT_AnnulerModification(const char *identifiant, const void *input, long inputSize) {
	(void) identifiant; (void) input; (void) inputSize;
	CHECK_INIT;
	return 0;
}

/* One result byte: the sum of the input bytes. */
short SRT_ControlerDonnees(const char *identifiant, const char *date, const unsigned char *input, long inputSize, unsigned char *resultat) {
	unsigned char sum = 0;
	long i;
	(void) identifiant; (void) date;
	CHECK_INIT;
	for (i = 0; i < inputSize; i++) sum += input[i];
	*resultat = sum;
	return 0;
}

short SRT_AppliquerRegle(const char *identifiant, const void *input, long inputSize, void **buffer, long *size) {
	ONE_INPUT("SRT_AppliquerRegle", "|%s", S(identifiant));
}

short SRT_ControleComplet(const void *input, long inputSize, void **buffer, long *size) {
	ONE_INPUT("SRT_ControleComplet", "");
}
