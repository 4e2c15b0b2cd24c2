/*
 * Stand-in for the native FSV and MICA modules, which can't be had here: the part shared by
 * ssv.c, srt.c, sts.c and mica.c. Each module is built on its own, so each keeps its own state.
 * A call that hands back a buffer builds a plain text record of its inputs: the function's name,
 * then its arguments (never the cardholder code), then its input bytes, each after a '|'.
 */
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define S(s) ((s) ? (s) : "")

static int initialised = 0;
static char sesam_ini[4096];

/* InitLIB2: the module is initialised when the path names a readable file. */
static int stub_init(const char *path) {
	struct stat st;
	if (!path || stat(path, &st) != 0 || !S_ISREG(st.st_mode) || access(path, R_OK) != 0)
		return 0;
	snprintf(sesam_ini, sizeof sesam_ini, "%s", path);
	initialised = 1;
	return 1;
}

typedef struct { char *data; size_t len; } record;

static void rec_add(record *r, const void *bytes, size_t n) {
	r->data = realloc(r->data, r->len + n + 1);
	if (n) memcpy(r->data + r->len, bytes, n);
	r->len += n;
}

static void rec_printf(record *r, const char *fmt, ...) {
	char text[1024];
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(text, sizeof text, fmt, ap);
	va_end(ap);
	rec_add(r, text, n < (int) sizeof text ? (size_t) n : sizeof text - 1);
}

/* One input zone: '|' then its bytes. */
static void rec_bytes(record *r, const void *bytes, int64_t n) {
	rec_add(r, "|", 1);
	if (bytes && n > 0) rec_add(r, bytes, (size_t) n);
}

/* Hands the record's malloc'd buffer to the caller, which frees it, and sets its size. */
#define REC_OUT(r, buffer, size) (*(buffer) = (r).data, *(size) = (r).len, 0)

/* Each module defines NOT_INITIALISED: the code of any call made while it is not initialised. */
#define CHECK_INIT if (!initialised) return NOT_INITIALISED
#define START(name) record r = {0}; CHECK_INIT; rec_printf(&r, "%s", name)

/* The calls that take one input buffer and hand back a record, with their arguments before it. */
#define ONE_INPUT(name, args, ...) \
	START(name); rec_printf(&r, args, ##__VA_ARGS__); rec_bytes(&r, input, inputSize); return REC_OUT(r, buffer, size)
