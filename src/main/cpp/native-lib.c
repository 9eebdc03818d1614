/* Debug-tool check for MainActivity: names a debugger that traces the process or a hooking tool
 * mapped into it, else "NONE". */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static const char *HOOK_TOOLS[] = {"frida", "xposed", "substrate"};

/* The name of the process tracing this one, into name; 0 when none traces it. */
static int tracer_name(char *name, size_t size) {
    char line[256], path[64];
    int pid = 0;
    FILE *status = fopen("/proc/self/status", "r");
    if (status == NULL) return 0;
    while (fgets(line, sizeof line, status) != NULL) {
        if (sscanf(line, "TracerPid: %d", &pid) == 1) break;
    }
    fclose(status);
    if (pid == 0) return 0;

    snprintf(name, size, "debugger");
    snprintf(path, sizeof path, "/proc/%d/comm", pid);
    FILE *comm = fopen(path, "r");
    if (comm != NULL) {
        if (fgets(name, (int) size, comm) != NULL) name[strcspn(name, "\n")] = '\0';
        fclose(comm);
    }
    return 1;
}

/* The hooking tool mapped into this process, or NULL. */
static const char *mapped_hook_tool(void) {
    char line[1024];
    const char *found = NULL;
    FILE *maps = fopen("/proc/self/maps", "r");
    if (maps == NULL) return NULL;
    while (found == NULL && fgets(line, sizeof line, maps) != NULL) {
        for (size_t i = 0; i < sizeof HOOK_TOOLS / sizeof HOOK_TOOLS[0]; i++) {
            if (strstr(line, HOOK_TOOLS[i]) != NULL) found = HOOK_TOOLS[i];
        }
    }
    fclose(maps);
    return found;
}

JNIEXPORT jstring JNICALL
Java_com_zentevik_android_parent_MainActivity_checkDebugToolJNI(JNIEnv *env, jobject thiz) {
    char name[64];
    if (tracer_name(name, sizeof name)) return (*env)->NewStringUTF(env, name);
    const char *tool = mapped_hook_tool();
    return (*env)->NewStringUTF(env, tool != NULL ? tool : "NONE");
}
