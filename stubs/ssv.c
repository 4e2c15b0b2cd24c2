/*
 * Stand-in for the native SSV module (libssvlux64.so), which can't be had here. It answers each
 * call the Java side makes with a plain text record of its inputs (see stub.h); SSV_LireConfig
 * hands back the sesam.ini it was initialised with, and the reader date is kept in memory.
 */
#include <time.h>
#include "stub.h"

#define NOT_INITIALISED 0xF001
#define INIT_ERROR 0xF002

static char date_lecteur[13];

/* The whole content of a file, read into the record. */
static void rec_file(record *r, const char *path) {
	char chunk[4096];
	size_t n;
	FILE *f = fopen(path, "rb");
	if (!f) return;
	while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) rec_add(r, chunk, n);
	fclose(f);
}

/* Every input zone in turn; the output zone count, when asked for, is the number of zones read. */
static void rec_zones(record *r, short count, void **zones, const int64_t *sizes, short *outCount) {
	short i;
	for (i = 0; i < count; i++) rec_bytes(r, zones[i], sizes[i]);
	if (outCount) *outCount = count;
}

int SSV_InitLIB2(const char *pcRepSesamIni) { return stub_init(pcRepSesamIni) ? 0 : INIT_ERROR; }

int SSV_TermLIB(void) { initialised = 0; return 0; }

int SSV_LireConfig(void **buffer, int *size) {
	START("");
	rec_file(&r, sesam_ini);
	return REC_OUT(r, buffer, size);
}

int SSV_LireDateLecteur(const char *lecteur, char *date) {
	(void) lecteur;
	CHECK_INIT;
	if (date_lecteur[0]) {
		memcpy(date, date_lecteur, 12);
	} else {
		char now[13];
		time_t t = time(NULL);
		strftime(now, sizeof now, "%Y%m%d%H%M", localtime(&t));
		memcpy(date, now, 12);
	}
	return 0;
}

int SSV_MajDateLecteur(const char *lecteur, const char *date) {
	(void) lecteur;
	CHECK_INIT;
	memset(date_lecteur, 0, sizeof date_lecteur);
	strncpy(date_lecteur, S(date), 12);
	return 0;
}

int SSV_ChargerAppli(const char *lecteur, short count, void **zones, int64_t *sizes) {
	(void) lecteur; (void) count; (void) zones; (void) sizes;
	CHECK_INIT;
	return 0;
}

int SSV_LireCartePS(const char *ps, const char *lecteur, const char *porteur, void **buffer, int *size) {
	(void) porteur;
	START("SSV_LireCartePS");
	rec_printf(&r, "|%s|%s", S(ps), S(lecteur));
	return REC_OUT(r, buffer, size);
}

int SSV_LireDroitsVitale(const char *ps, const char *lecteur, const char *porteur, const char *date, void **buffer, int *size) {
	(void) porteur;
	START("SSV_LireDroitsVitale");
	rec_printf(&r, "|%s|%s|%s", S(ps), S(lecteur), S(date));
	return REC_OUT(r, buffer, size);
}

/*
 * The Java side calls SSV_FormaterFactures and SSV_FormaterLot in two forms: without the resources,
 * and with the card and reader resources before the other arguments. Both reach this one symbol,
 * so it takes nine integer-sized slots and tells the forms apart by their values: a byte or short
 * argument sits in a slot where the other form has a pointer, and no pointer is that small.
 */
#define SMALL(v, limit) ((v) >= -(limit) - 1 && (v) <= (limit))
#define WITH_RESOURCES(limit) (!SMALL(a0, limit) || SMALL(a3, limit))

int SSV_FormaterFactures(intptr_t a0, intptr_t a1, intptr_t a2, intptr_t a3, intptr_t a4, intptr_t a5, intptr_t a6,
		intptr_t a7, intptr_t a8) {
	if (WITH_RESOURCES(127)) {
		/* (ps, lecteur, porteur, facture, modeSecur, input, inputSize, buffer, size) */
		const void *input = (const void *) a5;
		int64_t inputSize = a6;
		void **buffer = (void **) a7;
		int *size = (int *) a8;
		ONE_INPUT("SSV_FormaterFactures", "|%s|%s|%d|%d", S((const char *) a0), S((const char *) a1), (signed char) a3, (signed char) a4);
	} else {
		/* (facture, modeSecur, typeFlux, input, inputSize, buffer, size) */
		const void *input = (const void *) a3;
		int64_t inputSize = a4;
		void **buffer = (void **) a5;
		int *size = (int *) a6;
		ONE_INPUT("SSV_FormaterFactures", "|%d|%d|%d", (signed char) a0, (signed char) a1, (signed char) a2);
	}
}

int SSV_ChiffrerFacture(const void *input, int64_t inputSize, void **buffer, int *size) {
	ONE_INPUT("SSV_ChiffrerFacture", "");
}

int SSV_SignerFactureVitale(const char *vitale, const void *input, int64_t inputSize, void **buffer, int *size) {
	ONE_INPUT("SSV_SignerFactureVitale", "|%s", S(vitale));
}

int SSV_CalculerHashFactureAssure(const char *numSerie, const void *input, int64_t inputSize, void **buffer, int *size) {
	ONE_INPUT("SSV_CalculerHashFactureAssure", "|%s", S(numSerie));
}

int SSV_AjouterSignatureAssureFacture(const void *input, int64_t inputSize, void **buffer, int *size) {
	ONE_INPUT("SSV_AjouterSignatureAssureFacture", "");
}

int SSV_SignerFactureCPS(const char *ps, const char *lecteur, const char *porteur, signed char situation,
		const void *input, int64_t inputSize, void **buffer, int *size) {
	(void) porteur;
	ONE_INPUT("SSV_SignerFactureCPS", "|%s|%s|%d", S(ps), S(lecteur), situation);
}

int SSV_SignerLotCPS(const char *ps, const char *lecteur, const char *porteur, signed char situation, short count,
		const void *input, int64_t inputSize, short *outCount, void **buffer, int *size) {
	(void) porteur;
	*outCount = count;
	ONE_INPUT("SSV_SignerLotCPS", "|%s|%s|%d|%d", S(ps), S(lecteur), situation, count);
}

int SSV_FormaterFichier(const void *input, int64_t inputSize, void **buffer, int *size) {
	ONE_INPUT("SSV_FormaterFichier", "");
}

int SSV_SecuriserFacture(const char *ps, const char *lecteur, const char *porteur, signed char situation, const char *numFact,
		const void *input, int64_t inputSize, void **buffer, int *size) {
	(void) porteur;
	ONE_INPUT("SSV_SecuriserFacture", "|%s|%s|%d|%s", S(ps), S(lecteur), situation, S(numFact));
}

int SSV_TraduireFSE(const void *input, int64_t inputSize, void **buffer, int *size) {
	ONE_INPUT("SSV_TraduireFSE", "");
}

/* The calls that take input zones. */
#define ZONES(name, args, ...) \
	START(name); rec_printf(&r, args, ##__VA_ARGS__); rec_zones(&r, count, zones, sizes, outCount); return REC_OUT(r, buffer, size)

int SSV_FormaterLot(intptr_t a0, intptr_t a1, intptr_t a2, intptr_t a3, intptr_t a4, intptr_t a5, intptr_t a6,
		intptr_t a7, intptr_t a8) {
	if (WITH_RESOURCES(32767)) {
		/* (ps, lecteur, porteur, count, zones, sizes, outCount, buffer, size) */
		short count = (short) a3, *outCount = (short *) a6;
		void **zones = (void **) a4, **buffer = (void **) a7;
		int64_t *sizes = (int64_t *) a5;
		int *size = (int *) a8;
		ZONES("SSV_FormaterLot", "|%s|%s|%d", S((const char *) a0), S((const char *) a1), count);
	} else {
		/* (count, zones, sizes, outCount, buffer, size) */
		short count = (short) a0, *outCount = (short *) a3;
		void **zones = (void **) a1, **buffer = (void **) a4;
		int64_t *sizes = (int64_t *) a2;
		int *size = (int *) a5;
		ZONES("SSV_FormaterLot", "|%d", count);
	}
}

int SSV_TraduireARL(short count, void **zones, int64_t *sizes, void **buffer, int *size) {
	short *outCount = NULL;
	ZONES("SSV_TraduireARL", "|%d", count);
}

int SSV_ChargerFacturesPdT(const char *lecteur, const char *numFact, short count, void **zones, int64_t *sizes,
		short *outCount, void **buffer, int *size) {
	ZONES("SSV_ChargerFacturesPdT", "|%s|%s|%d", S(lecteur), S(numFact), count);
}

int SSV_DechargerFacturesPdT(const char *ps, const char *lecteur, const char *porteur, const char *numFact, short count,
		void **zones, int64_t *sizes, short *outCount, void **buffer, int *size) {
	(void) porteur;
	ZONES("SSV_DechargerFacturesPdT", "|%s|%s|%s|%d", S(ps), S(lecteur), S(numFact), count);
}

int SSV_ChargerDonneesTLA(const char *lecteur, short count, void **zones, int64_t *sizes) {
	(void) lecteur; (void) count; (void) zones; (void) sizes;
	CHECK_INIT;
	return 0;
}

int SSV_IdentifierTLA(const char *lecteur, const char *version, void **buffer, int *size) {
	START("SSV_IdentifierTLA");
	rec_printf(&r, "|%s|%s", S(lecteur), S(version));
	return REC_OUT(r, buffer, size);
}

/* The TLA unloads: resources and invoice number, no input. */
#define TLA(name) \
	(void) porteur; (void) outCount; START(name); rec_printf(&r, "|%s|%s|%s", S(ps), S(lecteur), S(numFact)); return REC_OUT(r, buffer, size)

int SSV_DechargerFSETLA(const char *ps, const char *lecteur, const char *porteur, const char *numFact, short *outCount, void **buffer, int *size) {
	TLA("SSV_DechargerFSETLA");
}

int SSV_DechargerFSETLANC(const char *ps, const char *lecteur, const char *porteur, const char *numFact, short *outCount, void **buffer, int *size) {
	TLA("SSV_DechargerFSETLANC");
}

int SSV_DechargerBeneficiaires(const char *ps, const char *lecteur, const char *porteur, const char *numFact, short *outCount, void **buffer, int *size) {
	TLA("SSV_DechargerBeneficiaires");
}

int SSV_EffacerTLA(const char *ps, const char *lecteur, const char *porteur, const char *numFact, const char *type) {
	(void) ps; (void) lecteur; (void) porteur; (void) numFact; (void) type;
	CHECK_INIT;
	return 0;
}
