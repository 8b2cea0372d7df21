/*
 * Stand-in for the game's native library libwulin.so (the engine and game code, not part of this
 * project). It only lets ApplicationHelper.loadLibrary load a real library on this machine.
 */
int JNI_OnLoad(void *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return 0x00010006; /* JNI_VERSION_1_6 */
}
