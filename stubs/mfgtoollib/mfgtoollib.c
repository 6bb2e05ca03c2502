/*
 * STAND-IN for the native MfgToolLib manufacturing library and the USB boards behind it, neither
 * of which can be had here. It implements only the native methods of
 * com.elnerix.mfgtool.mfgtoollib.MfgToolLib and LibHandle that the plug-in reaches, and does the
 * library's work on its real input: it reads the profile's UCL file with libxml2, takes the phases
 * from the STATE elements of its CFG and the commands of the chosen LIST, fills in the %keyword%
 * values, and runs each board's commands on a thread of its own, reporting the board's arrival,
 * its phases and every command's result through the registered callbacks. The boards are
 * simulated: each command takes a short pause, and a command fails when the file it names is not
 * beside the UCL file.
 *
 * Built by the Maven build (mvn package) into target/native/libMfgToolLib.so, which run.sh puts on
 * java.library.path.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <libxml/parser.h>
#include <libxml/tree.h>

#define PKG "com/elnerix/mfgtool/mfgtoollib/"
#define UCL_ERROR 4           /* the error code Configuration reads as a UCL parse failure */
#define COMMAND_MILLIS 500    /* the board's work on one command */

typedef struct {
	char *state, *type, *body, *file, *text;
	int phase;                /* index of the STATE the command runs in */
} command;

typedef struct {
	char *name, *dev;
	int vid, pid;
	int count;                /* commands of the list up to and including this phase */
} phase;

struct handle;

typedef struct {
	struct handle *h;
	long long id;
	int port;
	int next;                 /* index of the next command to run */
	int phase;                /* phase the board is in, -1 before it arrived */
	int stop;
	int running;
	pthread_t thread;
} board;

typedef struct handle {
	char *path, *profile, *list;
	int max_boards;
	char *ucl_dir;
	phase *phases;
	int nphases;
	command *cmds;
	int ncmds;
	board *boards;
	int nboards;
	jobject callbacks[2];     /* 0: device change, 1: progress */
	pthread_mutex_t lock;
} handle;

typedef struct keyword {
	char *name, *value;
	struct keyword *next;
} keyword;

static JavaVM *vm;
static pthread_mutex_t lib_lock = PTHREAD_MUTEX_INITIALIZER;
static keyword *keywords;     /* library-wide, set by _setUCLKeyword */
static handle **handles;      /* the live handles: a destroyed one is no longer found */
static int nhandles;
static long long last_operation_id;

/* classes, fields and methods cached by registerJNIObjects, on a Java thread */
static jclass c_opinfo, c_phase, c_devchange, c_result;
static jfieldID f_op_id, f_op_connected, f_op_hub, f_op_hub_index, f_op_port, f_op_desc, f_op_state;
static jfieldID f_ph_name, f_ph_index, f_ph_vid, f_ph_pid, f_ph_count;
static jfieldID f_dc_id, f_dc_hub, f_dc_hub_index, f_dc_port, f_dc_event, f_dc_desc, f_dc_letter;
static jfieldID f_r_id, f_r_info, f_r_index, f_r_status, f_r_within, f_r_done, f_r_total, f_r_phase;
static jmethodID m_execute;

static char *dup_string(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return strdup("");
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static void throw_error(JNIEnv *env, int code, const char *format, ...)
{
	char message[1024];
	int n = snprintf(message, sizeof message, "MfgToolLib error %d: ", code);
	va_list args;
	va_start(args, format);
	vsnprintf(message + n, sizeof message - n, format, args);
	va_end(args);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
}

static handle *find_handle(jlong value)
{
	handle *found = NULL;
	pthread_mutex_lock(&lib_lock);
	for (int i = 0; i < nhandles; i++)
		if ((jlong) (intptr_t) handles[i] == value)
			found = handles[i];
	pthread_mutex_unlock(&lib_lock);
	return found;
}

static const char *keyword_value(const char *name, size_t len)
{
	for (keyword *k = keywords; k != NULL; k = k->next)
		if (strlen(k->name) == len && strncmp(k->name, name, len) == 0)
			return k->value;
	return NULL;
}

/* Replaces every %name% in text by its keyword value; NULL (with *missing set) when one has none. */
static char *fill_keywords(const char *text, char *missing, size_t missing_size)
{
	size_t cap = strlen(text) + 1, len = 0;
	char *out = malloc(cap);
	for (const char *p = text; *p != '\0';) {
		const char *value = NULL, *end = NULL;
		if (*p == '%') {
			end = p + 1;
			while (*end == '_' || (*end >= '0' && *end <= '9') || (*end >= 'A' && *end <= 'Z') || (*end >= 'a' && *end <= 'z'))
				end++;
			if (*end == '%' && end > p + 1) {
				value = keyword_value(p + 1, end - p - 1);
				if (value == NULL) {
					snprintf(missing, missing_size, "%.*s", (int) (end - p - 1), p + 1);
					free(out);
					return NULL;
				}
			}
		}
		const char *piece = value != NULL ? value : p;
		size_t piece_len = value != NULL ? strlen(value) : 1;
		if (len + piece_len + 1 > cap) {
			cap = 2 * (len + piece_len + 1);
			out = realloc(out, cap);
		}
		memcpy(out + len, piece, piece_len);
		len += piece_len;
		p = value != NULL ? end + 1 : p + 1;
	}
	out[len] = '\0';
	return out;
}

/* An attribute (or the element's text when name is NULL) with its keywords filled in. */
static char *filled(xmlNode *node, const char *name, char *missing, size_t missing_size, int *failed)
{
	xmlChar *raw = name != NULL ? xmlGetProp(node, (const xmlChar *) name) : xmlNodeGetContent(node);
	char *result = fill_keywords(raw != NULL ? (const char *) raw : "", missing, missing_size);
	xmlFree(raw);
	if (result == NULL)
		*failed = 1;
	return result;
}

static void free_operation(handle *h)
{
	for (int i = 0; i < h->nphases; i++) {
		free(h->phases[i].name);
		free(h->phases[i].dev);
	}
	for (int i = 0; i < h->ncmds; i++) {
		free(h->cmds[i].state);
		free(h->cmds[i].type);
		free(h->cmds[i].body);
		free(h->cmds[i].file);
		free(h->cmds[i].text);
	}
	free(h->phases);
	free(h->cmds);
	free(h->boards);
	free(h->ucl_dir);
	h->phases = NULL;
	h->cmds = NULL;
	h->boards = NULL;
	h->ucl_dir = NULL;
	h->nphases = h->ncmds = h->nboards = 0;
}

static void stop_board(board *b)
{
	pthread_mutex_lock(&b->h->lock);
	int running = b->running;
	b->stop = 1;
	pthread_mutex_unlock(&b->h->lock);
	if (running)
		pthread_join(b->thread, NULL);
	b->running = 0;
}

static void stop_all(handle *h)
{
	for (int i = 0; i < h->nboards; i++)
		stop_board(&h->boards[i]);
}

static void collect_commands(xmlNode *node, xmlNode **found, int *n)
{
	for (xmlNode *c = node->children; c != NULL; c = c->next) {
		if (c->type != XML_ELEMENT_NODE)
			continue;
		if (xmlStrcmp(c->name, (const xmlChar *) "CMD") == 0) {
			if (found != NULL)
				found[*n] = c;
			(*n)++;
		} else {
			collect_commands(c, found, n);
		}
	}
}

static xmlNode *child(xmlNode *node, const char *name, const char *attribute, const char *value)
{
	for (xmlNode *c = node->children; c != NULL; c = c->next) {
		if (c->type != XML_ELEMENT_NODE || xmlStrcmp(c->name, (const xmlChar *) name) != 0)
			continue;
		if (attribute == NULL)
			return c;
		xmlChar *v = xmlGetProp(c, (const xmlChar *) attribute);
		int match = v != NULL && strcmp((const char *) v, value) == 0;
		xmlFree(v);
		if (match)
			return c;
	}
	return NULL;
}

/* Reads the UCL file into the handle; on a failure, an error message and 0. */
static int load_ucl(handle *h, char *error, size_t error_size)
{
	char path[4096], missing[256];
	int failed = 0;
	snprintf(path, sizeof path, "%sProfiles/%s/OS Firmware", h->path, h->profile);
	h->ucl_dir = strdup(path);
	strncat(path, "/ucl2.xml", sizeof path - strlen(path) - 1);
	xmlDoc *doc = xmlReadFile(path, NULL, XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
	if (doc == NULL) {
		snprintf(error, error_size, "the UCL file %s can't be read or parsed", path);
		return 0;
	}
	xmlNode *root = xmlDocGetRootElement(doc);
	xmlNode *cfg = child(root, "CFG", NULL, NULL);
	xmlNode *list = child(root, "LIST", "name", h->list);
	if (cfg == NULL || list == NULL) {
		snprintf(error, error_size, cfg == NULL ? "the UCL file %s has no CFG element"
				: "the UCL file %s has no LIST named \"%s\"", path, h->list);
		xmlFreeDoc(doc);
		return 0;
	}
	for (xmlNode *c = cfg->children; c != NULL; c = c->next)
		if (c->type == XML_ELEMENT_NODE && xmlStrcmp(c->name, (const xmlChar *) "STATE") == 0)
			h->nphases++;
	h->phases = calloc(h->nphases + 1, sizeof(phase));
	int i = 0;
	for (xmlNode *c = cfg->children; c != NULL && !failed; c = c->next) {
		if (c->type != XML_ELEMENT_NODE || xmlStrcmp(c->name, (const xmlChar *) "STATE") != 0)
			continue;
		phase *p = &h->phases[i++];
		p->name = filled(c, "name", missing, sizeof missing, &failed);
		p->dev = filled(c, "dev", missing, sizeof missing, &failed);
		char *vid = filled(c, "vid", missing, sizeof missing, &failed);
		char *pid = filled(c, "pid", missing, sizeof missing, &failed);
		p->vid = vid != NULL ? (int) strtol(vid, NULL, 16) : 0;
		p->pid = pid != NULL ? (int) strtol(pid, NULL, 16) : 0;
		free(vid);
		free(pid);
	}
	int n = 0;
	collect_commands(list, NULL, &n);
	xmlNode **nodes = calloc(n + 1, sizeof(xmlNode *));
	collect_commands(list, nodes, &h->ncmds);
	h->cmds = calloc(n + 1, sizeof(command));
	for (i = 0; i < n && !failed; i++) {
		command *c = &h->cmds[i];
		c->state = filled(nodes[i], "state", missing, sizeof missing, &failed);
		c->type = filled(nodes[i], "type", missing, sizeof missing, &failed);
		c->body = filled(nodes[i], "body", missing, sizeof missing, &failed);
		c->file = filled(nodes[i], "file", missing, sizeof missing, &failed);
		c->text = filled(nodes[i], NULL, missing, sizeof missing, &failed);
		c->phase = -1;
		for (int k = 0; k < h->nphases && c->state != NULL; k++)
			if (strcmp(h->phases[k].name, c->state) == 0)
				c->phase = k;
		if (!failed && c->phase < 0) {
			snprintf(error, error_size, "command %d of LIST \"%s\" runs in state \"%s\", which the CFG has no STATE for",
					i + 1, h->list, c->state);
			free(nodes);
			xmlFreeDoc(doc);
			return 0;
		}
	}
	free(nodes);
	xmlFreeDoc(doc);
	if (failed) {
		snprintf(error, error_size, "the UCL keyword %%%s%% has no value", missing);
		return 0;
	}
	for (i = 0; i < h->nphases; i++)
		for (int k = 0; k < h->ncmds; k++)
			if (h->cmds[k].phase <= i)
				h->phases[i].count++;
	return 1;
}

static void describe(phase *p, char *out, size_t size)
{
	snprintf(out, size, "%s (VID %04X, PID %04X)", p->dev, p->vid, p->pid);
}

/* Hands an event object to the callback of the type, if one is registered. */
static void report(JNIEnv *env, handle *h, int type, jobject event)
{
	pthread_mutex_lock(&h->lock);
	jobject callback = h->callbacks[type] != NULL ? (*env)->NewLocalRef(env, h->callbacks[type]) : NULL;
	pthread_mutex_unlock(&h->lock);
	if (callback != NULL) {
		(*env)->CallVoidMethod(env, callback, m_execute, event);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->DeleteLocalRef(env, callback);
	}
	(*env)->DeleteLocalRef(env, event);
}

static void device_change(JNIEnv *env, board *b, int event)
{
	char desc[512];
	describe(&b->h->phases[b->phase], desc, sizeof desc);
	jobject info = (*env)->AllocObject(env, c_devchange);
	(*env)->SetLongField(env, info, f_dc_id, b->id);
	(*env)->SetObjectField(env, info, f_dc_hub, (*env)->NewStringUTF(env, "Hub 1"));
	(*env)->SetIntField(env, info, f_dc_hub_index, 1);
	(*env)->SetIntField(env, info, f_dc_port, b->port);
	(*env)->SetIntField(env, info, f_dc_event, event);
	(*env)->SetObjectField(env, info, f_dc_desc, (*env)->NewStringUTF(env, desc));
	(*env)->SetCharField(env, info, f_dc_letter, (jchar) ('D' + b->port - 1));
	report(env, b->h, 0, info);
}

static void *run_board(void *arg)
{
	board *b = arg;
	handle *h = b->h;
	JNIEnv *env;
	(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
	if (b->phase < 0 && h->nphases > 0) {
		b->phase = 0;
		device_change(env, b, 0);
	}
	for (;;) {
		pthread_mutex_lock(&h->lock);
		int stop = b->stop || b->next >= h->ncmds;
		pthread_mutex_unlock(&h->lock);
		if (stop)
			break;
		command *c = &h->cmds[b->next];
		if (c->phase > b->phase) {
			b->phase = c->phase;
			device_change(env, b, 1);
		}
		usleep(COMMAND_MILLIS * 1000);
		char info[4096];
		int status = 1;
		snprintf(info, sizeof info, "%s", c->text);
		if (c->file[0] != '\0') {
			char file[4096];
			snprintf(file, sizeof file, "%s/%s", h->ucl_dir, c->file);
			if (access(file, R_OK) != 0) {
				status = 2;
				snprintf(info, sizeof info, "Error: the file %s of command %d is not there", c->file, b->next + 1);
			}
		}
		jobject result = (*env)->AllocObject(env, c_result);
		(*env)->SetLongField(env, result, f_r_id, b->id);
		(*env)->SetObjectField(env, result, f_r_info, (*env)->NewStringUTF(env, info));
		(*env)->SetIntField(env, result, f_r_index, b->next + 1);
		(*env)->SetIntField(env, result, f_r_status, status);
		(*env)->SetBooleanField(env, result, f_r_within, JNI_FALSE);
		(*env)->SetIntField(env, result, f_r_done, 0);
		(*env)->SetIntField(env, result, f_r_total, 0);
		(*env)->SetIntField(env, result, f_r_phase, b->phase);
		report(env, h, 1, result);
		if (status != 1)
			break;
		b->next++;
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static jclass global_class(JNIEnv *env, const char *name)
{
	jclass local = (*env)->FindClass(env, name);
	jclass global = (*env)->NewGlobalRef(env, local);
	(*env)->DeleteLocalRef(env, local);
	return global;
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib_initialize(JNIEnv *env, jobject self)
{
	xmlInitParser();
	(*env)->GetJavaVM(env, &vm);
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1uninitialize(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lib_lock);
	while (keywords != NULL) {
		keyword *k = keywords;
		keywords = k->next;
		free(k->name);
		free(k->value);
		free(k);
	}
	pthread_mutex_unlock(&lib_lock);
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib_registerJNIObjects(JNIEnv *env, jobject self)
{
	if (c_result != NULL)
		return;
	c_opinfo = global_class(env, PKG "OperationInformation");
	f_op_id = (*env)->GetFieldID(env, c_opinfo, "operationID", "J");
	f_op_connected = (*env)->GetFieldID(env, c_opinfo, "connected", "Z");
	f_op_hub = (*env)->GetFieldID(env, c_opinfo, "hubName", "Ljava/lang/String;");
	f_op_hub_index = (*env)->GetFieldID(env, c_opinfo, "hubIndex", "I");
	f_op_port = (*env)->GetFieldID(env, c_opinfo, "portIndex", "I");
	f_op_desc = (*env)->GetFieldID(env, c_opinfo, "deviceDesc", "Ljava/lang/String;");
	f_op_state = (*env)->GetFieldID(env, c_opinfo, "connectedDeviceState", "I");
	c_phase = global_class(env, PKG "PhaseInformation");
	f_ph_name = (*env)->GetFieldID(env, c_phase, "name", "Ljava/lang/String;");
	f_ph_index = (*env)->GetFieldID(env, c_phase, "index", "I");
	f_ph_vid = (*env)->GetFieldID(env, c_phase, "vid", "I");
	f_ph_pid = (*env)->GetFieldID(env, c_phase, "pid", "I");
	f_ph_count = (*env)->GetFieldID(env, c_phase, "phaseCommandNumbers", "I");
	c_devchange = global_class(env, PKG "DeviceChangeInfo");
	f_dc_id = (*env)->GetFieldID(env, c_devchange, "operationID", "J");
	f_dc_hub = (*env)->GetFieldID(env, c_devchange, "hub", "Ljava/lang/String;");
	f_dc_hub_index = (*env)->GetFieldID(env, c_devchange, "hubIndex", "I");
	f_dc_port = (*env)->GetFieldID(env, c_devchange, "portIndex", "I");
	f_dc_event = (*env)->GetFieldID(env, c_devchange, "event", "I");
	f_dc_desc = (*env)->GetFieldID(env, c_devchange, "deviceDesc", "Ljava/lang/String;");
	f_dc_letter = (*env)->GetFieldID(env, c_devchange, "driverLetter", "C");
	c_result = global_class(env, PKG "OperateResultInfo");
	f_r_id = (*env)->GetFieldID(env, c_result, "operationID", "J");
	f_r_info = (*env)->GetFieldID(env, c_result, "cmdInfo", "Ljava/lang/String;");
	f_r_index = (*env)->GetFieldID(env, c_result, "cmdIndex", "I");
	f_r_status = (*env)->GetFieldID(env, c_result, "cmdStatus", "I");
	f_r_within = (*env)->GetFieldID(env, c_result, "progressWithinCommand", "Z");
	f_r_done = (*env)->GetFieldID(env, c_result, "doneWithinCommand", "I");
	f_r_total = (*env)->GetFieldID(env, c_result, "totalWithinCommand", "I");
	f_r_phase = (*env)->GetFieldID(env, c_result, "currentPhaseIndex", "I");
	jclass callback = (*env)->FindClass(env, PKG "Callback");
	m_execute = (*env)->GetMethodID(env, callback, "execute", "(Ljava/lang/Object;)V");
}

JNIEXPORT jlong JNICALL Java_com_elnerix_mfgtool_mfgtoollib_LibHandle_createInstanceHandle(JNIEnv *env, jobject self)
{
	handle *h = calloc(1, sizeof(handle));
	pthread_mutex_init(&h->lock, NULL);
	h->path = strdup("");
	h->profile = strdup("");
	h->list = strdup("");
	pthread_mutex_lock(&lib_lock);
	handles = realloc(handles, (nhandles + 1) * sizeof(handle *));
	handles[nhandles++] = h;
	pthread_mutex_unlock(&lib_lock);
	return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1destroyLibHandle(JNIEnv *env, jobject self, jlong value)
{
	handle *h = find_handle(value);
	if (h == NULL)
		return;
	pthread_mutex_lock(&lib_lock);
	for (int i = 0; i < nhandles; i++)
		if (handles[i] == h)
			handles[i] = handles[--nhandles];
	pthread_mutex_unlock(&lib_lock);
	stop_all(h);
	free_operation(h);
	for (int i = 0; i < 2; i++)
		if (h->callbacks[i] != NULL)
			(*env)->DeleteGlobalRef(env, h->callbacks[i]);
	free(h->path);
	free(h->profile);
	free(h->list);
	pthread_mutex_destroy(&h->lock);
	free(h);
}

static void set_string(JNIEnv *env, jlong value, size_t offset, jstring s)
{
	handle *h = find_handle(value);
	if (h == NULL)
		return;
	char **field = (char **) ((char *) h + offset);
	free(*field);
	*field = dup_string(env, s);
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1setProfilePath(JNIEnv *env, jobject self, jlong h, jstring s)
{
	set_string(env, h, offsetof(handle, path), s);
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1setProfileName(JNIEnv *env, jobject self, jlong h, jstring s)
{
	set_string(env, h, offsetof(handle, profile), s);
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1setListName(JNIEnv *env, jobject self, jlong h, jstring s)
{
	set_string(env, h, offsetof(handle, list), s);
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1setMaxBoardNumber(JNIEnv *env, jobject self, jlong value, jint n)
{
	handle *h = find_handle(value);
	if (h != NULL)
		h->max_boards = n;
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1setUCLKeyword(JNIEnv *env, jobject self, jstring name, jstring value)
{
	char *n = dup_string(env, name);
	pthread_mutex_lock(&lib_lock);
	keyword *k = keywords;
	while (k != NULL && strcmp(k->name, n) != 0)
		k = k->next;
	if (k == NULL) {
		k = calloc(1, sizeof(keyword));
		k->name = n;
		k->next = keywords;
		keywords = k;
	} else {
		free(n);
		free(k->value);
	}
	k->value = dup_string(env, value);
	pthread_mutex_unlock(&lib_lock);
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1initializeOperation(JNIEnv *env, jobject self, jlong value)
{
	handle *h = find_handle(value);
	if (h == NULL)
		return;
	stop_all(h);
	free_operation(h);
	char error[2048];
	pthread_mutex_lock(&lib_lock);
	int loaded = load_ucl(h, error, sizeof error);
	pthread_mutex_unlock(&lib_lock);
	if (!loaded) {
		free_operation(h);
		throw_error(env, UCL_ERROR, "%s", error);
		return;
	}
	h->nboards = h->max_boards > 0 ? h->max_boards : 1;
	h->boards = calloc(h->nboards, sizeof(board));
	for (int i = 0; i < h->nboards; i++) {
		h->boards[i].h = h;
		h->boards[i].id = __sync_add_and_fetch(&last_operation_id, 1);
		h->boards[i].port = i + 1;
		h->boards[i].phase = -1;
	}
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1uninitializeOperation(JNIEnv *env, jobject self, jlong value)
{
	handle *h = find_handle(value);
	if (h == NULL)
		return;
	stop_all(h);
	free_operation(h);
}

JNIEXPORT jobjectArray JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1getOperationInformation(JNIEnv *env, jobject self, jlong value)
{
	handle *h = find_handle(value);
	int n = h != NULL ? h->nboards : 0;
	jobjectArray array = (*env)->NewObjectArray(env, n, c_opinfo, NULL);
	for (int i = 0; i < n; i++) {
		board *b = &h->boards[i];
		char desc[512];
		describe(&h->phases[b->phase < 0 ? 0 : b->phase], desc, sizeof desc);
		jobject info = (*env)->AllocObject(env, c_opinfo);
		(*env)->SetLongField(env, info, f_op_id, b->id);
		(*env)->SetBooleanField(env, info, f_op_connected, JNI_TRUE);
		(*env)->SetObjectField(env, info, f_op_hub, (*env)->NewStringUTF(env, "Hub 1"));
		(*env)->SetIntField(env, info, f_op_hub_index, 1);
		(*env)->SetIntField(env, info, f_op_port, b->port);
		(*env)->SetObjectField(env, info, f_op_desc, (*env)->NewStringUTF(env, desc));
		(*env)->SetIntField(env, info, f_op_state, b->phase < 0 ? 0 : b->phase);
		(*env)->SetObjectArrayElement(env, array, i, info);
		(*env)->DeleteLocalRef(env, info);
	}
	return array;
}

JNIEXPORT jobjectArray JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1getPhaseInformation(JNIEnv *env, jobject self, jlong value)
{
	handle *h = find_handle(value);
	int n = h != NULL ? h->nphases : 0;
	jobjectArray array = (*env)->NewObjectArray(env, n, c_phase, NULL);
	for (int i = 0; i < n; i++) {
		jobject info = (*env)->AllocObject(env, c_phase);
		(*env)->SetObjectField(env, info, f_ph_name, (*env)->NewStringUTF(env, h->phases[i].name));
		(*env)->SetIntField(env, info, f_ph_index, i);
		(*env)->SetIntField(env, info, f_ph_vid, h->phases[i].vid);
		(*env)->SetIntField(env, info, f_ph_pid, h->phases[i].pid);
		(*env)->SetIntField(env, info, f_ph_count, h->phases[i].count);
		(*env)->SetObjectArrayElement(env, array, i, info);
		(*env)->DeleteLocalRef(env, info);
	}
	return array;
}

JNIEXPORT jint JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1getTotalCommandNumbers(JNIEnv *env, jobject self, jlong value)
{
	handle *h = find_handle(value);
	return h != NULL ? h->ncmds : 0;
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1registerCallback(JNIEnv *env, jobject self, jlong value, jint type, jobject callback)
{
	handle *h = find_handle(value);
	if (h == NULL || type < 0 || type > 1)
		return;
	jobject global = (*env)->NewGlobalRef(env, callback);
	pthread_mutex_lock(&h->lock);
	jobject old = h->callbacks[type];
	h->callbacks[type] = global;
	pthread_mutex_unlock(&h->lock);
	if (old != NULL)
		(*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1unregisterCallback(JNIEnv *env, jobject self, jlong value, jint type)
{
	handle *h = find_handle(value);
	if (h == NULL || type < 0 || type > 1)
		return;
	pthread_mutex_lock(&h->lock);
	jobject old = h->callbacks[type];
	h->callbacks[type] = NULL;
	pthread_mutex_unlock(&h->lock);
	if (old != NULL)
		(*env)->DeleteGlobalRef(env, old);
}

static board *find_board(handle *h, jlong id)
{
	for (int i = 0; h != NULL && i < h->nboards; i++)
		if (h->boards[i].id == id)
			return &h->boards[i];
	return NULL;
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1startOperation(JNIEnv *env, jobject self, jlong value, jlong id)
{
	board *b = find_board(find_handle(value), id);
	if (b == NULL)
		return;
	pthread_mutex_lock(&b->h->lock);
	int start = !b->running;
	if (start) {
		b->running = 1;
		b->stop = 0;
	}
	pthread_mutex_unlock(&b->h->lock);
	if (start && pthread_create(&b->thread, NULL, run_board, b) != 0) {
		b->running = 0;
		throw_error(env, 5, "the thread of operation %lld could not be started", (long long) id);
	}
}

JNIEXPORT void JNICALL Java_com_elnerix_mfgtool_mfgtoollib_MfgToolLib__1stopOperation(JNIEnv *env, jobject self, jlong value, jlong id)
{
	board *b = find_board(find_handle(value), id);
	if (b != NULL)
		stop_board(b);
}
