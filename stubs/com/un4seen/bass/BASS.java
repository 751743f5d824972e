package com.un4seen.bass;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the BASS audio library (a native sound library, not served by Maven Central).
 * There is no sound device here: channels are handles that remember whether they are playing or
 * paused, and nothing is heard.
 */
public class BASS {
    public static final int BASS_SAMPLE_MONO = 2;
    public static final int BASS_STREAM_AUTOFREE = 0x40000;
    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_PAUSED = 3;

    static int lastHandle;
    static final Map<Integer, Integer> states = new HashMap<>();

    public static class Utils {
        public static int MAKEWORD(int low, int high) {
            return (low & 0xff) | ((high & 0xff) << 8);
        }
    }

    static int newHandle() {
        states.put(++lastHandle, BASS_ACTIVE_STOPPED);
        return lastHandle;
    }

    public static boolean BASS_Init(int device, int freq, int flags) {
        return true;
    }

    public static boolean BASS_Free() {
        states.clear();
        return true;
    }

    public static boolean BASS_Start() {
        return true;
    }

    public static boolean BASS_Stop() {
        states.replaceAll((handle, state) -> BASS_ACTIVE_STOPPED);
        return true;
    }

    /**
     * Gives a handle even when the file can't be loaded; BASS returns 0 then.
     */
    public static int BASS_PluginLoad(String file, int flags) {
        return newHandle();
    }

    public static boolean BASS_PluginFree(int handle) {
        return true;
    }

    public static boolean BASS_StreamFree(int handle) {
        return states.remove(handle) != null;
    }

    /**
     * restart is ignored in this stub.
     */
    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        return states.replace(handle, BASS_ACTIVE_PLAYING) != null;
    }

    public static boolean BASS_ChannelPause(int handle) {
        return states.replace(handle, BASS_ACTIVE_PAUSED) != null;
    }

    public static int BASS_ChannelIsActive(int handle) {
        Integer state = states.get(handle);
        return state == null ? BASS_ACTIVE_STOPPED : state;
    }

    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        return states.containsKey(handle);
    }

    /**
     * Always 0 here, even for an unknown handle, for which BASS returns -1.
     */
    public static long BASS_ChannelGetLength(int handle, int mode) {
        return 0;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        return 0;
    }
}
