/*
 * amidaprof.c: stands in for the Bralazo profiler library (amidaprof.dll), the JVMTI agent that
 * the profiler dialog loads with -agentpath. The original library cannot be had; this one does its
 * work for the settings Bralazo writes, from JVMTI method entry and exit events.
 *
 * Build (README, "Profiler stand-in"):
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o amidaprof.dll stubs/amidaprof.c
 *
 * Settings are read from the file named after '=' in -agentpath, or else from profiler.ini in the
 * working directory: "Key=value" lines, ';' in the first column starts a comment, a boolean is
 * true unless it is 0. Keys (default when absent):
 *   LogfileDirectory (log)       a new directory is made in it for each run
 *   CompressLogfile (0)          0 text logs; 1 binary logs with MethodIndex.dat; else binary logs
 *                                with an index of that name
 *   SeparateLogfilePerThread (0) one log per thread (threadN.log) instead of one (trace.log)
 *   RecordThreadID (1), RecordMethodCallCount (0), RecordCallerLocation (0)
 *   PackageFilter, ClassFilter, MethodFilter (repeated; '*' matches any text) left out of the log,
 *                                matched against "pkg", "pkg.Class" and "pkg.Class.method"
 *   FilterMode (0)               1: record only the methods the filters match
 *   GetFilteredMethod (0)        1: a filtered method is still recorded when a recorded,
 *                                unfiltered method calls it (but nothing it calls in turn)
 *   StartMethod (none)           recording starts at the first call of a matching method
 *   IgnoreBuiltInClas (1)        methods of the boot class loader's classes are left out
 * The log formats are those README.md describes ("Text logs" and "Binary
 * ("compressed") logs"); without RecordThreadID the thread of a binary call or exit is -1.
 */
#include <jvmti.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define MAX_FILTERS 256
#define TEXT_SIZE 4096

static jvmtiEnv *jvmti;
static jrawMonitorID lock;

/* settings */
static char logDirectory[TEXT_SIZE] = "log";
static int compress = 0;
static char indexName[TEXT_SIZE] = "MethodIndex.dat";
static int separate = 0, recordThreadId = 1, recordCount = 0, recordLocation = 0;
static int filterMode = 0, getFiltered = 0, ignoreBuiltIn = 1;
static char *startMethod = NULL;
static char *packageFilters[MAX_FILTERS], *classFilters[MAX_FILTERS], *methodFilters[MAX_FILTERS];
static int packageFilterCount = 0, classFilterCount = 0, methodFilterCount = 0;

/* run state, guarded by lock */
static char runDirectory[TEXT_SIZE + 64];
static int started, dead = 0;
static int nextThread = 0, callCount = 0, nextMethod = 0, nextString = 0;
static jlong nextObject = 0;
static FILE *singleLog = NULL, *indexFile = NULL;
static FILE **openFiles = NULL;
static int openFileCount = 0;

typedef struct Method {
	jmethodID id;
	char *head;          /* "<returnType> <pkg.Class>" */
	char *tail;          /* "<method>(<argType>,...)" */
	int isStatic, filtered, isStart;
	int number;          /* number in the index, -1 until written */
} Method;

static Method **methods = NULL;
static int methodCapacity = 0, methodCount = 0;

typedef struct Frame {
	char filtered, recorded;
} Frame;

typedef struct ThreadState {
	int index;           /* -1 until the thread's first recorded call */
	FILE *log;
	Frame *frames;
	int depth, capacity;
	char exception[TEXT_SIZE];
} ThreadState;

typedef struct String {
	char *text;
	int number;
	struct String *next;
} String;

static String *strings = NULL;

/* '*' matches any text, everything else itself */
static int match(const char *pattern, const char *text) {
	const char *star = NULL, *resume = NULL;
	while (*text) {
		if (*pattern == '*') {
			star = pattern++;
			resume = text;
		} else if (*pattern == *text) {
			pattern++;
			text++;
		} else if (star) {
			pattern = star + 1;
			text = ++resume;
		} else {
			return 0;
		}
	}
	while (*pattern == '*') {
		pattern++;
	}
	return *pattern == '\0';
}

static int matchAny(char **patterns, int count, const char *text) {
	int i;
	for (i = 0; i < count; i++) {
		if (match(patterns[i], text)) {
			return 1;
		}
	}
	return 0;
}

/* Appends the source form of the descriptor's first type to out; returns the rest. */
static const char *typeName(const char *descriptor, char *out) {
	int dims = 0;
	const char *name = NULL;
	while (*descriptor == '[') {
		dims++;
		descriptor++;
	}
	switch (*descriptor) {
	case 'B': name = "byte"; break;
	case 'C': name = "char"; break;
	case 'D': name = "double"; break;
	case 'F': name = "float"; break;
	case 'I': name = "int"; break;
	case 'J': name = "long"; break;
	case 'S': name = "short"; break;
	case 'Z': name = "boolean"; break;
	case 'V': name = "void"; break;
	}
	if (name != NULL) {
		strcat(out, name);
		descriptor++;
	} else if (*descriptor == 'L') {
		char *end = out + strlen(out);
		descriptor++;
		while (*descriptor && *descriptor != ';') {
			*end++ = (*descriptor == '/') ? '.' : *descriptor;
			descriptor++;
		}
		*end = '\0';
		if (*descriptor == ';') {
			descriptor++;
		}
	}
	while (dims-- > 0) {
		strcat(out, "[]");
	}
	return descriptor;
}

static void deallocate(void *p) {
	if (p != NULL) {
		(*jvmti)->Deallocate(jvmti, (unsigned char *) p);
	}
}

static char *copy(const char *text) {
	char *c = malloc(strlen(text) + 1);
	strcpy(c, text);
	return c;
}

/* one unit of a binary log: six little-endian int32 */
static void writeUnit(FILE *f, int kind, int thread, int ref, int object, int count, int location) {
	int values[6];
	unsigned char bytes[24];
	int i;
	values[0] = kind; values[1] = thread; values[2] = ref;
	values[3] = object; values[4] = count; values[5] = location;
	for (i = 0; i < 24; i++) {
		bytes[i] = (unsigned char) (((unsigned int) values[i / 4]) >> (8 * (i % 4)));
	}
	fwrite(bytes, 1, 24, f);
}

/* opens a file in the run directory; a binary log begins with its header unit */
static FILE *openFile(const char *name, int isLog) {
	char path[TEXT_SIZE * 2];
	FILE *f;
	snprintf(path, sizeof(path), "%s/%s", runDirectory, name);
	f = fopen(path, compress ? "wb" : "w");
	if (f == NULL) {
		fprintf(stderr, "amidaprof: can not write %s\n", path);
		return NULL;
	}
	openFiles = realloc(openFiles, sizeof(FILE *) * (openFileCount + 1));
	openFiles[openFileCount++] = f;
	if (isLog && compress) {
		writeUnit(f, 1, 0, 0, 0, 0, 0);
	}
	return f;
}

static FILE *indexOut(void) {
	if (indexFile == NULL) {
		indexFile = openFile(indexName, 0);
	}
	return indexFile;
}

static int stringNumber(const char *text) {
	String *s;
	for (s = strings; s != NULL; s = s->next) {
		if (strcmp(s->text, text) == 0) {
			return s->number;
		}
	}
	s = malloc(sizeof(String));
	s->text = copy(text);
	s->number = nextString++;
	s->next = strings;
	strings = s;
	if (indexOut() != NULL) {
		fprintf(indexFile, "s %d %s\n", s->number, text);
	}
	return s->number;
}

static int methodNumber(Method *m) {
	if (m->number < 0) {
		m->number = nextMethod++;
		if (indexOut() != NULL) {
			fprintf(indexFile, "m %d %s %s\n", m->number, m->head, m->tail);
		}
	}
	return m->number;
}

static Method *findMethod(jmethodID id) {
	int i;
	if (methodCapacity == 0) {
		return NULL;
	}
	i = (int) (((size_t) id >> 3) % (size_t) methodCapacity);
	while (methods[i] != NULL) {
		if (methods[i]->id == id) {
			return methods[i];
		}
		i = (i + 1) % methodCapacity;
	}
	return NULL;
}

static void putMethod(Method *m) {
	int i;
	if ((methodCount + 1) * 2 > methodCapacity) {
		Method **old = methods;
		int oldCapacity = methodCapacity;
		methodCapacity = methodCapacity == 0 ? 4096 : methodCapacity * 2;
		methods = calloc(methodCapacity, sizeof(Method *));
		methodCount = 0;
		for (i = 0; i < oldCapacity; i++) {
			if (old[i] != NULL) {
				putMethod(old[i]);
			}
		}
		free(old);
	}
	i = (int) (((size_t) m->id >> 3) % (size_t) methodCapacity);
	while (methods[i] != NULL) {
		i = (i + 1) % methodCapacity;
	}
	methods[i] = m;
	methodCount++;
}

/* The method's names and whether the settings leave it out, worked out once per method. */
static Method *method(JNIEnv *jni, jmethodID id) {
	Method *m = findMethod(id);
	char *name = NULL, *signature = NULL, *classSignature = NULL;
	char *className, *packageName, *returnType, *arguments, *full, *dot;
	const char *p;
	jclass declaring = NULL;
	jobject loader = NULL;
	jint modifiers = 0;
	int matched;

	if (m != NULL) {
		return m;
	}
	(*jvmti)->GetMethodName(jvmti, id, &name, &signature, NULL);
	(*jvmti)->GetMethodDeclaringClass(jvmti, id, &declaring);
	(*jvmti)->GetClassSignature(jvmti, declaring, &classSignature, NULL);
	(*jvmti)->GetMethodModifiers(jvmti, id, &modifiers);
	if (ignoreBuiltIn) {
		(*jvmti)->GetClassLoader(jvmti, declaring, &loader);
	}
	/* a source type name is at most 8 times as long as its descriptor ("Z" gives "boolean,") */
	className = calloc(strlen(classSignature) + 1, 1);
	packageName = calloc(strlen(classSignature) + 1, 1);
	returnType = calloc(8 * strlen(signature) + 1, 1);
	arguments = calloc(8 * strlen(signature) + 1, 1);
	typeName(classSignature, className);
	p = signature + 1;
	while (*p && *p != ')') {
		if (arguments[0] != '\0') {
			strcat(arguments, ",");
		}
		p = typeName(p, arguments);
	}
	typeName(p + 1, returnType);

	strcpy(packageName, className);
	dot = strrchr(packageName, '.');
	if (dot != NULL) {
		*dot = '\0';
	} else {
		packageName[0] = '\0';
	}
	full = malloc(strlen(className) + strlen(name) + 2);
	sprintf(full, "%s.%s", className, name);

	m = calloc(1, sizeof(Method));
	m->id = id;
	m->head = malloc(strlen(returnType) + strlen(className) + 2);
	sprintf(m->head, "%s %s", returnType, className);
	m->tail = malloc(strlen(name) + strlen(arguments) + 3);
	sprintf(m->tail, "%s(%s)", name, arguments);
	m->isStatic = (modifiers & 0x0008) != 0;
	matched = matchAny(packageFilters, packageFilterCount, packageName)
		|| matchAny(classFilters, classFilterCount, className)
		|| matchAny(methodFilters, methodFilterCount, full);
	m->filtered = filterMode ? !matched : matched;
	if (ignoreBuiltIn && loader == NULL) {
		m->filtered = 1;
	}
	m->isStart = startMethod != NULL && match(startMethod, full);
	m->number = -1;
	putMethod(m);

	free(className);
	free(packageName);
	free(returnType);
	free(arguments);
	free(full);
	deallocate(name);
	deallocate(signature);
	deallocate(classSignature);
	if (loader != NULL) {
		(*jni)->DeleteLocalRef(jni, loader);
	}
	(*jni)->DeleteLocalRef(jni, declaring);
	return m;
}

static ThreadState *threadState(jthread thread) {
	ThreadState *state = NULL;
	(*jvmti)->GetThreadLocalStorage(jvmti, thread, (void **) &state);
	if (state == NULL) {
		state = calloc(1, sizeof(ThreadState));
		state->index = -1;
		(*jvmti)->SetThreadLocalStorage(jvmti, thread, state);
	}
	return state;
}

/* Gives the thread its index, its log and its name line before its first recorded call. */
static FILE *threadLog(JNIEnv *jni, jthread thread, ThreadState *state) {
	jvmtiThreadInfo info;
	char fileName[64];
	FILE *f;

	if (state->index >= 0) {
		return state->log;
	}
	state->index = nextThread++;
	if (separate) {
		snprintf(fileName, sizeof(fileName), "thread%d.log", state->index);
		state->log = openFile(fileName, 1);
	} else {
		if (singleLog == NULL) {
			singleLog = openFile("trace.log", 1);
		}
		state->log = singleLog;
	}
	f = state->log;
	if (f == NULL) {
		return NULL;
	}
	memset(&info, 0, sizeof(info));
	if ((*jvmti)->GetThreadInfo(jvmti, thread, &info) == JVMTI_ERROR_NONE) {
		if (compress) {
			writeUnit(f, 5, state->index, stringNumber(info.name), 0, 0, 0);
		} else {
			fprintf(f, "@thread %d \"%s\"\n", state->index, info.name);
		}
		deallocate(info.name);
		if (info.thread_group != NULL) {
			(*jni)->DeleteLocalRef(jni, info.thread_group);
		}
		if (info.context_class_loader != NULL) {
			(*jni)->DeleteLocalRef(jni, info.context_class_loader);
		}
	}
	return f;
}

/* the object's tag, given on first sight from a counter */
static jint objectId(JNIEnv *jni, jthread thread, Method *m) {
	jobject object = NULL;
	jlong tag = 0;
	if (m->isStatic) {
		return 0;
	}
	if ((*jvmti)->GetLocalInstance(jvmti, thread, 0, &object) != JVMTI_ERROR_NONE || object == NULL) {
		return 0;
	}
	(*jvmti)->GetTag(jvmti, object, &tag);
	if (tag == 0) {
		tag = ++nextObject;
		(*jvmti)->SetTag(jvmti, object, tag);
	}
	(*jni)->DeleteLocalRef(jni, object);
	return (jint) tag;
}

static void writeThreadPrefix(FILE *f, ThreadState *state) {
	if (recordThreadId) {
		fprintf(f, "@%d ", state->index);
	}
}

static void JNICALL methodEntry(jvmtiEnv *env, JNIEnv *jni, jthread thread, jmethodID id) {
	ThreadState *state;
	Method *m;
	Frame *caller;
	int record;

	(*jvmti)->RawMonitorEnter(jvmti, lock);
	if (dead) {
		(*jvmti)->RawMonitorExit(jvmti, lock);
		return;
	}
	state = threadState(thread);
	m = method(jni, id);
	if (m->isStart) {
		started = 1;
	}
	caller = state->depth > 0 ? &state->frames[state->depth - 1] : NULL;
	record = started && (!m->filtered
		|| (getFiltered && caller != NULL && caller->recorded && !caller->filtered));
	if (state->depth == state->capacity) {
		state->capacity = state->capacity == 0 ? 64 : state->capacity * 2;
		state->frames = realloc(state->frames, sizeof(Frame) * state->capacity);
	}
	state->frames[state->depth].filtered = (char) m->filtered;
	state->frames[state->depth].recorded = (char) record;
	state->depth++;

	if (record) {
		FILE *f = threadLog(jni, thread, state);
		jint object = objectId(jni, thread, m);
		int count = -1;
		jlocation location = -1;
		if (recordCount) {
			count = ++callCount;
		}
		if (recordLocation) {
			jmethodID callerMethod;
			if ((*jvmti)->GetFrameLocation(jvmti, thread, 1, &callerMethod, &location) != JVMTI_ERROR_NONE) {
				location = -1;
			}
		}
		if (f != NULL && compress) {
			writeUnit(f, 2, recordThreadId ? state->index : -1, methodNumber(m), object, count, (int) location);
		} else if (f != NULL) {
			writeThreadPrefix(f, state);
			if (recordCount) {
				fprintf(f, "%d ", count);
			}
			if (recordLocation && location >= 0) {
				fprintf(f, "From:%lld ", (long long) location);
			}
			fprintf(f, "%s(%d)%s{\n", m->head, (int) object, m->tail);
		}
	}
	(*jvmti)->RawMonitorExit(jvmti, lock);
}

static void JNICALL methodExit(jvmtiEnv *env, JNIEnv *jni, jthread thread, jmethodID id,
		jboolean byException, jvalue value) {
	ThreadState *state;

	(*jvmti)->RawMonitorEnter(jvmti, lock);
	if (dead) {
		(*jvmti)->RawMonitorExit(jvmti, lock);
		return;
	}
	state = threadState(thread);
	/* Frames entered before the events began have no entry on the stack. */
	if (state->depth > 0) {
		state->depth--;
		if (state->frames[state->depth].recorded && state->log != NULL) {
			FILE *f = state->log;
			if (compress) {
				writeUnit(f, byException ? 4 : 3, recordThreadId ? state->index : -1,
					byException ? stringNumber(state->exception) : 0, 0, 0, 0);
			} else {
				writeThreadPrefix(f, state);
				if (byException) {
					fprintf(f, "}(%s)\n", state->exception);
				} else {
					fprintf(f, "}\n");
				}
			}
		}
	}
	(*jvmti)->RawMonitorExit(jvmti, lock);
}

/* remembers the class of the exception that the next exits by exception are caused by */
static void JNICALL exceptionThrown(jvmtiEnv *env, JNIEnv *jni, jthread thread, jmethodID id,
		jlocation location, jobject exception, jmethodID catchMethod, jlocation catchLocation) {
	ThreadState *state;
	jclass type = (*jni)->GetObjectClass(jni, exception);
	char *signature = NULL;

	(*jvmti)->RawMonitorEnter(jvmti, lock);
	state = threadState(thread);
	state->exception[0] = '\0';
	if ((*jvmti)->GetClassSignature(jvmti, type, &signature, NULL) == JVMTI_ERROR_NONE) {
		if (strlen(signature) < sizeof(state->exception)) {
			typeName(signature, state->exception);
		}
		deallocate(signature);
	}
	(*jvmti)->RawMonitorExit(jvmti, lock);
	(*jni)->DeleteLocalRef(jni, type);
}

static void JNICALL vmDeath(jvmtiEnv *env, JNIEnv *jni) {
	int i;
	(*jvmti)->RawMonitorEnter(jvmti, lock);
	if (!dead) {
		dead = 1;
		for (i = 0; i < openFileCount; i++) {
			fclose(openFiles[i]);
		}
		openFileCount = 0;
	}
	(*jvmti)->RawMonitorExit(jvmti, lock);
}

static void addFilter(char **filters, int *count, const char *value) {
	if (*count < MAX_FILTERS) {
		filters[(*count)++] = copy(value);
	}
}

static void readSettings(const char *path) {
	char line[TEXT_SIZE];
	FILE *f = fopen(path, "r");
	if (f == NULL) {
		fprintf(stderr, "amidaprof: %s not found, the defaults are used\n", path);
		return;
	}
	while (fgets(line, sizeof(line), f) != NULL) {
		char *key = line, *value, *end;
		if (line[0] == ';' || (value = strchr(line, '=')) == NULL) {
			continue;
		}
		*value++ = '\0';
		/* trim both sides of key and value, '\r' of Windows line ends included */
		while (*key == ' ' || *key == '\t') key++;
		for (end = key + strlen(key); end > key && (end[-1] == ' ' || end[-1] == '\t'); end--);
		*end = '\0';
		while (*value == ' ' || *value == '\t') value++;
		for (end = value + strlen(value); end > value && strchr(" \t\r\n", end[-1]); end--);
		*end = '\0';

		if (strcmp(key, "LogfileDirectory") == 0) {
			snprintf(logDirectory, sizeof(logDirectory), "%s", value);
		} else if (strcmp(key, "CompressLogfile") == 0) {
			compress = strcmp(value, "0") != 0;
			if (compress && strcmp(value, "1") != 0 && value[0] != '\0') {
				snprintf(indexName, sizeof(indexName), "%s", value);
			}
		} else if (strcmp(key, "SeparateLogfilePerThread") == 0) {
			separate = strcmp(value, "0") != 0;
		} else if (strcmp(key, "RecordThreadID") == 0) {
			recordThreadId = strcmp(value, "0") != 0;
		} else if (strcmp(key, "RecordMethodCallCount") == 0) {
			recordCount = strcmp(value, "0") != 0;
		} else if (strcmp(key, "RecordCallerLocation") == 0) {
			recordLocation = strcmp(value, "0") != 0;
		} else if (strcmp(key, "FilterMode") == 0) {
			filterMode = strcmp(value, "0") != 0;
		} else if (strcmp(key, "GetFilteredMethod") == 0) {
			getFiltered = strcmp(value, "0") != 0;
		} else if (strcmp(key, "IgnoreBuiltInClas") == 0) {
			ignoreBuiltIn = strcmp(value, "0") != 0;
		} else if (strcmp(key, "StartMethod") == 0) {
			free(startMethod);
			startMethod = value[0] != '\0' ? copy(value) : NULL;
		} else if (strcmp(key, "PackageFilter") == 0) {
			addFilter(packageFilters, &packageFilterCount, value);
		} else if (strcmp(key, "ClassFilter") == 0) {
			addFilter(classFilters, &classFilterCount, value);
		} else if (strcmp(key, "MethodFilter") == 0) {
			addFilter(methodFilters, &methodFilterCount, value);
		}
	}
	fclose(f);
}

/* makes the directory and its missing parents */
static int makeDirectories(const char *path) {
	char partial[TEXT_SIZE];
	size_t i;
	for (i = 1; i <= strlen(path); i++) {
		if (path[i] == '/' || path[i] == '\0') {
			memcpy(partial, path, i);
			partial[i] = '\0';
			if (mkdir(partial, 0777) != 0 && errno != EEXIST) {
				return -1;
			}
		}
	}
	return 0;
}

/* a new directory for this run, named by the time it starts */
static int makeRunDirectory(void) {
	char stamp[32];
	time_t now = time(NULL);
	int n;
	strftime(stamp, sizeof(stamp), "%Y%m%d-%H%M%S", localtime(&now));
	if (makeDirectories(logDirectory) != 0) {
		return -1;
	}
	snprintf(runDirectory, sizeof(runDirectory), "%s/%s", logDirectory, stamp);
	for (n = 2; mkdir(runDirectory, 0777) != 0; n++) {
		if (errno != EEXIST) {
			return -1;
		}
		snprintf(runDirectory, sizeof(runDirectory), "%s/%s-%d", logDirectory, stamp, n);
	}
	return 0;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
	jvmtiCapabilities capabilities;
	jvmtiEventCallbacks callbacks;

	if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
		fprintf(stderr, "amidaprof: JVMTI is not available\n");
		return JNI_ERR;
	}
	readSettings(options != NULL && options[0] != '\0' ? options : "profiler.ini");
	started = startMethod == NULL;
	if (makeRunDirectory() != 0) {
		fprintf(stderr, "amidaprof: can not make a log directory in %s\n", logDirectory);
		return JNI_ERR;
	}

	memset(&capabilities, 0, sizeof(capabilities));
	capabilities.can_generate_method_entry_events = 1;
	capabilities.can_generate_method_exit_events = 1;
	capabilities.can_generate_exception_events = 1;
	capabilities.can_tag_objects = 1;
	capabilities.can_access_local_variables = 1;
	if ((*jvmti)->AddCapabilities(jvmti, &capabilities) != JVMTI_ERROR_NONE) {
		fprintf(stderr, "amidaprof: the JVM does not give the needed capabilities\n");
		return JNI_ERR;
	}
	memset(&callbacks, 0, sizeof(callbacks));
	callbacks.MethodEntry = &methodEntry;
	callbacks.MethodExit = &methodExit;
	callbacks.Exception = &exceptionThrown;
	callbacks.VMDeath = &vmDeath;
	(*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof(callbacks));
	(*jvmti)->CreateRawMonitor(jvmti, "amidaprof", &lock);
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_METHOD_ENTRY, NULL);
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_METHOD_EXIT, NULL);
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_EXCEPTION, NULL);
	(*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_DEATH, NULL);
	return JNI_OK;
}
